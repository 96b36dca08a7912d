/*
 * Supplies device facts for the SDK's MRGSDevice API: identifiers, screen metrics, network
 * reachability, locale, time zone, memory and root status. Most getters cache their first usable
 * result in instance fields, and the display-based getters treat zero as "not read yet". Slower
 * lookups (memory maximum, root check, geo-IP, OpenUDID, advertising and vendor ids) are handed to
 * background work through MRGSThreadUtil, with results delivered on the UI thread by small task
 * objects. The volatile package-private fields are shared with those tasks, and getters that start
 * them return the field's current value without waiting.
 */
package games.my.mrgs.internal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class DeviceImpl extends MRGSDevice {

    /**
     * Returned unchanged by both getPlatform and getSystemName.
     */
    private static final String DEFAULT_SYSTEM_NAME = "Android";

	/**
	 * Zero means not read yet, so the getters query the display metrics again on each call until
	 * they get a nonzero value.
	 */
	private int applicationWidth = 0;
	private int applicationHeight = 0;

	/**
	 * A value of 0.0f is the same not-read sentinel used by the DPI and density getters.
	 */
	private float screenDpiX = 0.0f;
	private float screenDpiY = 0.0f;
	private float screenScaledDensity = 0.0f;
	/**
	 * Filled lazily by getDisplayMetrics from the application resources and kept once non-null.
	 */
	private DisplayMetrics _displayMetrics = null;
	private String _androidId = null;
	/**
	 * Read by retrieveGoogleAdvertisingId to choose between delivering googleAdvertisingId and
	 * starting a fetch task.
	 */
	volatile boolean hasGoogleAdvertisingId;
	/**
	 * Null means the root check has not been started; isRooted sets false before launching the
	 * check.
	 */
	volatile Boolean isRooted = null;
	private String _macAddress = null;
	private String _macAddressMD5 = null;
    private String _carrier = null;
    private String _model = null;
    volatile String googleAdvertisingId;
    volatile String _openUDID = null;
	volatile String _memoryMax = null;
	/**
	 * Set before the memory task is started, so repeated getHwMemoryMax calls start it only once
	 * while _memoryMax is still null.
	 */
	volatile boolean _memoryMaxRunning = false;
    /**
     * Cleared by updateHwMemoryUse so that the next getHwMemoryUse call measures again.
     */
    private volatile String _memoryUse = null;

    @Nullable
    final Context getContext() {
        return MRGService.getAppContext();
    }

    @NonNull
    final String getDeviceIdOrUUID() {
        MRGSLog.function();
        Context context = getContext();
        return OpenUDID.getInstance().generateDeviceIdDefault(context);
    }

    /**
     * Returns true as soon as any listed directory contains a file named su, and false for an
     * empty array. A missing trailing slash is added first, so "/system/bin" and "/sbin/" become
     * "/system/bin/su" and "/sbin/su".
     */
    static boolean isSuExists(@NonNull String[] paths) {
        for (String path : paths) {
            String suPath = path;
            if (!path.endsWith("/")) {
                StringBuilder sb = new StringBuilder();
                sb.append(path);
                sb.append("/");
                suPath = sb.toString();
            }
            suPath += "su";
            if (new File(suPath).exists()) {
                return true;
            }
        }
        return false;
    }

	@Override
    @Nullable
    public String getAdvertisingId() {
        MRGSLog.function();
        IdClient client = AdvertisingIdClientWrapper.getClient();
        return client.getId();
    }

	@Override
	public String getAndroidId() {
		MRGSLog.function();
		if (_androidId == null) {
			_androidId = Settings.Secure.getString(getContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// Caching an empty string instead of null means the settings lookup runs once even
			// when no id is available.
			if (_androidId == null) {
				_androidId = "";
			}
		}
		return _androidId;
	}

	@Override
	public int getApplicationHeight() {
		MRGSLog.function();
		// A zero height is read again on the next call, so a failed metrics lookup is retried
		// later.
		if (applicationHeight == 0) {
			if (getDisplayMetrics() != null) {
				applicationHeight = getDisplayMetrics().heightPixels;
			}
		}
		return applicationHeight;
	}

	@Override
	public int getApplicationWidth() {
		MRGSLog.function();
		if (applicationWidth == 0) {

			if (getDisplayMetrics() != null) {
				applicationWidth = getDisplayMetrics().widthPixels;
			}
		}
		return applicationWidth;
	}

	@Override
	@NonNull
	public String getBuildSerial() {
		MRGSLog.function();
		return Build.SERIAL;
	}

	@Override
	public String getCarrier() {
		MRGSLog.function();
		// The first result is cached even after a failure, which is logged and stored as an empty
		// string, so the telephony service is asked only once.
		if (_carrier == null) {
			try {
				TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
				_carrier = manager.getSimOperatorName();
			} catch (Throwable throwable) {
				Log.e("MRGSDevice::getCarrier", "Throwable " + throwable.getMessage(), throwable);
			}
			if (_carrier == null)
				_carrier = "";
		}
		return _carrier;
	}

	@Override
	public String getCountry() {
		MRGSLog.function();
		// Not cached. Order: network country ISO, then SIM country ISO, then the default locale's
		// country, and the result is upper-cased; for example an empty network value and SIM value
		// "de" give "DE".
		String country = "";
		try {
			TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                country = manager.getNetworkCountryIso();
                if (country == null || country.length() < 1) {
                    country = manager.getSimCountryIso();
                }
            }
		} catch (Throwable throwable) {
			Log.e("MRGSDevice::getCountry", "Throwable " + throwable.getMessage(), throwable);
		}
		if ((country == null || country.length() < 1) && Locale.getDefault() != null) {

			country = Locale.getDefault().getCountry();
		}
		if (country != null)
			country = country.toUpperCase();
		else
			country = "";
		return country;
	}

	@Override
	public void getGeoIpInfo(@NonNull BiConsumer<MRGSGeoIpInfo, MRGSError> consumer) {
		MRGSLog.function();
		Preconditions.checkNotNull(consumer, "callback cannot be null");
		GeoIpInfoLoader loader = GeoIpInfoLoader.INSTANCE;
		MRGSLog.function();
		// A cached result is delivered on the UI thread right away without touching the pending
		// queue.
		if (loader.cachedInfo != null) {
			MRGSThreadUtil.runOnUiThread(() -> consumer.accept(loader.cachedInfo, null));
		} else {
			// Queue the callback; only the first caller starts the background request
			synchronized (loader.pendingCallbacks) {
				loader.pendingCallbacks.add(consumer);
				if (!loader.isLoading) {
					loader.isLoading = true;
					MRGSThreadUtil.invokeInBackground(loader::load);
				}
			}
		}
	}

	@Override
	public void getGoogleAccountAsync(Activity activity, final MRGSGoogleAccountListener listener) {
		MRGSLog.function();
		// On API 24 and later the result listener is registered before the chooser starts, so it
		// is in place when the result for REQUEST_CODE comes back. The chooser lists only
		// "com.google" accounts, and older versions get null at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			final MRGServiceImpl impl = (MRGServiceImpl) MRGService.getInstance();
			impl.registerResultListener(new GoogleAccountResultListener(impl, listener));
			activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null), GoogleAccountResultListener.REQUEST_CODE);
			return;
		}
		listener.onGoogleAccountReceived(null);
	}

	@Override
	@NonNull
	public String getHwMemoryMax() {
		MRGSLog.function();
		// Starts at most one background DeviceInfoTask and returns the field as it is now, so
		// early calls can still see null.
		if (_memoryMax == null && !_memoryMaxRunning) {
			_memoryMaxRunning = true;
			MRGSThreadUtil.invokeInBackground(new DeviceInfoTask(this, 1));
		}
		return _memoryMax;
	}

    @Override
    public String getHwMemoryUse() {
        MRGSLog.function();
        if (_memoryUse == null) {
            ActivityManager activityManager = (ActivityManager)
                    (getContext() != null ? getContext().getSystemService(Context.ACTIVITY_SERVICE) : null);
            if (activityManager == null) {
                _memoryUse = "0";
            } else {
                // Only the current process id is requested; total PSS is in kilobytes and integer
                // division gives megabytes, for example 153600 KB gives 150. The loop keeps the
                // last entry's value.
                Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                int memoryMBytes = 0;
                if (memoryInfoArray != null) {
                    for (Debug.MemoryInfo memoryInfo : memoryInfoArray) {
                        memoryMBytes = memoryInfo.getTotalPss() / 1024;
                    }
                }
                _memoryUse = "" + memoryMBytes;
            }
        }
        return _memoryUse;
    }

	@Override
	@NonNull
	public String getLanguage() {
		MRGSLog.function();
		// Not cached, so it follows changes to the default locale.
		return Locale.getDefault().getLanguage();
	}

	@Override
	public String getMacAddressWiFi() {
		MRGSLog.function();
		String result = "";
		try {
			// A failed WifiManager lookup returns "" without caching, and a null address is not
			// cached either, so both cases are queried again next time.
			if (_macAddress == null) {
				WifiManager manager;
				try {
					manager = (WifiManager) this.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				} catch (Exception e) {
					return "";
				}
				_macAddress = manager.getConnectionInfo().getMacAddress();
				if (_macAddress != null)
					_macAddress = _macAddress.toUpperCase();
			}
			if (_macAddress != null)
				result = _macAddress;
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public String getMacAddressWiFiMD5() {
		MRGSLog.function();
		// getMacAddressWiFi returns an empty string rather than null when no address is found, so
		// a hash is computed and cached even then.
		if (_macAddressMD5 == null) {
			String macAddress = this.getMacAddressWiFi();
			if (macAddress != null)
				_macAddressMD5 = MRGS.md5(macAddress);
			return _macAddressMD5;
		}
		return _macAddressMD5;
	}

	@Override
	@NonNull
	public String getModel() {
		MRGSLog.function();
        if (_model == null) {
            // Joined as manufacturer, a space, then model, and computed only once.
            _model = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return _model;
    }

	@Override
	@NonNull
	public String getName() {
		MRGSLog.function();
		return getModel();
	}

	@SuppressWarnings("deprecation")
    @Override
    public void getOpenUDID(CallbackOpenUDID callback) {
        MRGSLog.function();
        Log.d("MRGSDevice", "getOpenUDID, called with callback = [" + callback + "]");
        // A cached id is passed to the callback synchronously on the caller's thread. Otherwise
        // OpenUdidResultHandler receives the lookup result, and a missing context yields null.
        if (_openUDID != null) {
            Log.d("MRGSDevice", "getOpenUDID, return cached result: " + _openUDID);
            callback.result(_openUDID);
            return;
        }
        Context context = MRGService.getAppContext();
        if (context == null) {
            Log.e("MRGSDevice", "Could getOpenUDID because context is null");
            callback.result(null);
            return;
        }
        OpenUDID.getInstance().retrieveOpenUDID(context, new OpenUdidResultHandler(this, callback));
	}


	@Override
	@NonNull
	public String getPlatform() {
		MRGSLog.function();
		return DEFAULT_SYSTEM_NAME;
	}

	@Override
	public int getReachability() {
		MRGSLog.function();
		return reachability(this.getContext());
	}

	@Override
	public float getScreenDpiX() {
		MRGSLog.function();
        // The horizontal DPI is cached only once metrics exist and give a nonzero value.
        if (screenDpiX == 0.0f && getDisplayMetrics() != null) {
            screenDpiX = getDisplayMetrics().xdpi;
        }
        return screenDpiX;
    }

	@Override
	public float getScreenDpiY() {
		MRGSLog.function();
        if (screenDpiY == 0.0f && getDisplayMetrics() != null) {
            screenDpiY = getDisplayMetrics().ydpi;
        }
        return screenDpiY;
    }

	@Override
	public int getScreenHeight() {
		MRGSLog.function();
		return getApplicationHeight();
	}

	@Override
	public float getScreenScaleDensity() {
		MRGSLog.function();
        if (screenScaledDensity == 0.0f && getDisplayMetrics() != null) {
            screenScaledDensity = getDisplayMetrics().scaledDensity;
        }
        return screenScaledDensity;
    }

	@Override
	public int getScreenWidth() {
		MRGSLog.function();
		return this.getApplicationWidth();
	}

	@Override
	public void getSendDictionary(@NonNull Callback callback) {
		MRGSLog.function();
		// The dictionary is produced only after the OpenUDID lookup finishes, because
		// DeviceInfoCallback wraps the caller's callback and is handed to getOpenUDID.
		getOpenUDID(new DeviceInfoCallback(this, callback));
	}

	@Override
	public int getStatusBarHeight() {
		MRGSLog.function();
		if (getDisplayMetrics() != null) {
			// A fixed 25 dp is converted to pixels and rounded up; density 2.75 gives 68.75, which
			// becomes 69.
			return (int) Math.ceil(25f * getDisplayMetrics().density);
		}
		return 0;
	}

	@Override
	@NonNull
	public String getSystemName() {
		MRGSLog.function();
		return DEFAULT_SYSTEM_NAME;
	}

	@Override
	@NonNull
	public String getSystemVersion() {
		MRGSLog.function();
		return Build.VERSION.RELEASE;
	}

	@Override
	@NonNull
	public String getTimeZone() {
		MRGSLog.function();
		// The offset is taken for the current instant, so daylight saving is included, and
		// milliseconds are converted to minutes. For -210 minutes, minutes = abs(-210 % 60) = 30
		// and hours = abs(-210 / 60) = 3, giving "-0330"; +330 gives "+0530".
		int offset = TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000 / 60;
		int minutes = Math.abs(offset % 60);
		int hours = Math.abs(offset / 60);
		char sign;
		if (offset < 0) {
			sign = '-';
		} else {
			sign = '+';
		}
		return String.format(Locale.ENGLISH, "%s%02d%02d", sign, hours, minutes);
	}

	@Override
    public void getVendorId(@NonNull Context context, @NonNull OnVendorIdCallback callback) {
        MRGSLog.function();
        IdClient client = VendorIdClientWrapper.getClient();
        String id = client.getId();
        // An id already held by the client is delivered on the UI thread; otherwise
        // VendorIdFetcher asks for it in the background.
        if (MRGSStringUtils.isNotEmpty(id)) {
            MRGSThreadUtil.invokeInUiThread(new VendorIdDeliveryTask(callback, id));
        } else {
            MRGSThreadUtil.invokeInBackground(new VendorIdFetcher(client, context, callback));
        }
    }

	@Override
    public boolean hasVendorId() {
        MRGSLog.function();
        IdClient client = VendorIdClientWrapper.getClient();
        return client.hasId();
    }

	@Override
	public boolean isAdvertisingIdSet() {
		MRGSLog.function();
		return AdvertisingIdClientWrapper.getClient().hasId();
	}

	@Override
	public boolean isRooted() {
		MRGSLog.function();
		if (isRooted == null) {
			// Setting false first makes later calls see a non-null value and not start another
			// check; this call returns false.
			isRooted = false;
			MRGSThreadUtil.invokeInBackground(new DeviceInfoTask(this, 0));
		}
		return isRooted;
	}

	@Override
	public void openApplicationDetailsSettings(@NonNull Context context) {
		MRGSLog.function();
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The new-task flag lets the settings screen start from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("package:" + context.getPackageName()));
		context.startActivity(intent);
	}

	@Override
	@AnyThread
	public void retrieveGoogleAdvertisingId(@NonNull AdvertisingIdCallback callback) {
		MRGSLog.function();
		if (hasGoogleAdvertisingId) {
			MRGSThreadUtil.invokeInUiThread(new GoogleAdvertisingIdDeliveryTask(this, callback));
		} else {
			MRGSThreadUtil.invokeInBackground(new GoogleAdvertisingIdFetchTask(this, callback));
		}
	}

	public void updateHwMemoryUse() {
		// Clearing first makes the background call measure again instead of returning the cached
		// value.
		_memoryUse = null;
		MRGSThreadUtil.invokeInBackground(this::getHwMemoryUse);
	}

    @Override
    public void getAdvertisingId(@NonNull Context context, @NonNull AdvertisingIdCallback callback) {
        MRGSLog.function();
        IdClient client = AdvertisingIdClientWrapper.getClient();
        String id = client.getId();
        // Same pattern as getVendorId: deliver a known id on the UI thread or fetch it in the
        // background.
        if (MRGSStringUtils.isNotEmpty(id)) {
            MRGSThreadUtil.invokeInUiThread(new AdvertisingIdDeliveryTask(callback, id));
        } else {
            MRGSThreadUtil.invokeInBackground(new AdvertisingIdFetchTask(client, context, callback));
        }
    }

	private static boolean isFastInternet(int type) {
        // Only Ethernet and Wi-Fi count as fast; any other connected type counts as a plain
        // connection.
        return type == ConnectivityManager.TYPE_ETHERNET || type == ConnectivityManager.TYPE_WIFI;
    }

	// 0 = not connected, 1 = connected, 2 = connected via Wi-Fi or Ethernet
	private int reachability(@NonNull Context context) {
        boolean fast = false;
        boolean connected = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // API 21 and later list networks through getAllNetworks; older versions use the deprecated
        // getAllNetworkInfo, whose null result is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.isConnected()) {
                    connected = true;
                    // A single fast connected network is enough to make the result 2, whatever
                    // order the networks come in.
                    fast = fast || isFastInternet(networkInfo.getType());
                }
            }
        } else {
            @SuppressWarnings("deprecation")
            NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                for (NetworkInfo info : allNetworkInfo) {
                    if (info.isConnected()) {
                        connected = true;
                        fast = fast || isFastInternet(info.getType());
                    }
                }
            }
        }
        // The result is 0 when nothing is connected, 1 when connected and 2 when any connected
        // network is Wi-Fi or Ethernet.
        return connected ? fast ? 2 : 1 : 0;
    }

    @Nullable
    private DisplayMetrics getDisplayMetrics() {
        // Exceptions are logged and leave the field null, so a later call tries again.
        if (_displayMetrics == null) {
            try {
                final Context context = getContext();
                if (context != null) {
                    final Context appContext = context.getApplicationContext();
                    if (appContext != null) {
                        final Resources resources = appContext.getResources();
                        _displayMetrics = resources.getDisplayMetrics();
                    }
                }
            } catch (Throwable throwable) {
                Log.e("MRGSDevice", "getDisplayMetrics exception " + throwable.getMessage(), throwable);
            }
        }
        return _displayMetrics;
    }
}
