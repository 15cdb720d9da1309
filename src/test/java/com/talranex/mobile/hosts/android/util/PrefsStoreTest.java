/*
 * Verifies that PrefsStore serves values from in-memory caches that outlive changes to the stored
 * preferences, and that reset() drops those caches so later reads go back to storage.
 */
package com.talranex.mobile.hosts.android.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    @Test
    public void resetDropsTheCachedValues() {
        Context context = RuntimeEnvironment.getApplication();
        PrefsStore.setSyncStatus(context, 2);
        PrefsStore.setSyncsShown(context, 5);
        PrefsStore.setStringValue(context, "value_reset_email", "old@example.com");
        // Preferences changed behind the caches, as by the defaults being restored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();

        // This still reads 2 although the preferences were cleared, so the value comes from the
        // cache rather than from storage.
        assertEquals(2, PrefsStore.getSyncStatus(context));

        PrefsStore.reset();

        // After reset the cleared preferences are read again, so each getter gives its default: 0
        // for both counts and null for the string.
        assertEquals(0, PrefsStore.getSyncStatus(context));
        assertEquals(0, PrefsStore.getSyncsShown(context));
        assertEquals(null, PrefsStore.getStringValue(context, "value_reset_email"));
    }
}
