package com.valrorio.appviewer.activities;

import static com.valrorio.appviewer.MainHarness.dialogTexts;
import static com.valrorio.appviewer.MainHarness.idle;
import static com.valrorio.appviewer.MainHarness.login;
import static com.valrorio.appviewer.MainHarness.menu;
import static com.valrorio.appviewer.MainHarness.shown;
import static com.valrorio.appviewer.MainHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;

import com.valrorio.appviewer.MainHarness;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.app.AppItem;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;

import edu.tamu.engineering.enginearme.R;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            MainHarness.close(controller);
        }
    }

    private MainActivity open(String appId) {
        controller = MainHarness.open(appId, null);
        return controller.get();
    }

    @Test
    public void passwordLoginFollowsRedirectAndShowsProfile() {
        MainActivity main = open("campus");
        // a page that needs the user's token asks for a login first
        LinkEvent.create(Link.create("Portal", "https://www.example.edu/portal", Link.Mode.HOSTED, true)).post();
        idle();
        assertTrue(shown(main) instanceof AccountFragment);

        login(main, "alice.johnson@example.edu", "wrong");
        assertNull(MeridianApplication.getUserProfile());
        assertTrue(dialogTexts().contains(main.getString(R.string.account_error_logging_in)));

        login(main, " alice.johnson@example.edu ", "wonderland42");
        assertNotNull(MeridianApplication.getUserProfile());
        idle();
        assertTrue(shown(main) instanceof WebPageFragment);
        // the LoginEvent gives the account its location-sharing user
        ServerHarness.waitFor(() -> MeridianApplication.getCurrentUser() != null);
        assertEquals("Alice Johnson", MeridianApplication.getCurrentUser().getJSON().optString("full_name"));

        menu(main, R.id.main_menu_account);
        ServerHarness.waitFor(() -> texts(shown(main).getView()).contains("Alice Johnson"));
        String profile = texts(shown(main).getView());
        assertTrue(profile, profile.contains("Graduate Student") && profile.contains("Robotics Group")
                && profile.contains("Course portal"));
    }

    /** A browser on the device, for AppAuth to hand the sign-in page to. */
    private static void installBrowser() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[]{new Signature("0a0b")};
        pm.installPackage(browser);
        ComponentName view = new ComponentName("org.example.browser", "org.example.browser.View");
        pm.addActivityIfNotPresent(view);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(view, filter);
    }

    private static Intent nextStarted() {
        Intent[] next = new Intent[1];
        ServerHarness.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void ssoLoginGoesThroughAppAuthAndBackToMainActivity() throws Exception {
        installBrowser();
        MainActivity main = open("research-park");
        menu(main, R.id.main_menu_account);
        View form = shown(main).getView();
        assertEquals(View.INVISIBLE, form.findViewById(R.id.facc_inputlayout_password).getVisibility());
        form.findViewById(R.id.facc_login_button).performClick();

        // the SSO settings are fetched and the request handed to AppAuth
        Intent start = nextStarted();
        assertEquals(AuthorizationManagementActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<AuthorizationManagementActivity> auth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, start).setup();
        Uri page = nextStarted().getData();
        assertEquals("research-park-app", page.getQueryParameter("client_id"));

        // the browser: the sign-in page sends it back to the app's redirect address
        HttpURLConnection browser = (HttpURLConnection) new URL(page.toString()).openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo receiver = main.getPackageManager().resolveActivity(back, 0);
        assertEquals(RedirectUriReceiverActivity.class.getName(), receiver.activityInfo.name);
        Robolectric.buildActivity(RedirectUriReceiverActivity.class, back).create();
        auth.pause().newIntent(nextStarted()).resume();

        // AppAuth's result intent goes to MainActivity, which hands the code to the startup
        Intent result = nextStarted();
        assertEquals("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE", result.getAction());
        Robolectric.buildActivity(MainActivity.class, result).create();
        assertEquals("research-park-app", WhitelabelPrefsManager.getInstance().getAppSettings().getClientId());
        Intent startup = nextStarted();
        assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
        AuthorizationResponse response = AuthorizationResponse.fromIntent(startup);
        assertNotNull(response.authorizationCode);
        assertNotNull(response.createTokenExchangeRequest());
    }

    @Test
    public void ssoWithoutSettingsShowsDialog() throws Exception {
        MainActivity main = open("campus");
        JSONObject json = MeridianApplication.getCurrentApp().getJson();
        MeridianApplication.setCurrentApp(AppItem.fromJson(json.put("sso_enabled", true)));
        menu(main, R.id.main_menu_account);
        shown(main).getView().findViewById(R.id.facc_login_button).performClick();
        ServerHarness.waitFor(() -> dialogTexts().contains(main.getString(R.string.account_no_SSO_config)));
    }
}
