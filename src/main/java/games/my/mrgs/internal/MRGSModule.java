package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * An optional SDK module. MRGSModulesManager finds each module class by name (MRGSModules), creates
 * it with its no-argument constructor and calls init once at the SDK's start.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface MRGSModule {

    /**
     * The module's class name, as listed in MRGSModules.
     */
    @NonNull
    String getName();

    @NonNull
    String getVersion();

    @NonNull
    String getBuild();

    /**
     * "version:build".
     */
    @NonNull
    String getVersionString();

    /**
     * @param moduleParams settings given in code, keyed by their class
     * @param xmlParams    the elements of the ExternalSDK section of MRGService.xml, by tag name
     * @return false when the module could not start
     */
    boolean init(@NonNull MRGService service,
                 @NonNull MRGServiceParams params,
                 @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                 @NonNull Map<String, JSONObject> xmlParams);
}
