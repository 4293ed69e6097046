package net.mivorio.dev546104.app954999;

/**
 * How the player gets a track; STREAM plays it from where it is.
 */
public enum PlayerType {
    STREAM
}
