/*
 * Discovers the optional modules named in MRGSModules by reflection, initialises them once, and
 * then fans lifecycle, advertising, config, notification and integration-check events out to every
 * module that implements the matching listener interface. initModules must run first: until it
 * does, the module list is empty, so every dispatch call does nothing. Initialisation also caches
 * the AppsFlyerProvider and MobTrackingBridge modules, which later calls read through their
 * getters or use for customer user id and AppsFlyer id.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.advertising.MRGSAdvertisingProvider;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.notification.NotificationListener;
import games.my.mrgs.internal.utils.AppsFlyerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Module's Manager
 */
@RestrictTo({RestrictTo.Scope.LIBRARY})
public final class MRGSModulesManager implements OnIntegrationInterceptor {

    // Starts empty and is replaced by initModules; it holds every created module, including ones
    // whose init returned false or threw, so those still receive dispatched events.
    private List<MRGSModule> mrgsModules = new ArrayList<>();
    // Set only when a module implementing AppsFlyerProvider initialises successfully; if several
    // did, the last one in enum order would win.
    @Nullable
    private AppsFlyerProvider appsFlyerProvider;
    @Nullable
    private MobTrackingBridge mobTrackingBridge;

    @NonNull
    private List<MRGSModule> createModules() {
        List<MRGSModule> mrgsModules = new ArrayList<>(MRGSModules.values().length);
        for (MRGSModules module : MRGSModules.values()) {
            String fullModuleClassName = module.fullName();
            // Checking existence first keeps modules that are not bundled from going through
            // createDeclaredInstance, which would log a reflection error for each missing class.
            if (MRGSReflection.isClassExists(fullModuleClassName)) {
                MRGSReflection.Instance instance = MRGSReflection.createDeclaredInstance(fullModuleClassName);
                // A failed constructor leaves the Instance holding null, because
                // createDeclaredInstance catches the exception when THROW_EXCEPTIONS is false;
                // such modules are dropped from the list.
                if (instance.getOriginalInstance() != null) {
                    mrgsModules.add((MRGSModule) instance.getOriginalInstance());
                }
            }
        }
        return mrgsModules;
    }

    // Compares against each module's getName() with exact, case-sensitive equality; the name
    // returned by the module is used, not the enum constant's moduleName.
    public boolean doesModuleExists(@NonNull String moduleName) {
        if (!mrgsModules.isEmpty()) {
            for (MRGSModule module : mrgsModules) {
                if (module.getName().equals(moduleName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    public String getAppsFlyerId(Context ctx) {
        // Without an initialised provider module, the id is read through AppsFlyerUtils with the
        // given context instead.
        return appsFlyerProvider != null ? appsFlyerProvider.getAppsFlyerId()
                : AppsFlyerUtils.getAppsFlyerId(ctx);
    }

  public void initModules(@NonNull MRGService mrgService, @NonNull MRGServiceParams params,
                          @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                          @NonNull Map<String, JSONObject> xmlParams) {

    // The empty-list guard makes initialisation happen once; later calls are ignored even with
    // different params, unless no module was found, in which case a later call scans again.
    if (mrgsModules.isEmpty()) {
      mrgsModules = createModules();
      for (MRGSModule module : mrgsModules)
      {
        try
        {
          // Failures are isolated per module: a false result marks the integration check, a thrown
          // error records the message as a problem, and the loop continues with the next module.
          boolean init = module.init(mrgService, params, moduleParams, xmlParams);
          if(init)
          {
            MRGSLog.d(String.format("Module %s (%s) was initialised", module.getName(), module.getVersionString()));
            if (module instanceof AppsFlyerProvider) {
                appsFlyerProvider = (AppsFlyerProvider) module;
                MRGSLog.d("ModuleManger: AppsFlyerProvider was found");
            }
            if(module instanceof MobTrackingBridge) {
                mobTrackingBridge = (MobTrackingBridge) module;
                MRGSLog.d("MobTrackingBridge was found");
            }
          }
          else {
              MRGSLog.d(String.format("Couldn't initialise module %s!!!", module.getName()));
              MRGSIntegrationCheck.getInstance().setSomeSdkWasNotInitialized();
          }
        } catch (Throwable e) {
          MRGSLog.error(String.format("Couldn't initialise module %s : %s", module.getName(), e.getMessage()), e);
          MRGSIntegrationCheck.getInstance().addProblems(module.getName(), e.getMessage());
        }
      }
    }

  }

    /// FUNCTIONALITY

    public void onAdLoaded(double revenue, @NonNull String adUnit, @NonNull String adNetwork) {
        // Delivery follows list order, which is enum order; no exception handling here, so a
        // module that throws stops delivery to the modules after it.
        for (MRGSModule module : mrgsModules)
            if (module instanceof MRGSAdvertisingProvider) {
                ((MRGSAdvertisingProvider) module).onAdLoaded(revenue, adUnit, adNetwork);
            }
    }

    public void onAdOpen(@NonNull String adUnit) {
        for (MRGSModule module : mrgsModules)
            if (module instanceof MRGSAdvertisingProvider) {
                ((MRGSAdvertisingProvider) module).onAdOpen(adUnit);
            }
    }

    public void onAppStart(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules)
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onAppStart(activity);
            }
    }

    public void onAppStop(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules)
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onAppStop(activity);
            }
    }

    public void onConfigUpdated(@NonNull MRGSConfig config) {
        for (MRGSModule module : mrgsModules)
            if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                ((MRGSRemoteConfig.OnUpdateConfigListener) module).onConfigUpdated(config);
            }
    }

    // The manager is itself an interceptor and simply forwards the integration result to each
    // module that also implements OnIntegrationInterceptor.
    @Override
    public void onIntegrationResult(@NonNull CheckIntegrationResult result) {
        for (MRGSModule module : mrgsModules)
            if (module instanceof OnIntegrationInterceptor) {
                ((OnIntegrationInterceptor) module).onIntegrationResult(result);
            }
    }

    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest request) {
        for (MRGSModule module : mrgsModules)
            if (module instanceof OnIntegrationInterceptor) {
                ((OnIntegrationInterceptor) module).onInterceptRequest(request);
            }
    }

    public void onNotificationClick(MRGSMap data) {
        for (MRGSModule module : mrgsModules)
            if (module instanceof NotificationListener) {
                ((NotificationListener) module).onNotificationClicked(data);
            }
    }

    public void onSetCustomerUserId(@NonNull String userId) {
        // Silently does nothing when no AppsFlyerProvider module initialised.
        if (this.appsFlyerProvider != null) {
            appsFlyerProvider.setCustomerUserId(userId);
        }
    }

    public void onStart(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules)
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onStart(activity);
            }
    }

    public void onStop(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules)
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onStop(activity);
            }
    }

    // Null until initModules has run and an AppsFlyerProvider module's init returned true.
    @Nullable
    public AppsFlyerProvider getAppsFlyerProvider() {
        return appsFlyerProvider;
    }

    // Null until initModules has run and a MobTrackingBridge module's init returned true.
    @Nullable
    public MobTrackingBridge getMobTrackingBridge() {
        return mobTrackingBridge;
    }

}
