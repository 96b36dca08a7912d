package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * User set with MRGSUsers.setUserId; times are Unix seconds.
 */
public interface MRGSUser {

    @NonNull
    String getUserId();

    int getLoginTime();

    int getRegistrationTime();

    @NonNull
    MRGSMap toMap();
}
