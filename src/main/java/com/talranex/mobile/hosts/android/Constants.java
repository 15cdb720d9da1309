/*
 * Holds one shared constant, EMPTY_VALUE, which is set to null.
 */
package com.talranex.mobile.hosts.android;

public final class Constants {
    public static final String EMPTY_VALUE = null;
}
