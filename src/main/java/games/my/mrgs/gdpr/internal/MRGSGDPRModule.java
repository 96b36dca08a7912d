/*
 * Plugs GDPR into the lifecycle module system. It reports its name and version info, fetches the
 * GDPR singleton in init, and forwards app-start and start events to it.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

final class MRGSGDPRModule extends MRGSLifecycleModule {
    public GDPR gdpr;

    public MRGSGDPRModule() {
    }

    @Override
    public final String getVersion() {
        return "6.17.2";
    }

    @Override
    public final String getVersionString() {
        // Joins version and build number with a colon, giving "6.17.2:11407".
        return "6.17.2:" + String.valueOf(11407);
    }

    @Override
    public final String getBuild() {
        return String.valueOf(11407);
    }

    @Override
    public final String getName() {
        return MRGSModules.GDPR.moduleName;
    }

    @Override
    public final boolean init(MRGService mrgService, MRGServiceParams mrgServiceParams, Map moduleParams, Map xmlParams) {
        // The cast requires MRGSGDPR.getInstance to return a GDPR; init reports success
        // unconditionally.
        gdpr = (GDPR) MRGSGDPR.getInstance();
        return true;

    }

    @Override
    public final void onAppStart(Activity activity) {
        // gdpr stays null until init runs, so events arriving before init are dropped.
        if (gdpr != null) gdpr.onAppStart(activity);
    }

    @Override
    public final void onStart(Activity activity) {
        if (gdpr != null) gdpr.onStart(activity);
    }
}
