package com.talranex.mobile.hosts.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class ApiClientTest {

    @After
    public void clearOverride() {
        // An empty override resets the host, so other tests see the default.
        ApiClient.setOverrideUrl("");
    }

    @Test
    public void hostChosenInChangeHostIsUsed() {
        // The default is read before any override so the reset can be compared with it.
        String production = ApiClient.getBaseUrl();

        ApiClient.setOverrideUrl("127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080", ApiClient.getBaseUrl());
        assertEquals("127.0.0.1:8080", ApiClient.getHost());
        // With null first and third arguments, the path is joined after the base URL and
        // "/en/api/hostapp/v2/".
        assertEquals("http://127.0.0.1:8080/en/api/hostapp/v2/user/7",
                ApiClient.buildApiUrl(null, "user/7", null));

        ApiClient.setOverrideUrl("https://staging.example");
        assertEquals("https://staging.example", ApiClient.getBaseUrl());
        assertEquals("staging.example", ApiClient.getHost());

        ApiClient.setOverrideUrl("");
        assertEquals(production, ApiClient.getBaseUrl());
    }
}
