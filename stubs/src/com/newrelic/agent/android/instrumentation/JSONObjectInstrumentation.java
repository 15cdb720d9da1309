/*
 * Stand-in for New Relic's JSONObjectInstrumentation (com.newrelic.agent.android.instrumentation),
 * part of a monitoring service that the registry does not serve. It is a stand-in, not the agent:
 * it measures nothing and does what org.json does.
 */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONObject;

public final class JSONObjectInstrumentation {
    private JSONObjectInstrumentation() {
    }

    public static String toString(JSONObject json) {
        return json.toString();
    }
}
