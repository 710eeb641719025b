package com.valrorio.appviewer.utils.log;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * Logs through android.util.Log under a name, optionally tagged with the feature it belongs to.
 * Messages are String.format patterns; a Throwable given as the last argument is logged with its
 * stack trace instead of being formatted.
 */
public class WhitelabelLogger {

    public enum Feature {
        UI, REQUESTS, MAPS, LOCATION_SHARING
    }

    private final String name;
    private final Feature feature;

    private WhitelabelLogger(String name, Feature feature) {
        this.name = name;
        this.feature = feature;
    }

    public static WhitelabelLogger getLogger(String name) {
        return new WhitelabelLogger(name, null);
    }

    /**
     * Returns a logger with the same name for the given feature.
     */
    public WhitelabelLogger withFeature(Feature feature) {
        return new WhitelabelLogger(name, feature);
    }

    public void verbose(String message, Object... args) {
        log(Log.VERBOSE, message, args);
    }

    public void debug(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public void info(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public void warn(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public void error(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    /**
     * For errors the app cannot run with, such as a broken configuration.
     */
    public void fatal(String message, Object... args) {
        Throwable t = throwableOf(args);
        Log.wtf(name, text(message, argsOf(args, t)), t);
    }

    private void log(int priority, String message, Object... args) {
        Throwable t = throwableOf(args);
        String text = text(message, argsOf(args, t));
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, name, text);
    }

    private static Throwable throwableOf(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static Object[] argsOf(Object[] args, Throwable t) {
        if (args == null) {
            return new Object[0];
        }
        return t != null ? Arrays.copyOf(args, args.length - 1) : args;
    }

    private String text(String message, Object[] args) {
        String text = args.length > 0 ? String.format(Locale.US, message, args) : message;
        return feature != null ? "[" + feature + "] " + text : text;
    }
}
