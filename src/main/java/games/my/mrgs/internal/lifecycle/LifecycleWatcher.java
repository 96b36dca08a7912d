package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.diagnostics.CoreDiagnostic;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;

import java.lang.ref.WeakReference;

/**
 * Follows the application's activities and tells its listener when the application comes to the
 * foreground (first activity started), when an activity resumes and pauses, and when the
 * application leaves the foreground (last activity stopped). MRGSInitProvider registers it when the
 * process starts; a listener set before that registers it with the SDK's application context.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class LifecycleWatcher implements Application.ActivityLifecycleCallbacks {

    public interface OnLifecycleListener {
        void onApplicationStarted(@NonNull Activity activity);

        void onActivityResumed(@NonNull Activity activity);

        void onActivityPaused(@NonNull Activity activity);

        void onApplicationStopped(@NonNull Activity activity);
    }

    private static volatile LifecycleWatcher instance;

    private boolean registered = false;
    private int startedActivities = 0;
    /**
     * Set while the last started activity is being recreated for a configuration change, so that
     * its stop and the new start are not taken for the application leaving and coming back.
     */
    private boolean changingConfigurations = false;
    @Nullable
    private WeakReference<Activity> currentActivity;
    @Nullable
    private WeakReference<Activity> resumedActivity;
    @Nullable
    private OnLifecycleListener listener;

    private LifecycleWatcher() {
    }

    @NonNull
    public static LifecycleWatcher getInstance() {
        LifecycleWatcher watcher = instance;
        if (watcher == null) {
            synchronized (LifecycleWatcher.class) {
                watcher = instance;
                if (watcher == null) {
                    watcher = new LifecycleWatcher();
                    instance = watcher;
                }
            }
        }
        return watcher;
    }

    /**
     * Starts following the application's activities; later calls do nothing.
     */
    public synchronized void register(@NonNull Application application) {
        if (!registered) {
            application.registerActivityLifecycleCallbacks(this);
            registered = true;
        }
    }

    /**
     * Sets the listener. Events that happened before, while the application is already in the
     * foreground, are replayed to it: the start of the current activity, and its resume when it is
     * resumed.
     */
    public void setOnLifecycleListener(@Nullable OnLifecycleListener listener) {
        if (!isRegistered()) {
            Context context = MRGService.getAppContext();
            Context appContext = context != null ? context.getApplicationContext() : null;
            if (appContext instanceof Application) {
                register((Application) appContext);
            } else {
                MRGSLog.error("LifecycleWatcher couldn't register: no application context");
            }
        }

        Activity started;
        Activity resumed;
        synchronized (this) {
            this.listener = listener;
            started = startedActivities > 0 ? get(currentActivity) : null;
            resumed = get(resumedActivity);
        }
        if (listener == null) {
            return;
        }

        CoreDiagnostic core = SelfDiagnostics.core;
        if (started == null) {
            core.noMissedEvent();
            return;
        }
        listener.onApplicationStarted(started);
        if (resumed != null) {
            core.missedTwoEvents();
            listener.onActivityResumed(resumed);
        } else {
            core.missedOneEvent();
        }
    }

    /**
     * The activity last started or resumed, while it is alive.
     */
    @Nullable
    public synchronized Activity getCurrentActivity() {
        return get(currentActivity);
    }

    /**
     * True while at least one activity is started.
     */
    public synchronized boolean isApplicationActive() {
        return startedActivities > 0;
    }

    /**
     * The watcher's state in one line, for diagnostics.
     */
    @NonNull
    public synchronized String dump() {
        Activity current = get(currentActivity);
        Activity resumed = get(resumedActivity);
        return "LifecycleWatcher{registered=" + registered
                + ", startedActivities=" + startedActivities
                + ", currentActivity=" + (current != null ? current.getClass().getName() : null)
                + ", resumedActivity=" + (resumed != null ? resumed.getClass().getName() : null)
                + ", hasListener=" + (listener != null) + '}';
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        synchronized (this) {
            currentActivity = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        OnLifecycleListener target;
        synchronized (this) {
            currentActivity = new WeakReference<>(activity);
            startedActivities++;
            target = startedActivities == 1 && !changingConfigurations ? listener : null;
            changingConfigurations = false;
        }
        if (target != null) {
            target.onApplicationStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        OnLifecycleListener target;
        synchronized (this) {
            currentActivity = new WeakReference<>(activity);
            resumedActivity = new WeakReference<>(activity);
            target = listener;
        }
        if (target != null) {
            target.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        OnLifecycleListener target;
        synchronized (this) {
            if (get(resumedActivity) == activity) {
                resumedActivity = null;
            }
            target = listener;
        }
        if (target != null) {
            target.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        OnLifecycleListener target;
        synchronized (this) {
            // A stop without a start seen (the watcher registered late) is not counted.
            if (startedActivities == 0) {
                return;
            }
            startedActivities--;
            changingConfigurations = startedActivities == 0 && activity.isChangingConfigurations();
            target = startedActivities == 0 && !changingConfigurations ? listener : null;
        }
        if (target != null) {
            target.onApplicationStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        synchronized (this) {
            if (get(currentActivity) == activity) {
                currentActivity = null;
            }
        }
    }

    private synchronized boolean isRegistered() {
        return registered;
    }

    @Nullable
    private static Activity get(@Nullable WeakReference<Activity> reference) {
        return reference != null ? reference.get() : null;
    }
}
