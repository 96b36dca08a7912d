/*
 * Wraps a user record stored in an MRGSMap as an immutable value whose three fields are read from
 * the keys "userId", "loginTime" and "registerTime". toMap writes the same three keys back, so a
 * map produced by toMap can be passed to from to rebuild an equal user.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUser;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSUserImpl implements MRGSUser {

    private final String userId;
    private final int loginTime;
    private final int registrationTime;


    @VisibleForTesting
    public MRGSUserImpl(@NonNull MRGSMap map) {
        userId = (String) map.get("userId");
        // Missing login and registration times fall back to 0; the stored value is cast to
        // Integer, so a value of another boxed type throws ClassCastException here.
        loginTime = (Integer) map.get("loginTime", 0);
        registrationTime = (Integer) map.get("registerTime", 0);
    }

    @NonNull
    public static MRGSUser from(@NonNull MRGSMap map){
        return new MRGSUserImpl(map);
    }

    @NonNull
    @Override
    public MRGSMap toMap() {
        // Builds a new map on each call, so changes to the returned map do not affect this user.
        MRGSMap dic = new MRGSMap();
        dic.addObject("userId", userId);
        dic.addObject("loginTime", loginTime);
        dic.addObject("registerTime", registrationTime);
        return dic;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSUser{" +
                "userId='" + userId + '\'' +
                ", loginTime=" + loginTime +
                ", registrationTime=" + registrationTime +
                '}';
    }

    @Override
    public int getLoginTime() {
        return loginTime;
    }

    @Override
    public int getRegistrationTime() {
        return registrationTime;
    }

    @NonNull
    @Override
    public String getUserId() {
        return userId;
    }
}
