/*
 * Turns the ExternalSDK section of the XML config into a map from each child element's tag name to
 * a JSONObject holding that element's trimmed attributes. deserialize walks the section's children
 * and hands each start tag to readSDK, which consumes that one element. MRGSSettings calls this
 * reader after the Options section, with the parser on the next start tag.
 */
package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ExternalSDKDeserializer extends XmlDeserializer<Map<String, JSONObject>> {

    @VisibleForTesting
    public ExternalSDKDeserializer() {
    }

    private static final String CONFIG_TAG_EXTERNAL_SDK = "ExternalSDK";

    @NonNull
    public static ExternalSDKDeserializer newInstance() {
        return new ExternalSDKDeserializer();
    }

    @Nullable
    private JSONObject readSDK(XmlPullParser parser, String sdkName) throws XmlPullParserException, IOException, JSONException {
        if (parser == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        parser.require(XmlPullParser.START_TAG, null, sdkName);

        int attributeCount = parser.getAttributeCount();

        for (int i = 0; i < attributeCount; ++i) {
            String key = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            jsonObject.putOpt(key.trim(), value.trim());
        }

        // The element must be empty. nextTag has to land on its own end tag, so a nested element
        // makes the following require throw, and non-whitespace text makes nextTag throw.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, sdkName);
        return jsonObject;
    }

    @Override
    public Map<String, JSONObject> deserialize(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException, JSONException {
        Map<String, JSONObject> externalSDKs = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_EXTERNAL_SDK);

        String name;

        // readSDK leaves the parser on the child's end tag, so next() moves to whitespace, the
        // following child, or the closing ExternalSDK tag that ends the loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (CONFIG_TAG_EXTERNAL_SDK.equals(parser.getName())) {
                break;
            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                name = parser.getName();
                // A repeated tag name replaces the earlier entry, so only the last element with
                // that name is kept.
                externalSDKs.put(name, readSDK(parser, name));
            }
        }

        // Confirms the loop stopped on the closing ExternalSDK tag; a break on END_DOCUMENT makes
        // this throw.
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG_EXTERNAL_SDK);
        return externalSDKs;
    }
}
