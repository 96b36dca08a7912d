/*
 * Base for the config section readers. Each subclass implements deserialize for one section and
 * can use readString to take a leaf element's trimmed text. readBoolean and readInt turn those
 * strings into values, falling back to a given default.
 */
package games.my.mrgs.internal.settings;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class XmlDeserializer<R> {

    @NonNull
    private String readText(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Only Boolean and String values are read; null or any other type returns the default. A
     * String is true only when it equals "true" ignoring case.
     */
    public boolean readBoolean(@Nullable Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }

        return defaultValue;
    }

    /**
     * For example, "12" gives 12, while "1.5" or an out-of-range number is logged and the default
     * is returned. Types other than Integer or String also get the default.
     */
    public int readInt(@Nullable Object value, int defaultValue) {
        if (value instanceof Integer) {
            return (Integer) value;
        }

        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (Exception e) {
                Log.e("MRGService", "Couldn't read int: " + value, e);
            }
        }

        return defaultValue;
    }

    @NonNull
    public String readString(@NonNull XmlPullParser parser, String key) throws IOException, XmlPullParserException {
        // Both ends of the element must carry the given name. The text is trimmed, so "  x \n"
        // becomes "x".
        parser.require(XmlPullParser.START_TAG, null, key);
        String value = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, key);
        return value.trim();
    }

    public abstract R deserialize(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException, JSONException;
}
