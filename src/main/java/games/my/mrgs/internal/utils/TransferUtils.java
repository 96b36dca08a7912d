package games.my.mrgs.internal.utils;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.utils.MRGSJson;

import java.util.List;

/**
 * Describes an HTTP API request in the legacy sender's form, so the transfer manager delegates
 * can route its result by action: {"params": {"GET": {query parameters..., "action": ...},
 * "POST": {...}}}. The action is the endpoint path after "api/{appId}/" without its slashes, e.g.
 * ".../api/123/config/" gives "config" and ".../api/123/event/custom/" gives "event/custom".
 * POST holds a JSON object body as a map, and any other body as {"body": text}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class TransferUtils {

    private TransferUtils() {
    }

    @NonNull
    public static MRGSMap toMRGSMap(@NonNull HttpRequest request) {
        final Uri uri = Uri.parse(request.url().toString());

        final MRGSMap get = new MRGSMap();
        for (String name : uri.getQueryParameterNames()) {
            get.put(name, uri.getQueryParameter(name));
        }
        get.put("action", actionOf(uri));

        final MRGSMap params = new MRGSMap();
        params.put("GET", get);

        final HttpRequest.Body body = request.body();
        if (body != null) {
            final String content = body.content();
            final MRGSMap post = content.trim().startsWith("{") ? MRGSJson.mapWithString(content) : null;
            params.put("POST", post != null ? post : new MRGSMap("body", content));
        }

        return new MRGSMap("params", params);
    }

    @NonNull
    private static String actionOf(@NonNull Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 2 && "api".equals(segments.get(0))) {
            segments = segments.subList(2, segments.size());
        }
        return TextUtils.join("/", segments);
    }
}
