// Stand-in for the job scheduling library's triggers (the real library is not to be had here).
// executionWindow(start, end) = run within that window, in seconds from scheduling (or from the
// last run).
package com.firebase.jobdispatcher;

public class Trigger {

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
