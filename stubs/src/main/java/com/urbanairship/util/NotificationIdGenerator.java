// Stand-in for the push service SDK's notification id generator (the real SDK is not to be had
// here). nextID() returns the next id of a process-wide counter.
package com.urbanairship.util;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationIdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1000);

    public static int nextID() {
        return nextId.getAndIncrement();
    }
}
