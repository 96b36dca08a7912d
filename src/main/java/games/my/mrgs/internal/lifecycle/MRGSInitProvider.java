/*
 * Android calls onCreate at process start, and it stores the application context in MRGServiceImpl
 * and registers the shared LifecycleWatcher, marking each step in the core diagnostics. The data
 * methods all answer with no rows, no type and no change, so the provider only serves as a startup
 * hook.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.diagnostics.CoreDiagnostic;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;

/**
 * The SDK's init provider: Android creates it when the process starts, before any activity, so the
 * SDK gets the application context and the LifecycleWatcher sees every activity from the first one.
 * It serves no data.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // The three marks record how far setup got: called, called with an Application, watcher
        // registered.
        CoreDiagnostic core = SelfDiagnostics.core;
        core.onInitProviderCalled();
        Context context = getContext();
        Context appContext = context != null ? context.getApplicationContext() : null;
        // Without an Application nothing is set up here; LifecycleWatcher.setOnLifecycleListener
        // then registers with MRGService's context instead.
        if (appContext instanceof Application) {
            core.onInitProviderCalledWithApp();
            MRGServiceImpl.setAppContext(appContext);
            LifecycleWatcher.getInstance().register((Application) appContext);
            core.initProviderInitializedWatcher();
        }
        // True is returned even when setup was skipped, so process start is never blocked by it.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
