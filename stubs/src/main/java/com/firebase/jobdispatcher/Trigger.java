// Stand-in for the job scheduling library's triggers (the real library is not to be had here).
// a(start, end) = run within that window, in seconds from scheduling (or from the last run).
package com.firebase.jobdispatcher;

public class x {

    final int windowStart;
    final int windowEnd;

    private x(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static x a(int windowStart, int windowEnd) {
        return new x(windowStart, windowEnd);
    }
}
