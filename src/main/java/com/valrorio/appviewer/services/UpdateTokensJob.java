/*
 * Background job that renews the stored user session with its refresh token. On a new session, it
 * keeps the stored refresh token when the reply has none and saves the result through
 * MeridianApplication. On a failed refresh, it clears the stored session, also clears the
 * location-sharing user when that feature is on, and posts a SessionEvent. Each listener reply
 * ends the job without a reschedule.
 */
package com.valrorio.appviewer.services;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.SessionEvent;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.requests.MeridianRequest;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import net.openid.appauth.AuthorizationService;

public class UpdateTokensJob extends JobService {

    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("UpdateTokensJob");

    /**
     * Kept so the asynchronous listener can pass the same parameters to jobFinished.
     */
    private JobParameters jobParams;
    private AuthorizationService authState;

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        logger.debug("onStartJob (%s)", jobParameters.toString());
        this.jobParams = jobParameters;
        if (!StringUtils.isNullOrEmpty(WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken())) {
            UserSession.refreshSession(getApplicationContext(), WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken(), new MeridianRequest.Listener<UserSession>() {
                @Override
                public void onResponse(UserSession userSession) {
                    // refreshSession reports every request error as a null session, so a failed
                    // network call also signs the user out here.
                    if (userSession == null) {
                        WhitelabelPrefsManager.getInstance().clearUserSession();
                        if (MeridianApplication.getInstance().isLocationSharingEnabled()) {
                            WhitelabelPrefsManager.getInstance().setCurrentUser(null);
                            LocationSharing.shared().setCurrentUser(null);
                        }
                        SessionEvent.create().post();
                    } else {
                        // The refresh reply may omit the refresh token. Copying the stored one
                        // keeps later refreshes possible.
                        if (StringUtils.isNullOrEmpty(userSession.getRefreshToken())) {
                            userSession.setRefreshToken(WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken());
                        }
                        MeridianApplication.setUserSession(userSession);
                    }
                    jobFinished(jobParams, false);
                }
            });
            // True only when a refresh request is under way; jobFinished(jobParams, false) is then called
            // from the listener.
            return true;
        } else {
            // With no refresh token there is nothing to renew, so the job ends at once.
            logger.debug("null refresh token (%s)", WhitelabelPrefsManager.getInstance().getUserSession());
            jobFinished(jobParams, false);
        }
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters jobParameters) {
        if (authState != null) {
            authState.dispose();
        }
        return false;
    }
}
