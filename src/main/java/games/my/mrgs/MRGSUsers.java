/*
 * Gives the game one process-wide users object, an MRGSUsersImpl created lazily on the first
 * getInstance call, through which it sets, reads and logs out the current user, reports cheating,
 * and sends JSON data and an email.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.utils.optional.Optional;

/**
 * The game's current user, stored per install and reported to the server.
 */
public abstract class MRGSUsers {

    /**
     * Volatile, so a thread that reads a non-null instance without the lock sees it fully
     * constructed.
     */
    private static volatile MRGSUsers instance;

    @NonNull
    public static MRGSUsers getInstance() {
        // The field is copied to a local so the usual path reads it only once.
        MRGSUsers users = instance;
        if (users == null) {
            synchronized (MRGSUsers.class) {
                // Read again under the lock, since another thread may have created the instance
                // after the first check; otherwise two could be made.
                users = instance;
                if (users == null) {
                    users = new MRGSUsersImpl();
                    instance = users;
                }
            }
        }
        return users;
    }

    /**
     * A new random identifier; nothing is stored.
     */
    public abstract String generateUserIdentifier();

    @Nullable
    public abstract MRGSUser getCurrentUser();

    @Nullable
    public abstract String getCurrentUserId();

    @NonNull
    public abstract Optional<String> getCurrentUserIdOptional();

    public abstract void logoutCurrentUser();

    public abstract void markUserAsCheater(int want, int have);

    public abstract void markUserAsCheater(int want, int have, @Nullable String message);

    public abstract void sendUserJsonData(String jsonData);

    public abstract void setEmail(String email);

    public abstract void setUserId(@Nullable String userId);
}
