/*
 * Holds the SDK configuration: service options parsed from the MRGService.xml asset, per-SDK
 * attribute maps from its ExternalSDK section, and module parameter objects supplied in code.
 * readXmlConfig opens the asset, and parse fills serviceParams and xmlParams from it. saveSettings
 * writes serviceParams to shared preferences as encoded, Base64 text, and latestOptions reads them
 * back when serviceParams is still null. getDefault returns a shared instance, and the public
 * constructor allows separate instances.
 */
package games.my.mrgs.internal.settings;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSSettings {

    private static final String TAG = "MRGSSettings";
    private static final MRGSSettings DEFAULT = new MRGSSettings();
    private static final String CONFIG_FILE_NAME = "MRGService.xml";
    private static final String CONFIG_TAG_ROOT = "MRGService";
    private static final String SERVICE_PREF_NAME = "MRGService";
    private static final String SERVICE_PARAMS_KEY = "service_params";

    @NonNull
    private final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams = new HashMap<>();
    @NonNull
    private Map<String, JSONObject> xmlParams = new HashMap<>();
    @Nullable
    private MRGServiceParams serviceParams;

    @VisibleForTesting
    public MRGSSettings() {
        // No action required, public for tests.
    }

    /**
     * Sections are read in a fixed order: the root tag, then Options, then ExternalSDK if any. Any
     * failure is logged, reported to the integration check and returns false; the stream is closed
     * in every case.
     */
    private boolean parse(@NonNull InputStream is, @NonNull String appId, @NonNull String appSecret) throws XmlPullParserException, IOException {
        XmlPullParserFactory xmlFactoryObject;
        xmlFactoryObject = XmlPullParserFactory.newInstance();
        // require is always called with a null namespace, so tags match by name whatever their
        // namespace.
        xmlFactoryObject.setNamespaceAware(true);

        XmlPullParser myParser = xmlFactoryObject.newPullParser();
        // The reader decodes with the platform default charset.
        myParser.setInput(new InputStreamReader(is));

        try {
            // The first nextTag skips the prolog and whitespace to reach the root. The second
            // moves to the root's first child, which OptionsXmlDeserializer requires to be
            // Options, so Options must come first.
            myParser.nextTag();
            myParser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_ROOT);
            myParser.nextTag();

            serviceParams = OptionsXmlDeserializer.newInstance(appId, appSecret).deserialize(myParser);

            // ExternalSDK may be left out: the root then ends after Options. If this section
            // fails, serviceParams already holds the parsed Options and keeps them.
            if (myParser.nextTag() == XmlPullParser.START_TAG) {
                xmlParams = ExternalSDKDeserializer.newInstance().deserialize(myParser);
            }
        } catch (Exception e) {
            // This also catches the IllegalArgumentException that OptionsXmlDeserializer throws
            // for an unknown platform.
            MRGSLog.error(e);
            MRGSIntegrationCheck.getInstance().addProblems(CONFIG_FILE_NAME, e.getLocalizedMessage());
            return false;
        } finally {
            is.close();
        }

        return true;
    }

    @Nullable
    private MRGServiceParams readLatestOptions(@NonNull Context context) {
        // Reads the value that saveSettings wrote. Empty or absent means nothing was saved.
        String stored = context.getSharedPreferences(SERVICE_PREF_NAME, Context.MODE_PRIVATE).getString(SERVICE_PARAMS_KEY, null);
        if (MRGSStringUtils.isEmpty(stored)) {
            return null;
        }

        // Reverses saveSettings step by step: Base64 first, then MRGS.decode with the same key.
        byte[] decoded = Base64.decode(stored, Base64.DEFAULT);
        decoded = MRGS.decode(decoded, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        try {
            // new String uses the default charset, which matches the getBytes call in
            // saveSettings.
            return MRGServiceParams.from(new JSONObject(new String(decoded)));
        } catch (JSONException e) {
            MRGSLog.d("MRGService#readLatestOptions: " + e);
            return null;
        }
    }

    public boolean isXmlConfigExist(@NonNull Context context) {
        try {
            // Lists only the root of the assets directory, so a copy placed in a subfolder is not
            // found.
            return Arrays.asList(context.getAssets().list("")).contains(CONFIG_FILE_NAME);
        } catch (IOException e) {
            MRGSLog.d(TAG + " couldn't check the " + CONFIG_FILE_NAME + " - " + e.getMessage());
        } catch (Throwable e) {
            MRGSLog.error(TAG + " " + CONFIG_FILE_NAME + " other error - " + e.getMessage());
        }

        return false;
    }

    @Nullable
    public MRGServiceParams latestOptions(@NonNull Context context) {
        // The value is read once into a local, then checked again under the lock. Callers that
        // queue on the lock reuse the first caller's result instead of each reading preferences.
        MRGServiceParams config = serviceParams;

        if (config == null) {
            synchronized (this) {
                config = serviceParams;
                if (config == null) {
                    config = readLatestOptions(context);
                    serviceParams = config;
                }
            }
        }

        return config;
    }

    public boolean readXmlConfig(@NonNull Context context, @NonNull String appId, @NonNull String appSecret) {
        try {
            // A missing asset makes open throw IOException, which is logged here, and the method
            // returns false. Parser factory errors from parse reach the Throwable branch.
            return parse(context.getAssets().open(CONFIG_FILE_NAME), appId, appSecret);
        } catch (IOException e) {
            MRGSLog.d(TAG + " couldn't check the " + CONFIG_FILE_NAME + " - " + e.getMessage());
        } catch (Throwable e) {
            MRGSLog.error(TAG + " " + CONFIG_FILE_NAME + " other error - " + e.getMessage());
        }

        return false;
    }

    public void saveSettings(@NonNull Context context) {
        // Does nothing while no options are set.
        if (serviceParams != null) {
            try {
                final String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
                // If toJson fails, the failure is only logged and the stored value is left
                // unchanged.
                final byte[] encrypted = MRGS.encode(serviceParams.toJson().toString().getBytes(),
                        encryptString.getBytes());
                final String base64 = Base64.encodeToString(encrypted, Base64.DEFAULT);

                context.getSharedPreferences(SERVICE_PREF_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(SERVICE_PARAMS_KEY, base64)
                        .apply();
            } catch (JSONException e) {
                MRGSLog.d("MRGService#saveSettings: " + e);
            }
        }
    }

    public void setExtSdkOptions(@Nullable List<MRGSModuleParams> options) {
        // Null or empty input keeps existing entries; this method never clears the map.
        if (options == null || options.isEmpty()) {
            return;
        }
        for (MRGSModuleParams option : options) {
            if (option != null) {
                // Null elements are skipped. A later object of the same class replaces the earlier
                // copy.
                modulesParams.put(option.getClass(), option.copy());
            }
        }
    }

    @NonNull
    public static MRGSSettings getDefault() {
        return DEFAULT;
    }

    @NonNull
    public Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> getExtSdkOptions() {
        // Returns the field itself, so changes a caller makes show up in this instance.
        return modulesParams;
    }

    @Nullable
    public MRGServiceParams getOptions() {
        return serviceParams;
    }

    @NonNull
    public Map<String, JSONObject> getXmlParams() {
        return xmlParams;
    }

    public void setOptions(@NonNull MRGServiceParams options) {
        // latestOptions returns this value from now on without touching preferences.
        serviceParams = options;
    }
}
