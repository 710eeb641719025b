// Stand-in for the crash-report SDK's listener base class (the real SDK is not to be had here).
// c() = the description sent with a crash report, a() = whether the default crash handler is
// left out, b() = whether crashes are sent without asking.
package net.hockeyapp.android;

public abstract class c_2 {

    public String c() {
        return null;
    }

    public boolean a() {
        return false;
    }

    public boolean b() {
        return false;
    }
}
