package com.google.android.gms.common.logging;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.GmsLogger;

import java.util.Locale;

/**
 * A logger that logs on a single tag. Provides methods to log messages on different logcat levels.
 */
@com.google.android.gms.common.annotation.KeepForSdk
public class TagLogger {

    private final String tag;
    private final GmsLogger wrapper;

    @com.google.android.gms.common.annotation.KeepForSdk
    public TagLogger(@NonNull String tag, @NonNull String... prefixes) {
        // With no prefixes the prefix stays empty. Prefixes "A" and "B" give "[A,B] ", trailing
        // space included, which formatMessage puts before every message.
        String messagePrefix = "";
        int length = prefixes.length;
        if (length != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (int index = 0; index < length; index++) {
                String prefix = prefixes[index];
                if (sb.length() > 1) { // Skip prefixing comma if first prefix.
                    sb.append(",");
                }
                sb.append(prefix);
            }
            sb.append("] ");
            messagePrefix = sb.toString();
        }
        this.messagePrefix = messagePrefix;

        // The level is worked out once, here, so changing the tag's log property later does not
        // affect this instance.
        this.tag = tag;
        wrapper = new GmsLogger(tag);
        // Lowest level from VERBOSE to ASSERT that is loggable for the tag, or above ASSERT if none is.
        int level = Log.VERBOSE;
        while (level <= Log.ASSERT && !Log.isLoggable(this.tag, level)) {
            level++;
        }
        // Ranges from 2 (VERBOSE) to 8. At 8 no level passes isLoggable, so debug and verbose
        // output is dropped.
        logLevel = level;
    }

    /** Writes a DEBUG level message to logcat. */
    @com.google.android.gms.common.annotation.KeepForSdk
    public void debug(@NonNull String message, @NonNull Object... args) {
        // Only debug and the verbose methods check isLoggable. info, warn, error and wtf always
        // call Log.
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, formatMessage(message, args));
        }
    }

    /** Writes an ERROR level message to logcat. */
    @com.google.android.gms.common.annotation.KeepForSdk
    public void error(@NonNull String message, @NonNull Object... args) {
        Log.e(tag, formatMessage(message, args));
    }

    /** Writes an ERROR level message and the stacktrace to logcat. */
    @com.google.android.gms.common.annotation.KeepForSdk
    public void errorWithCause(
        @NonNull String message, @NonNull Throwable exception, @NonNull Object... args) {
        Log.e(tag, formatMessage(message, args), exception);
    }

    /**
     * String.format runs only when arguments are given, so a message containing '%' with no
     * arguments is passed through as written. Locale.US keeps number formatting the same on every
     * device locale.
     */
    @com.google.android.gms.common.annotation.KeepForSdk
    protected @NonNull String formatMessage(@NonNull String message, @NonNull Object... args) {
        if (args != null && args.length > 0) {
            message = String.format(Locale.US, message, args);
        }
        return messagePrefix.concat(message);
    }

    /** Writes an INFO level message to logcat. */
    @com.google.android.gms.common.annotation.KeepForSdk
    public void info(@NonNull String message, @NonNull Object... args) {
        Log.i(tag, formatMessage(message, args));
    }

    /** Writes a VERBOSE level message to logcat. */
    @com.google.android.gms.common.annotation.KeepForSdk
    public void verbose(@NonNull String message, @NonNull Object... args) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, formatMessage(message, args));
        }
    }

    /** Writes a VERBOSE level message and the stacktrace to logcat. */
    @com.google.android.gms.common.annotation.KeepForSdk
    public void verboseWithCause(
        @NonNull String message, @NonNull Throwable exception, @NonNull Object... args) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, formatMessage(message, args), exception);
        }
    }

    /** Writes a WARN level message to logcat. */
    @com.google.android.gms.common.annotation.KeepForSdk
    public void warn(@NonNull String message, @NonNull Object... args) {
        Log.w(tag, formatMessage(message, args));
    }

    /** Writes a WTF (What a Terrible Failure!!!) level error message and the stacktrace to logcat. */
    @com.google.android.gms.common.annotation.KeepForSdk
    public void wtf(@NonNull Throwable exception) {
        Log.wtf(tag, exception);
    }

    /** Writes a WTF (What a Terrible Failure!!!) level error message and the stacktrace to logcat. */
    @com.google.android.gms.common.annotation.KeepForSdk
    public void wtfWithCause(
        @NonNull String message, @NonNull Throwable exception, @NonNull Object... args) {
        Log.wtf(tag, formatMessage(message, args), exception);
    }

    /** Returns the tag to use when logging. */
    @com.google.android.gms.common.annotation.KeepForSdk
    public @NonNull String getTag() {
        return tag;
    }

    /** Returns whether this tag is loggable at the given level. */
    @com.google.android.gms.common.annotation.KeepForSdk
    public boolean isLoggable(int level) {
        // Example: logLevel 3 (DEBUG) allows levels 3 and up and rejects VERBOSE (2).
        return this.logLevel <= level;
    }

    private final String messagePrefix;
    private final int logLevel;
}
