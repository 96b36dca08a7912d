/*
 * Stand-in for the Facebook SDK's ProfileTracker: tracks from construction until stopTracking and
 * hears, on the main looper, each change of the current profile.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker
{
    private static final List<ProfileTracker> s_tracking = new ArrayList<ProfileTracker>();

    public ProfileTracker()
    {
        synchronized (s_tracking) {
            s_tracking.add(this);
        }
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking()
    {
        synchronized (s_tracking) {
            s_tracking.remove(this);
        }
    }

    private boolean isTracking()
    {
        synchronized (s_tracking) {
            return s_tracking.contains(this);
        }
    }

    static void dispatch(Profile oldProfile, Profile currentProfile)
    {
        List<ProfileTracker> copy;
        synchronized (s_tracking) {
            copy = new ArrayList<ProfileTracker>(s_tracking);
        }
        for (ProfileTracker t : copy) {
            // One tracker may stop another while this runs.
            if (t.isTracking()) {
                t.onCurrentProfileChanged(oldProfile, currentProfile);
            }
        }
    }

    static void stopAll()
    {
        synchronized (s_tracking) {
            s_tracking.clear();
        }
    }
}
