package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Gets the activity results that MRGService.onActivityResult passes on; registered with
 * MRGServiceImpl.registerResultListener.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface OnActivityResultListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data);
}
