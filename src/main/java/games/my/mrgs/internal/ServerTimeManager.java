/*
 * Tracks server time as an offset from the device's elapsed-realtime clock, with a second offset
 * from the wall clock as a fallback. setServerTime computes both offsets, ignores changes of one
 * second or less, and saves them together with the boot time only when no realtime offset was
 * already known. getServerTime lazily loads the saved offset and uses it only if the saved boot
 * time matches the current one within five seconds, because elapsed realtime restarts at boot.
 * getInaccurateServerTime falls back to the wall clock plus the backup offset when no server time
 * can be computed.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;

import java.util.Date;

public final class ServerTimeManager extends ContextWrapper {

    private static final String CACHED_DELTA_PREFS = "mrgs_server_time_delta";

    private static final String BOOT_TIME_KEY = "boot";
    private static final String REALTIME_DELTA_KEY = "realtime";
    private static final String BACKUP_DELTA_KEY = "wall";

    private static final long BOOT_TIME_DETECTION_ALLOWANCE = 5; // seconds

    private static ServerTimeManager INSTANCE;

    /**
     * NaN means unknown. Both fields are volatile, so the unlocked read in getCachedDelta sees
     * values written under the lock.
     */
    private volatile double serverTimeDelta = Double.NaN;
    private volatile double backupDelta = Double.NaN;

    private ServerTimeManager() {
        super(null);
    }

    private static long computeTime(final double delta) {
        // Adds the offset to the seconds since boot and truncates: 1000000 ms elapsed with offset
        // 50.7 gives 1050.
        return (long) (SystemClock.elapsedRealtime() / 1000.0 + delta);
    }

    public static synchronized ServerTimeManager getInstance(final Context context) {
        if (INSTANCE == null) {
            // Keeps the application context, so the singleton does not hold on to an Activity.
            INSTANCE = new ServerTimeManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private ServerTimeManager(final Context context) {
        super(context);
    }

    private double getCachedDelta() {
        double result = serverTimeDelta;
        // Double-check locking idiom
        if (Double.isNaN(result)) {
            synchronized (this) {
                result = serverTimeDelta;
                if (Double.isNaN(result)) {
                    serverTimeDelta = result = loadCachedDeltas();
                }
            }
        }
        return result;
    }

    private double loadCachedDeltas() {
        final SharedPreferences prefs = getSharedPreferences(CACHED_DELTA_PREFS, Context.MODE_PRIVATE);
        double result = Double.NaN;
        if (prefs.contains(BOOT_TIME_KEY)) {
            // The wall-clock backup is restored whenever a saved entry exists, even if the boot
            // time no longer matches.
            backupDelta = prefs.getLong(BACKUP_DELTA_KEY, 0);
            final long bootTime = prefs.getLong(BOOT_TIME_KEY, 0);
            final long realtime = prefs.getLong(REALTIME_DELTA_KEY, 0);
            final long currentBootTime = getCurrentBootTime();
            // Boot time comes from two clocks and can drift by a few seconds: a stored 1000
            // against a current 1003 is accepted, 1005 is rejected, so a reboot discards the
            // realtime offset.
            if (Math.abs(bootTime - currentBootTime) < BOOT_TIME_DETECTION_ALLOWANCE) {
                result = realtime;
                MRGSLog.d("Cached time delta: " + realtime + ". Now is " + new Date(computeTime(result) * 1000));
            }
        }
        return result;
    }

    private long getCurrentBootTime() {
        // Wall-clock time minus uptime, in seconds, estimates when the device booted.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }

    public int getInaccurateServerTime() {
        final long serverTime = getServerTime();
        // A computed time of 0 counts as unknown. If backupDelta is still NaN, the cast yields 0,
        // and the result is plain device time.
        return serverTime != 0 ? (int) serverTime : MRGS.timeUnix() + (int) backupDelta;
    }

    public long getServerTime() {
        final double delta = getCachedDelta();
        // Returns 0 when no offset is known.
        return Double.isNaN(delta) ? 0 : computeTime(delta);
    }

    public void setServerTime(final long serverTime) {
        synchronized (this) {
            final long realtime = SystemClock.elapsedRealtime();
            // server time relative to realtime
            final double realtimeDelta = serverTime - ((double) realtime) / 1000.0;

            final long systemTime = System.currentTimeMillis();
            // server time relative to the wall clock
            final double wallDelta = serverTime - ((double) systemTime) / 1000.0;

            final double currentDelta = serverTimeDelta;
            final boolean hasCachedDelta = !Double.isNaN(currentDelta);
            // A new value within one second of the current offset is dropped, so repeated server
            // replies do not churn the state; 3800.0 against 3800.8, for example, keeps the old
            // offset.
            if (hasCachedDelta && Math.abs(currentDelta - realtimeDelta) <= 1) {
                // we only set new time if it differs from the old by more than 1 second,
                // so we don't create unwilling updates
                return;
            }
            serverTimeDelta = realtimeDelta;
            backupDelta = wallDelta;

            // Preferences are written only when no offset was known before, so later corrections
            // of more than a second update memory but not the saved values.
            if (!hasCachedDelta) {
                // Cache both deltas together with the boot time
                final long bootTime = getCurrentBootTime();
                // Offsets are truncated to whole seconds when stored, so a reloaded value can
                // differ from the in-memory one by less than a second.
                final long cachedRealtimeDelta = (long) realtimeDelta;
                MRGSLog.d("Saving server time delta: " + cachedRealtimeDelta);
                getSharedPreferences(CACHED_DELTA_PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putLong(BOOT_TIME_KEY, bootTime)
                        .putLong(REALTIME_DELTA_KEY, cachedRealtimeDelta)
                        .putLong(BACKUP_DELTA_KEY, (long) wallDelta)
                        .apply();
            }
        }
    }
}
