/*
 * Base for the app's fragments, which talk to the hosting activity through events. onResume posts
 * the subclass's toolbar event, then either a visibility event plus a home event or a full-screen
 * visibility event. onStart and onStop bracket the EventBus registration. Detaching runs
 * resetState, which cancels pending requests and posts a ClearStateEvent. onDestroy hands the
 * fragment to LeakCanary's RefWatcher when one is available, so a destroyed fragment that stays
 * referenced can be reported.
 */
package com.valrorio.appviewer.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ClearStateEvent;
import com.valrorio.appviewer.events.HomeEvent;
import com.valrorio.appviewer.events.MessageEvent;
import com.valrorio.appviewer.events.ToolbarVisibilityEvent;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public abstract class BaseFragment extends Fragment {
    protected final WhitelabelLogger logger = WhitelabelLogger.getLogger(getClass().getSimpleName()).withFeature(WhitelabelLogger.Feature.UI);
    /**
     * Same instance as logger, under a shorter name.
     */
    protected final WhitelabelLogger log = logger;
    protected boolean firstRender = true;
    protected boolean firstLoad = true;

    /**
     * May return null, in which case onResume posts no toolbar change.
     */
    protected abstract ChangeToolbarEvent createToolbarEvent();

    protected String getTagName() {
        return getClass().getSimpleName();
    }

    protected boolean isNavigationVisible() {
        return false;
    }

    protected boolean isFullScreen() {
        return false;
    }

    protected boolean isHomeEnabled() {
        return true;
    }

    protected boolean isBackEnabled() {
        return false;
    }

    /**
     * Posts the text as a MessageEvent; setToolbarTitle uses the same path.
     */
    protected void showMessage(String message) {
        MessageEvent.create(message).post();
    }

    protected void setToolbarTitle(String title) {
        showMessage(title);
    }

    /**
     * Searchable fragments get the toolbar search field, which posts SearchEvents.
     */
    protected boolean isSearchable() {
        return false;
    }

    /**
     * Called by the host on back; true means the fragment handled it.
     */
    protected boolean onBackPressed() {
        return false;
    }

    protected void cancelPendingRequests() {
    }

    /**
     * Registered from onStart, so events a subclass posts in onResume before super.onResume are
     * received. A subclass without @Subscribe methods is simply not registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (EventBusException e) {
            // no @Subscribe methods
        }
    }

    @Override
    public void onStop() {
        // Checked first because a subclass without @Subscribe methods was never registered in
        // onStart.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // When getRefWatcher returns null, the fragment is not watched.
            com.squareup.leakcanary.RefWatcher watcher = MeridianApplication.getRefWatcher(activity);
            if (watcher != null) {
                watcher.watch(this);
            }
        }
    }

    @Override
    public void onDetach() {
        resetState();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (createToolbarEvent() != null) {
            createToolbarEvent().post();
        }
        if (!isFullScreen()) {
            ToolbarVisibilityEvent.create(isNavigationVisible()).post();
            HomeEvent.create().post();
        } else {
            // In full screen the flag passed is the inverse of isNavigationVisible, and no
            // HomeEvent is posted.
            ToolbarVisibilityEvent.createFullScreen(!isNavigationVisible()).post();
        }
    }

    protected void resetState() {
        // AmenitiesFragment cancels its own request before calling this, so ClearStateEvent is
        // posted last.
        cancelPendingRequests();
        ClearStateEvent.finished().post();
    }
}
