package kd.ebg.egf.common.framework.frame;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the general framework's sequence: a 16-digit number whose first 3 digits step
 * from call to call (100 to 999, then again), the rest taken from the clock.
 */
public class Sequence {
    private static final long TAIL = 10_000_000_000_000L;
    private static final AtomicLong COUNTER = new AtomicLong();

    public static long gen16NumSequence() {
        return (100 + COUNTER.getAndIncrement() % 900) * TAIL + Math.floorMod(System.nanoTime(), TAIL);
    }
}
