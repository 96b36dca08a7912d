package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Settings of one SDK module, passed to MRGService.service in code. Modules look their settings up
 * by the runtime class.
 */
public interface MRGSModuleParams {

    /**
     * An independent copy; the SDK keeps copies, so later changes to the caller's object don't
     * reach it.
     */
    @NonNull
    MRGSModuleParams copy();
}
