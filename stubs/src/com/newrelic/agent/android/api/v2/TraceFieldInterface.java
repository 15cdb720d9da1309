/*
 * Stand-in for New Relic's TraceFieldInterface (com.newrelic.agent.android.api.v2), part of a
 * monitoring service that the registry does not serve. It is a stand-in, not the agent: a plain
 * marker interface.
 */
package com.newrelic.agent.android.api.v2;

public interface TraceFieldInterface {
}
