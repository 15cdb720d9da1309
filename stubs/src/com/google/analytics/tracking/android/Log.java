/*
 * Stand-in for Google Analytics v2's Log (com.google.analytics.tracking.android), the analytics
 * library's own debug log. It is a stand-in, not the library: it has only the members that the app
 * calls, and it records nothing.
 */
package com.google.analytics.tracking.android;

public final class Log {
    private Log() {
    }

    public static void d(String message) {
    }
}
