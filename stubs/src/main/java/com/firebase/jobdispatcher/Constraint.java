// Stand-in for the job scheduling library's job constraints (the real library is not to be had
// here): the constraint values a job is built with.
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_ANY_NETWORK = 2;
}
