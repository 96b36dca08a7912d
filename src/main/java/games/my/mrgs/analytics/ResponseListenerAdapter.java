/*
 * Bridges AppsFlyer's OneLink response callback to the MRGS ResponseListener by forwarding the
 * link or the error string to the wrapped listener without change.
 */
package games.my.mrgs.analytics;

import com.appsflyer.CreateOneLinkHttpTask;

public final class ResponseListenerAdapter implements CreateOneLinkHttpTask.ResponseListener {

    public final MRGSAppsFlyerLinkGenerator.ResponseListener listener;

    public ResponseListenerAdapter(MRGSAppsFlyerLinkGenerator.ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(String link) {
        listener.onResponse(link);
    }

    @Override
    public void onResponseError(String error) {
        listener.onResponseError(error);
    }
}
