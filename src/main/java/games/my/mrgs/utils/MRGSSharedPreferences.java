package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;

/**
 * Private SharedPreferences of the SDK, opened through the application context.
 */
public final class MRGSSharedPreferences {

    private MRGSSharedPreferences() {
    }

    /**
     * Throws IllegalStateException while the SDK has no application context yet.
     */
    @NonNull
    public static SharedPreferences newInstance(@NonNull String name) {
        Context context = MRGService.getAppContext();
        if (context == null) {
            throw new IllegalStateException("MRGService has no application context, couldn't open " + name);
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
