/*
 * Stand-in for New Relic's Instrumented annotation (com.newrelic.agent.android.instrumentation),
 * part of a monitoring service that the registry does not serve. It is a stand-in, not the agent:
 * a plain marker that nothing reads.
 */
package com.newrelic.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Instrumented {
}
