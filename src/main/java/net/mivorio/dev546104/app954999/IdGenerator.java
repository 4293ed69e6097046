package net.mivorio.dev546104.app954999;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that never repeat within the process, so that PendingIntents that differ only in
 * their extras stay apart.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
