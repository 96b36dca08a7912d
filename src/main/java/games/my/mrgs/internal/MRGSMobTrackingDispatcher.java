package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

/**
 * Passes user events on to the mobile tracking module. The module is loaded by reflection when its
 * classes are in the build (see MRGSModules.MOB_TRACKING) and is reached the same way, through its
 * setUserId(String); without it nothing is passed on.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
final class MRGSMobTrackingDispatcher {

    private MRGSMobTrackingDispatcher() {
    }

    static void dispatchUserId(@NonNull String userId) {
        MobTrackingBridge bridge = ((MRGServiceImpl) MRGService.getInstance()).getMobTrackingBridge();
        if (bridge == null) {
            MRGSLog.vp("MRGSMobTrackingDispatcher: no mobile tracking module, user id not passed on");
            return;
        }
        MRGSReflection.invokeDynamicMethod(bridge, "setUserId", new Class[]{String.class}, userId);
    }
}
