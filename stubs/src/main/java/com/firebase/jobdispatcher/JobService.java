// Stand-in for the job scheduling library's job service (the real library is not to be had here).
// a(params) starts the job and returns true while work goes on after it returns; that work ends
// with b(params, needsReschedule). b(params) is called when the job is cancelled while running.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class r extends Service {

    private f.Scheduled owner;

    public abstract boolean a(q params);

    public abstract boolean b(q params);

    public final void b(q params, boolean needsReschedule) {
        if (owner != null) {
            owner.finished(this, needsReschedule);
        }
    }

    void attach(Context context, f.Scheduled owner) {
        attachBaseContext(context);
        this.owner = owner;
        onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
