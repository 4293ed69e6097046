/*
 * Keeps one Singleton, created when InstanceHolder is first accessed; the private constructor
 * stops outside construction.
 */
package net.mivorio.dev546104.app954999;

public final class Singleton {
    private Singleton() {
    }

    static final class InstanceHolder {
        public static final Singleton instance = new Singleton();
    }
}
