/*
 * Stand-in for the ironSource Ad Quality SDK: one instance per process that keeps the app key it
 * was initialized with.
 */
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;

public class IronSourceAdQuality {
    private static IronSourceAdQuality s_instance;

    private String m_app_key;
    private boolean m_initialized = false;

    private IronSourceAdQuality() {
    }

    public static synchronized IronSourceAdQuality getInstance() {
        if (s_instance == null) {
            s_instance = new IronSourceAdQuality();
        }
        return s_instance;
    }

    /** An empty app key is refused, and the instance stays uninitialized. */
    public synchronized void initialize(Context context, String appKey) {
        if (context == null || appKey == null || appKey.isEmpty()) {
            android.util.Log.e("IronSourceAdQuality", "initialize: no context or app key");
            return;
        }
        m_app_key = appKey;
        m_initialized = true;
    }
}
