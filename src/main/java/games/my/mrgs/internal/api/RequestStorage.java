package games.my.mrgs.internal.api;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSFileManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps TransferManager's unsent requests across restarts in one file, scrambled with the same key
 * as the legacy sender's buffer. Each save rewrites the whole file. A stored request is read back
 * against the host in use when it is read, so it reaches the same endpoint even if the host
 * changed since it was stored (a host set for this run, or a swapped default host).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class RequestStorage {

    private static final String FILE_NAME = "mrgs.http_requests.dat";

    private static final String J_URL = "url";
    private static final String J_METHOD = "method";
    private static final String J_HEADERS = "headers";
    private static final String J_CONTENT_TYPE = "contentType";
    private static final String J_BODY = "body";

    public RequestStorage() {
    }

    /**
     * The stored requests in their order; empty when nothing is stored or the file can't be read.
     * An entry that can't be read is skipped.
     */
    @NonNull
    public synchronized Collection<HttpRequest> read() {
        final List<HttpRequest> requests = new ArrayList<>();
        try {
            final byte[] data = MRGSFileManager.readFile(path());
            if (data == null) {
                return requests;
            }
            final byte[] decoded = MRGS.decode(data, key());
            if (decoded == null) {
                return requests;
            }
            final JSONArray array = new JSONArray(new String(decoded, StandardCharsets.UTF_8));
            final String baseUrl = ((MRGServiceImpl) MRGService.getInstance()).getHost().getBaseUrl();
            for (int i = 0; i < array.length(); i++) {
                try {
                    requests.add(fromJson(array.getJSONObject(i), baseUrl));
                } catch (JSONException | RuntimeException e) {
                    MRGSLog.error("RequestStorage couldn't read a stored request: " + e);
                }
            }
            MRGSLog.d("RequestStorage read " + requests.size() + " request(s)");
        } catch (JSONException | RuntimeException e) {
            MRGSLog.error("RequestStorage couldn't read stored requests: " + e);
        }
        return requests;
    }

    /**
     * Replaces what is stored with these requests; an empty list leaves nothing stored.
     */
    public synchronized void save(@NonNull List<HttpRequest> requests) {
        try {
            final JSONArray array = new JSONArray();
            for (HttpRequest request : requests) {
                if (request != null) {
                    array.put(toJson(request));
                }
            }
            final byte[] data = MRGS.encode(array.toString().getBytes(StandardCharsets.UTF_8), key());
            MRGSFileManager.writeFile(data, path());
        } catch (JSONException | RuntimeException e) {
            MRGSLog.error("RequestStorage couldn't save requests: " + e);
        }
    }

    @NonNull
    private static JSONObject toJson(@NonNull HttpRequest request) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put(J_URL, request.url().toString());
        json.put(J_METHOD, request.method());
        final JSONObject headers = new JSONObject();
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            headers.put(header.getKey(), header.getValue());
        }
        json.put(J_HEADERS, headers);
        final HttpRequest.Body body = request.body();
        if (body != null) {
            json.put(J_CONTENT_TYPE, body.contentType().toString());
            json.put(J_BODY, body.content());
        }
        return json;
    }

    @NonNull
    private static HttpRequest fromJson(@NonNull JSONObject json, @NonNull String baseUrl) throws JSONException {
        final HttpRequest.Body body = json.has(J_BODY)
                ? HttpRequest.Body.create(MediaType.of(json.getString(J_CONTENT_TYPE)), json.getString(J_BODY))
                : null;
        final HttpRequest.Builder builder = new HttpRequest.Builder()
                .url(rebase(json.getString(J_URL), baseUrl))
                .method(json.getString(J_METHOD), body);
        final JSONObject headers = json.optJSONObject(J_HEADERS);
        if (headers != null) {
            final Iterator<String> names = headers.keys();
            while (names.hasNext()) {
                final String name = names.next();
                builder.header(name, headers.getString(name));
            }
        }
        return builder.build();
    }

    /**
     * The stored URL's path and query on the scheme and host of baseUrl.
     */
    @NonNull
    private static String rebase(@NonNull String url, @NonNull String baseUrl) {
        final Uri base = Uri.parse(baseUrl);
        return Uri.parse(url).buildUpon()
                .scheme(base.getScheme())
                .encodedAuthority(base.getEncodedAuthority())
                .build()
                .toString();
    }

    @NonNull
    private static String path() {
        return MRGSFileManager.getWritableAppPath() + FILE_NAME;
    }

    @NonNull
    private static byte[] key() {
        return MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes();
    }
}
