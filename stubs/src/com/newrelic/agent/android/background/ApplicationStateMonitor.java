/*
 * Stand-in for New Relic's ApplicationStateMonitor (com.newrelic.agent.android.background), part
 * of a monitoring service that the registry does not serve. It is a stand-in, not the agent: it
 * has only the members that the app calls, and it records nothing.
 */
package com.newrelic.agent.android.background;

public final class ApplicationStateMonitor {
    private static final ApplicationStateMonitor INSTANCE = new ApplicationStateMonitor();

    private ApplicationStateMonitor() {
    }

    public static ApplicationStateMonitor getInstance() {
        return INSTANCE;
    }

    public void activityStarted() {
    }

    public void activityStopped() {
    }
}
