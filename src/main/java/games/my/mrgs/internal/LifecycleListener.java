/*
 * Forwards each of the four LifecycleWatcher events, with its activity, to the MRGServiceImpl
 * method of the same name. It adds no filtering or logic of its own, so the watcher decides the
 * order and thread of every call.
 */
package games.my.mrgs.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

/**
 * Passes the watcher's lifecycle events on to the service.
 */
final class LifecycleListener implements LifecycleWatcher.OnLifecycleListener {

    @NonNull
    private final MRGServiceImpl service;

    /**
     * Keeps a strong reference to the service for as long as the watcher keeps this listener.
     */
    LifecycleListener(@NonNull MRGServiceImpl service) {
        this.service = service;
    }

    @Override
    public void onApplicationStarted(@NonNull Activity activity) {
        service.onApplicationStarted(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        service.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        service.onActivityPaused(activity);
    }

    @Override
    public void onApplicationStopped(@NonNull Activity activity) {
        service.onApplicationStopped(activity);
    }
}
