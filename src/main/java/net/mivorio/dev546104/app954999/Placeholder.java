/*
 * Empty final class with no members, state or behavior.
 */
package net.mivorio.dev546104.app954999;

public final class Placeholder {
}
