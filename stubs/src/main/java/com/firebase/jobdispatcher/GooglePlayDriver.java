// Stand-in for the job scheduling library's driver (the real library is not to be had here).
// Runs each scheduled job with a Handler on the main looper: at the start of its trigger window
// it creates the job's service, attaches it to the application context and calls its start
// callback; a recurring job is posted again for its next window. Jobs are kept by tag for the
// whole process, so a driver made later can cancel them; cancelling removes the pending run and
// stops a run still in progress.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayDriver {

    private static final Map<String, Scheduled> scheduled = new HashMap<>();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    void schedule(Job job) {
        cancel(job.tag);
        Scheduled s = new Scheduled(context, job);
        synchronized (scheduled) {
            scheduled.put(job.tag, s);
        }
        s.post();
    }

    void cancel(String tag) {
        Scheduled s;
        synchronized (scheduled) {
            s = scheduled.remove(tag);
        }
        if (s != null) {
            s.cancel();
        }
    }

    static class Scheduled implements Runnable {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Context context;
        private final Job job;
        private JobService service;
        private boolean canceled;

        Scheduled(Context context, Job job) {
            this.context = context;
            this.job = job;
        }

        void post() {
            handler.postDelayed(this, job.trigger.windowStart * 1000L);
        }

        @Override
        public void run() {
            if (canceled) {
                return;
            }
            if (job.recurring) {
                post();
            }
            if (service != null) {
                // the previous run is still going
                return;
            }
            JobService instance;
            try {
                instance = job.service.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create job service " + job.service, e);
            }
            service = instance;
            instance.attach(context, this);
            if (!instance.onStartJob(job)) {
                finished(instance, false);
            }
        }

        /** Called by the service's jobFinished and when its start callback returns false. */
        void finished(JobService instance, boolean needsReschedule) {
            if (service != instance) {
                return;
            }
            service = null;
            instance.onDestroy();
            if (!job.recurring) {
                if (needsReschedule && !canceled) {
                    post();
                } else {
                    synchronized (scheduled) {
                        if (scheduled.get(job.tag) == this) {
                            scheduled.remove(job.tag);
                        }
                    }
                }
            }
        }

        void cancel() {
            canceled = true;
            handler.removeCallbacks(this);
            JobService instance = service;
            if (instance != null) {
                service = null;
                instance.onStopJob(job);
                instance.onDestroy();
            }
        }
    }
}
