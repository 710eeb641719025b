// Stand-in for the crash-report SDK's listener base class (the real SDK is not to be had here).
// The description sent with a crash report, whether the default crash handler is left out, and
// whether crashes are sent without asking.
package net.hockeyapp.android;

public abstract class CrashManagerListener {

    public String getDescription() {
        return null;
    }

    public boolean ignoreDefaultHandler() {
        return false;
    }

    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
