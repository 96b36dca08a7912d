/*
 * An Event describes one request as three maps of get, post and header parameters, and the public
 * constructor puts the action name into the get parameters. Builder fills these maps through
 * fluent with-methods, and build returns that same mutable instance. toJson and fromJson
 * round-trip the three maps under fixed keys, so events can be persisted as strings and rebuilt
 * later.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Event {
    /**
     * These are the top-level JSON keys under which toJson nests the three maps. fromJson reads
     * the same keys, so changing one stops already saved events from being read back.
     */
    private static final String J_GET_PARAMS = "get_params";
    private static final String J_POST_PARAMS = "post_params";
    private static final String J_HEADER_PARAMS = "header_params";
    /**
     * These parameter names go into the outgoing request, and subclasses use them through
     * protected access.
     */
    protected static final String GET_PARAM_ACTION = "action";
    protected static final String GET_PARAM_AGREEMENT_VERSION = "agreementVersion";
    protected static final String GET_PARAM_APP_ID = "appId";
    protected static final String GET_PARAM_APP_NAME = "appName";
    protected static final String GET_PARAM_APP_VERSION = "appVersion";
    protected static final String GET_PARAM_COUNTRY = "country";
    protected static final String GET_PARAM_DIALOG = "dialog";
    protected static final String GET_PARAM_HASH = "hash";
    protected static final String GET_PARAM_LANGUAGE = "language";
    protected static final String GET_PARAM_SEND_EMAIL = "sendEmail";
    protected static final String GET_PARAM_TIME = "time";

    protected static final String POST_PARAM_IDFA = "idfa";
    protected static final String POST_PARAM_OPEN_UDID = "openUDID";

    protected static final String HEADER_PARAM_USER_AGENT = "User-Agent";

    @NonNull
    private final MRGSMap getParams = new MRGSMap();
    @NonNull
    private final MRGSMap postParams = new MRGSMap();
    @NonNull
    private final MRGSMap headerParams = new MRGSMap();

    /**
     * Only fromJson uses this constructor, and it fills the maps from JSON instead, so a rebuilt
     * event can lack an action.
     */
    private Event() {
    }

    public Event(@NonNull String action) {
        this.getParams.addObject(GET_PARAM_ACTION, action);
    }

    @NonNull
    public MRGSMap getGetParams() {
        return getParams;
    }

    @NonNull
    public MRGSMap getHeaderParams() {
        return headerParams;
    }

    @NonNull
    public MRGSMap getPostParams() {
        return postParams;
    }

    @NonNull
    public String getAction() {
        // Returns an empty string when no action is stored, for example after fromJson on text it
        // could not parse. The cast assumes the stored action is a String.
        return (String) getParams.get(GET_PARAM_ACTION, "");
    }

    @NonNull
    public String toJson() {
        // The live parameter maps are nested directly, and asJsonString serializes the whole tree
        // in one pass.
        MRGSMap dict = new MRGSMap();
        dict.addObject(J_GET_PARAMS, getParams);
        dict.addObject(J_POST_PARAMS, postParams);
        dict.addObject(J_HEADER_PARAMS, headerParams);
        return dict.asJsonString();
    }

    @NonNull
    public static Event fromJson(@NonNull String json) {
        Event event = new Event();
        MRGSMap map = MRGSJson.mapWithString(json);
        // When mapWithString returns null, the result is an event with empty maps and an empty
        // action.
        if (map == null) {
            return event;
        }
        if (map.containsKey(J_GET_PARAMS)) {
            // Each section is merged only when its key is present, and a missing section leaves
            // that map empty. The raw Map cast assumes the section was parsed into a map.
            event.getParams.putAll((Map) map.get(J_GET_PARAMS, new MRGSMap()));
        }
        if (map.containsKey(J_POST_PARAMS)) {
            event.postParams.putAll((Map) map.get(J_POST_PARAMS, new MRGSMap()));
        }
        if (map.containsKey(J_HEADER_PARAMS)) {
            event.headerParams.putAll((Map) map.get(J_HEADER_PARAMS, new MRGSMap()));
        }
        return event;
    }

    @Override
    @NonNull
    public String toString() {
        return "Event{" +
                "getParams=" + getParams +
                ", postParams=" + postParams +
                ", headerParams=" + headerParams +
                '}';
    }

    /**
     * Builder writes straight into the wrapped event's maps, so every call changes the passed
     * event itself. build hands back that instance, not a copy.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final class Builder {
        @NonNull
        private final Event event;

        public Builder(@NonNull Event event) {
            this.event = event;
        }

        @NonNull
        public Builder withAgreementVersion(int version) {
            // Agreement version, dialog, sendEmail and time are stored as ints, not strings.
            event.getParams.addObject(GET_PARAM_AGREEMENT_VERSION, version);
            return this;
        }

        @NonNull
        public Builder withAppId(@NonNull String appId) {
            event.getParams.addObject(GET_PARAM_APP_ID, appId);
            return this;
        }

        @NonNull
        public Builder withAppName(@NonNull String appName) {
            event.getParams.addObject(GET_PARAM_APP_NAME, appName);
            return this;
        }

        @NonNull
        public Builder withAppVersion(@NonNull String version) {
            event.getParams.addObject(GET_PARAM_APP_VERSION, version);
            return this;
        }

        @NonNull
        public Builder withCountry(@NonNull String country) {
            event.getParams.addObject(GET_PARAM_COUNTRY, country);
            return this;
        }

        @NonNull
        public Builder withDialog(int dialog) {
            event.getParams.addObject(GET_PARAM_DIALOG, dialog);
            return this;
        }

        @NonNull
        public Builder withHash(@NonNull String hash) {
            event.getParams.addObject(GET_PARAM_HASH, hash);
            return this;
        }

        @NonNull
        public Builder withIdfa(@NonNull String idfa) {
            // IDFA and open UDID are the only values the builder places in the post parameters,
            // and the user agent is its only header; everything else goes to the get parameters.
            event.postParams.addObject(POST_PARAM_IDFA, idfa);
            return this;
        }

        @NonNull
        public Builder withLanguage(@NonNull String language) {
            event.getParams.addObject(GET_PARAM_LANGUAGE, language);
            return this;
        }

        @NonNull
        public Builder withOpenUdid(@NonNull String udid) {
            event.postParams.addObject(POST_PARAM_OPEN_UDID, udid);
            return this;
        }

        @NonNull
        public Builder withSendEmail(int email) {
            event.getParams.addObject(GET_PARAM_SEND_EMAIL, email);
            return this;
        }

        @NonNull
        public Builder withUserAgent(@NonNull String agent) {
            event.headerParams.addObject(HEADER_PARAM_USER_AGENT, agent);
            return this;
        }

        @NonNull
        public Builder withTime(int time) {
            event.getParams.addObject(GET_PARAM_TIME, time);
            return this;
        }

        @NonNull
        public Event build() {
            return event;
        }
    }
}
