/*
 * Keeps the signed-in user's record (id, login time, registration time) in memory and in an
 * encrypted file, and queues user-related requests to the backend. setUserId runs under the
 * instance lock: it updates or replaces the record, saves it, then queues a userLogin message,
 * reloads server data and sends any email that setEmail held back before login. The record is
 * loaded lazily from the file on first access and cached in currentUserInfo; logoutCurrentUser
 * clears the cache and deletes the file. The remaining calls only build request maps or HTTP
 * requests and hand them to the transfer buffers.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUser;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSUsersImpl extends MRGSUsers {

    private static final String _extension = ".properties";

    /**
     * Cached user record; empty means either not loaded yet or logged out, so the next read tries
     * the file again.
     */
    private Optional<MRGSMap> currentUserInfo = Optional.empty();
    /**
     * Email given while no user id existed; setUserId sends it after a successful save and then
     * clears it.
     */
    private String currentEmail = null;

    private @NonNull
    MRGSMap createUserEntry(String userId) {
        MRGSLog.function();

        MRGSMap dic = new MRGSMap();
        dic.addObject("userId", userId);
        // A new entry starts with login and registration times set to the current Unix time.
        dic.addObject("loginTime", MRGS.timeUnix());
        dic.addObject("registerTime", MRGS.timeUnix());
        return dic;
    }

    private @NonNull
    Optional<MRGSMap> getCurrentUserInfoOptional() {
        // The fast path returns the cache without locking. On a miss, the lock is taken and the
        // check repeated, so concurrent callers load the file only once. An empty load leaves the
        // cache empty, and every later call retries the file until a user is saved.
        if (currentUserInfo.isPresent()) {
            return currentUserInfo;
        }
        synchronized (this) {
            if (!currentUserInfo.isPresent()) {
                currentUserInfo = loadUserInfo();
            }
        }
        return currentUserInfo;
    }

    private boolean resetUserInfo() {
        // Returns File.delete's result, which is false when no file existed; logoutCurrentUser
        // ignores it.
        return new File(getUserInfoPath()).delete();
    }

    /**
     * send email to server together with the current userId and deviceId
     */
    private void sendEmail(String email) {
        // A null or empty email does nothing, which also covers setUserId passing a null pending
        // email.
        if (MRGSStringUtils.isEmpty(email)) {
            return;
        }
        MRGSLog.vp("Sending user email");
        final MRGSDevice mrgsDevice = MRGSDevice.getInstance();
        // The payload is built inside the device-id callback, so the userId is read when the
        // callback runs, not when sendEmail was called.
        mrgsDevice.getOpenUDID(deviceId -> {
            try {
                final JSONObject data = new JSONObject();
                data.put("email", email);
                data.put("userId", getCurrentUserId());
                data.put("deviceId", deviceId);

                final String appId = MRGSApplication.getInstance().getAppId();
                // The endpoint combines the application id with the "email/add/" path on the
                // service host; the cast requires the service singleton to be an MRGServiceImpl.
                final String endpoint = ((MRGServiceImpl) MRGService.getInstance()).getHost().makeEndpoint(appId, "email/add/");
                final HttpRequest httpRequest = new HttpRequest.Builder().url(endpoint)
                        .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, data.toString()))
                        .build();
                // The request is only added to the buffer; TransferManager does the sending.
                TransferManager.addRequestToBuffer(httpRequest);
            } catch (JSONException je) {
                MRGSLog.d("MRGSUsers can't send email: " + je.getMessage());
            }
        });
    }

    private void sendUserInfo(MRGSMap userInfo) {
        MRGSLog.function();

        // The message has a GET part naming the action userLogin and a POST part carrying the
        // whole user record under "user".
        MRGSMap data = new MRGSMap();
        MRGSMap getInfo = new MRGSMap();
        getInfo.addObject("action", "userLogin");
        data.addObject("GET", getInfo);
        MRGSMap postInfo = new MRGSMap();
        postInfo.addObject("user", userInfo);
        data.addObject("POST", postInfo);
        MRGSTransferManager.addToSendingBuffer(data);

        // загрузка данных по только что залогиненому пользователю
        MRGSServerData.getInstance().loadData();
    }

    // MRGSUsers

    @Override
    public String generateUserIdentifier() {
        // Hashes a random UUID string with md5, so the id depends on neither device nor user data.
        return MRGS.md5(UUID.randomUUID().toString());
    }

    @Nullable
    @Override
    public MRGSUser getCurrentUser() {
        // Builds a new MRGSUserImpl from the cached map on each call, so the result is a snapshot
        // of the record at that moment.
        MRGSMap userInfo = getCurrentUserInfoOptional().orElse(null);
        if (userInfo == null) {
            MRGSLog.d("MRGSUsers#getCurrentUser user is null");
            return null;
        }

        return MRGSUserImpl.from(userInfo);
    }

    @Nullable
    @Override
    public String getCurrentUserId() {
        return getCurrentUserIdOptional().orElse(null);
    }

    @NonNull
    @Override
    public Optional<String> getCurrentUserIdOptional() {
        return getCurrentUserInfoOptional().map(userInfo -> (String) userInfo.get("userId"));
    }

    @VisibleForTesting
    public String getUserInfoPath() {
        // Load, save and delete all use the same "mrgsuser.properties" file in the pastboard
        // directory.
        return MRGSFileManager.getPastboardPath() + "mrgsuser" + _extension;
    }

    @NonNull
    @VisibleForTesting
    public Optional<MRGSMap> loadUserInfo() {
        try {
            byte[] data = MRGSFileManager.readFile(getUserInfoPath());
            // A null read means no saved user and returns empty without logging.
            if (data == null) {
                return Optional.empty();
            }

            // saveUsersInfo uses the same key string, so files it writes decode here.
            String keyStr = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS);
            byte[] userInfoData = MRGS.decode(data, keyStr.getBytes());
            // A null decode result falls through to the final empty return.
            if (userInfoData != null) {
                MRGSArchive archive = MRGSArchive.archiveWithData(userInfoData);
                MRGSMap userInfo = (MRGSMap) archive.decodeObject();
                return Optional.ofNullable(userInfo);
            }
        } catch (Exception ex) {
            // Any failure while reading, decoding or unarchiving is logged and treated as no saved
            // user.
            MRGSLog.error("MRGSUsers loadUsersInfo error decoding userinfo", ex);
        }
        return Optional.empty();
    }

    @Override
    public void logoutCurrentUser() {
        // Clearing the cache and deleting the file happen under one lock, so the locked reload in
        // getCurrentUserInfoOptional cannot read the file between the two steps.
        synchronized (this) {
            currentUserInfo = Optional.empty();

            // delete file
            resetUserInfo();
        }
    }

    @Override
    public void markUserAsCheater(int want, int have) {
        markUserAsCheater(want, have, null);
    }

    @VisibleForTesting
    public synchronized boolean saveUsersInfo(@NonNull Optional<MRGSMap> usersInfo) {
        // Empty input writes nothing and returns false, which makes setUserId skip the login
        // message.
        if (!usersInfo.isPresent()) {
            MRGSLog.error("can`t save, usersInfo is null");
            return false;
        }

        try {
            final MRGSMap mrgsMap = usersInfo.get();
            // The record is archived to bytes, encoded with the users key and written to the
            // user-info path; the result is writeFile's success flag.
            MRGSArchive archive = MRGSArchive.archiveWithObject(mrgsMap);
            byte[] data = archive.encodeObject();

            String keyStr = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS);
            byte[] encData = MRGS.encode(data, keyStr.getBytes());
            return MRGSFileManager.writeFile(encData, getUserInfoPath());
        } catch (Exception ex) {
            MRGSLog.error("can`t save, usersInfo is null " + ex.getMessage(), ex);
        }
        return false;
    }

    @Override
    public void sendUserJsonData(String jsonData) {
        // Empty JSON is ignored; otherwise it goes out under the action userJsonData, with the
        // current user id, or an empty string when no user is known.
        if (MRGSStringUtils.isEmpty(jsonData)) {
            return;
        }

        MRGSMap dic = new MRGSMap();
        MRGSMap postInfo = new MRGSMap();
        postInfo.addObject("userId", getCurrentUserIdOptional().orElse(""));
        postInfo.addObject("jsonDada", jsonData);
        dic.put("GET", new MRGSMap("action", "userJsonData"));
        dic.put("POST", postInfo);
        MRGSTransferManager.addToSendingBuffer(dic);
    }

    @Override
    public void setEmail(String email) {
        if (MRGSStringUtils.isEmpty(email)) {
            return;
        }
        final String currentUserId = getCurrentUserId();
        // With a known user the email is sent at once. Without one, it overwrites any earlier
        // pending email, so only the latest is sent after login.
        if (MRGSStringUtils.isNotEmpty(currentUserId)) {
            sendEmail(email);
        } else {
            // save email locally and send it after login
            MRGSLog.vp("User email saved to send after login");
            currentEmail = email;
        }
    }

    @Override
    public void setUserId(@Nullable String userId) {
        synchronized (this) {
            // The save and the follow-up steps run under one lock, so the record that is sent is
            // the one just saved.
            final boolean result = setUserIdInternal(userId);
            if (result) {
                // currentUserInfo is present here, because setUserIdInternal returns true only
                // when saveUsersInfo was given a present record.
                sendUserInfo(currentUserInfo.get());
                MRGSIntegrationCheck.getInstance().userAuthorizationSuccessful();
                // The pending email is sent after the login message and then cleared; with nothing
                // pending, sendEmail returns at once.
                sendEmail(currentEmail);
                currentEmail = null;
            } else {
                // current user info could not be saved, so no further actions are taken
                MRGSLog.d("MRGSUsers#setUserId returned false");
            }
        }
    }

    @VisibleForTesting
    public boolean setUserIdInternal(@Nullable String userId) {
        MRGSLog.d("MRGSUsers.setUserId: " + userId);

        // A null or empty id returns false before any dispatch or save, leaving the cached user
        // unchanged.
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.error("userId must not be null or empty");
            return false;
        }

        // The id is passed to tracking and, as the customer id, to the service even when it equals
        // the current id.
        MRGSMobTrackingDispatcher.dispatchUserId(userId);

        ((MRGServiceImpl) MRGService.getInstance()).setCustomerUserId(userId);

        // The same id only refreshes loginTime in the cached map and keeps registerTime. A
        // different id, or no current user (old id ""), replaces the cache with a fresh entry;
        // switching from "a" to "b", for example, resets both times to now.
        final String oldUserId = getCurrentUserIdOptional().orElse("");
        if (oldUserId.equals(userId)) {
            currentUserInfo.ifPresent(userInfo -> userInfo.addObject("loginTime", MRGS.timeUnix()));
        } else {
            // another user logged in
            currentUserInfo = Optional.of(createUserEntry(userId));
        }
        // The record is saved on both branches, so a refreshed login time also reaches the file.
        return saveUsersInfo(currentUserInfo);
    }

    @Override
    public void markUserAsCheater(int want, int have, String message) {
        // The payload is the GET action userCheater plus POST params with want, have and, only
        // when a message is given, comment; no user id is added here.
        MRGSMap dic = new MRGSMap();
        MRGSMap params = new MRGSMap();
        params.addObject("want", want);
        params.addObject("have", have);
        if (message != null) {
            params.addObject("comment", message);
        }
        dic.put("GET", new MRGSMap("action", "userCheater"));
        dic.put("POST", new MRGSMap("params", params));
        MRGSTransferManager.addToSendingBuffer(dic);
    }

}
