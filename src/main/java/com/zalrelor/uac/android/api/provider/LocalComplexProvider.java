/*
 * Combines three stores behind one Provider. Per-app ticket reads, writes and removals go only to
 * the local sqlite3-backed provider. The default system ticket is looked up first in the system
 * account provider and, if that returns null, in the settings provider. One instance is created
 * lazily under the class lock from the application context, so every caller shares the same three
 * backing providers.
 */
package com.zalrelor.uac.android.api.provider;

import android.content.Context;

import com.zalrelor.uac.android.common.provider.BasicProvider;
import com.zalrelor.uac.android.common.provider.Provider;
import com.zalrelor.uac.android.common.provider.RTKTEntity;
import com.zalrelor.uac.android.common.provider.SettingsProvider;
import com.zalrelor.uac.android.common.provider.SystemAccountProvider;
import com.zalrelor.uac.android.common.provider.TKTEntity;

/**
 * provider used by the sdk: per-app tickets (TKT) in the local sqlite3 DB, the system account
 * ticket (RTKT) from the account app's stores (system accounts, then system settings).
 */
public class LocalComplexProvider extends BasicProvider {
    private static final String TAG = "LocalComplexProvider";

    /**
     * Process-wide singleton; once set it is never replaced, so a Context passed to a later get is
     * ignored.
     */
    private static Provider provider = null;

    private Provider local = null;
    private Provider system = null;
    private Provider settings = null;

    private LocalComplexProvider(Context context) {
        local = LocalSqlite3Provider.get(context);
        system = SystemAccountProvider.get(context);
        settings = SettingsProvider.get(context);
    }

    public static synchronized Provider get(Context context) {
        if (null == provider) {
            // Uses the application context so the long-lived singleton keeps no reference to an
            // Activity.
            provider = new LocalComplexProvider(context.getApplicationContext());
        }

        return provider;
    }

    @Override
    public TKTEntity getTKT(String appId) {
        return local.getTKT(appId);
    }

    @Override
    public boolean putTKT(String appId, TKTEntity tkt) {
        return local.putTKT(appId, tkt);
    }

    @Override
    public boolean removeTKT(String appId) {
        return local.removeTKT(appId);
    }

    @Override
    public RTKTEntity getDefaultRTKT() {
        RTKTEntity entity = system.getRTKT();
        // The settings store is asked only when the system account store has no ticket; if both
        // return null, null is returned.
        return null != entity ? entity : settings.getRTKT();
    }
}
