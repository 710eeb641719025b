// Stand-in for the job scheduling library's dispatcher (the real library is not to be had here).
// a() = a new job builder, b(job) = schedule it (a job with the same tag is replaced),
// a(tag) = cancel the job with that tag. The driver given does the scheduling.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

    private final f driver;

    public FirebaseJobDispatcher(f driver) {
        this.driver = driver;
    }

    public m.a a() {
        return new m.a();
    }

    public void b(m job) {
        driver.schedule(job);
    }

    public void a(String tag) {
        driver.cancel(tag);
    }
}
