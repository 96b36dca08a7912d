/*
 * Wraps an AppsFlyer invite LinkGenerator so that every setter forwards to it and returns this,
 * which lets callers chain configuration. The private constructor means instances come only from
 * generateInviteUrl. After configuring, callers either take a link directly from generateLink() or
 * request one asynchronously with a listener. The asynchronous result passes through
 * ResponseListenerAdapter to the nested ResponseListener.
 */
package games.my.mrgs.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;

import java.util.Map;

@SuppressWarnings("unused")
public final class MRGSAppsFlyerLinkGenerator {

    /**
     * The one AppsFlyer generator that every setter mutates, so parameters accumulate across calls
     * and stay in place between generateLink calls.
     */
    private final LinkGenerator linkGenerator;

    private MRGSAppsFlyerLinkGenerator(@NonNull LinkGenerator generator) {
        linkGenerator = generator;
    }

    @NonNull
    public static MRGSAppsFlyerLinkGenerator generateInviteUrl(@NonNull Context context) {
        // Each instance wraps a fresh AppsFlyer invite generator made for the given context.
        return new MRGSAppsFlyerLinkGenerator(ShareInviteHelper.generateInviteUrl(context));
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator addParameter(String key, String value) {
        linkGenerator.addParameter(key, value);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator addParameters(Map<String, String> map) {
        linkGenerator.addParameters(map);
        return this;
    }

    @NonNull
    public String generateLink() {
        // Builds the link on the calling thread from whatever has been set so far.
        return linkGenerator.generateLink();
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setBaseDeeplink(String baseDeeplink) {
        linkGenerator.setBaseDeeplink(baseDeeplink);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setBrandDomain(String brandDomain) {
        linkGenerator.setBrandDomain(brandDomain);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setCampaign(String campaign) {
        linkGenerator.setCampaign(campaign);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setChannel(String channel) {
        linkGenerator.setChannel(channel);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setDeeplinkPath(String deeplinkPath) {
        linkGenerator.setDeeplinkPath(deeplinkPath);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerCustomerId(String referrerCustomerId) {
        linkGenerator.setReferrerCustomerId(referrerCustomerId);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerImageURL(String referrerImageURL) {
        linkGenerator.setReferrerImageURL(referrerImageURL);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerName(String referrerName) {
        linkGenerator.setReferrerName(referrerName);
        return this;
    }

    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerUID(String referrerUID) {
        linkGenerator.setReferrerUID(referrerUID);
        return this;
    }

    public void generateLink(@NonNull Context context, @NonNull ResponseListener listener) {
        // Asynchronous variant: AppsFlyer's callbacks reach listener through
        // ResponseListenerAdapter, which passes both success and error through unchanged.
        linkGenerator.generateLink(context, new ResponseListenerAdapter(listener));
    }

    public interface ResponseListener {
        /**
         * Both callbacks are marked as worker-thread calls, so implementations must move to the
         * main thread before touching UI.
         */
        @WorkerThread
        void onResponse(String link);
        @WorkerThread
        void onResponseError(String error);
    }
}
