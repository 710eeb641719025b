// Stand-in for the job scheduling library's job service (the real library is not to be had here).
// onStartJob starts the job and returns true while work goes on after it returns; that work ends
// with jobFinished. onStopJob is called when the job is cancelled while running.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    private GooglePlayDriver.Scheduled owner;

    public abstract boolean onStartJob(JobParameters params);

    public abstract boolean onStopJob(JobParameters params);

    public final void jobFinished(JobParameters params, boolean needsReschedule) {
        if (owner != null) {
            owner.finished(this, needsReschedule);
        }
    }

    void attach(Context context, GooglePlayDriver.Scheduled owner) {
        attachBaseContext(context);
        this.owner = owner;
        onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
