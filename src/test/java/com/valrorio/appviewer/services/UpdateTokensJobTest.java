/*
 * Tests the background job, started and stopped through SsoHelper, that refreshes the signed-in
 * session's tokens. setUp registers the test on the EventBus to collect SessionEvents and opens
 * the campus location. tearDown stops the job and clears the location-sharing user so neither
 * outlives the test. runJobWithin idles the main looper for the given seconds so delayed work due
 * in that span runs, and each test then polls until the refresh's effect shows.
 */
package com.valrorio.appviewer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.appviewer.events.SessionEvent;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTokensJobTest {

    private Application app;
    /**
     * Filled by onSessionEvent; refusedRefreshSignsOut takes the first event as the sign-out
     * signal.
     */
    private final List<SessionEvent> sessionEvents = new ArrayList<>();

    @Subscribe
    public void onSessionEvent(SessionEvent event) {
        sessionEvents.add(event);
    }

    @Before
    public void setUp() {
        ServerHarness.start();
        app = RuntimeEnvironment.getApplication();
        // Registered before any job starts so a SessionEvent raised by it is not missed.
        EventBus.getDefault().register(this);
        // the open location gives the login URL
        AppOpener.forApp(EditorKey.forApp("campus")).post();
        ServerHarness.waitFor(() -> MeridianApplication.getCurrentApp() != null);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        SsoHelper.stopRefreshTokenJob(app);
        LocationSharing.shared().setCurrentUser(null);
    }

    private UserSession signIn() {
        final UserSession[] session = new UserSession[1];
        UserSession.login(app, "alice.johnson@example.edu", "wonderland42", s -> session[0] = s);
        ServerHarness.waitFor(() -> session[0] != null);
        // The session login returned becomes the app's user profile, the value the job reads and
        // replaces.
        MeridianApplication.setUserSession(session[0]);
        return session[0];
    }

    private static void runJobWithin(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void scheduledJobRefreshesTheSessionUntilStopped() {
        String token = signIn().getAccessToken();
        // The idle below uses the same value, so the job comes due while the looper is idled.
        SsoHelper.startRefreshTokenJob(app, 8);
        runJobWithin(8);
        // The refresh has happened once the stored access token differs from the one login
        // returned.
        ServerHarness.waitFor(() -> !token.equals(MeridianApplication.getUserProfile().getAccessToken()));
        UserSession stored = MeridianApplication.getUserProfile();
        // The harness maps the new token back to the same user, so the refresh kept the identity
        // and a refresh token.
        assertEquals("alice.johnson@example.edu", ServerHarness.start().userForToken(stored.getAccessToken()));
        assertNotNull(stored.getRefreshToken());

        // stopped, the next window passes without a refresh
        SsoHelper.stopRefreshTokenJob(app);
        runJobWithin(8);
        // Half a second of real time passes so any late refresh would have landed before the
        // tokens are compared.
        long end = System.currentTimeMillis() + 500;
        ServerHarness.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(stored.getAccessToken(), MeridianApplication.getUserProfile().getAccessToken());
    }

    @Test
    public void refusedRefreshSignsOut() throws Exception {
        // A user is set in both stores and a session whose refresh token the server refuses, so
        // sign-out must clear each of them.
        User user = User.fromJSON(new JSONObject("{\"key\":\"u1\",\"full_name\":\"Alice\"}"));
        WhitelabelPrefsManager.getInstance().setCurrentUser(user);
        LocationSharing.shared().setCurrentUser(user);
        MeridianApplication.setUserSession(new UserSession.Builder().withAccessToken("old")
                .withRefreshToken("revoked").withExpiresAt(System.currentTimeMillis() + 60000).build());
        // Started with 0 and then an hour of looper time is idled, so the job comes due within
        // that span.
        SsoHelper.startRefreshTokenJob(app, 0);
        runJobWithin(3600);
        ServerHarness.waitFor(() -> !sessionEvents.isEmpty());
        assertNull(MeridianApplication.getUserProfile());
        assertNull(WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken());
        assertNull(WhitelabelPrefsManager.getInstance().getCurrentUser());
        assertNull(LocationSharing.shared().getCurrentUser());
    }
}
