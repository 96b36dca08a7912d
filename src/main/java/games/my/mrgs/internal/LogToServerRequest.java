package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

/**
 * Builds a request map for the LogToServer action. The log text goes in the POST body, and the
 * sending params carry NOT_STORE set to true and the log name.
 */
public final class LogToServerRequest extends MRGSRequest {

    public LogToServerRequest() {
        super();

        mGet.put("action", "LogToServer");
    }

    public static MRGSMap create(String name, String log) {

        MRGSRequest request = new LogToServerRequest();

        request.mPost.put("log", log);
        request.mSendingParams.put("NOT_STORE", Boolean.TRUE);
        request.mSendingParams.put("log_name", name);


        return request.build();
    }
}
