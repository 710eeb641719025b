// Stand-in for the job scheduling library's dispatcher (the real library is not to be had here).
// A job scheduled with the tag of another replaces it. The driver given does the scheduling.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void schedule(Job job) {
        driver.schedule(job);
    }

    public void cancel(String tag) {
        driver.cancel(tag);
    }
}
