/*
 * Carries a tracker and endpoint into the OpenUDID callback and, on accept, queues the JSON
 * payload through one of Tracker's static entry points, each of which ends in recordEvent.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.utils.optional.Consumer;

import org.json.JSONObject;

public final class TrackerDispatcher implements Consumer {
    public final int kind;
    public final Tracker tracker;
    public final String endpoint;

    public TrackerDispatcher(Tracker tracker, String endpoint, int kind) {
        this.kind = kind;
        this.tracker = tracker;
        this.endpoint = endpoint;
    }

    @Override
    public final void accept(Object obj) {
        JSONObject data = (JSONObject) obj;
        // Kinds 0 and 1 come from dispatchEvent and dispatchCustomEvent; any other value, such as
        // 2, takes the ad-event path.
        switch (kind) {
            case 0:
                Tracker.recordTrackerEvent(tracker, endpoint, data);
                return;
            case 1:
                Tracker.recordEndpointEvent(tracker, endpoint, data);
                return;
            default:
                Tracker.dispatchAdEvent(tracker, endpoint, data);
                return;
        }
    }
}
