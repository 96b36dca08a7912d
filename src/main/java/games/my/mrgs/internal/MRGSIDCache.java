package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.util.UUID;

/**
 * Keeps the install's GDPR hash, the id that links the GDPR statistics and agreements to the
 * requests of this install. It is kept in the user defaults, so it stays the same across starts.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSIDCache {

    private static final String KEY_GDPR_HASH = "MRGSGDPRHash";

    @Nullable
    private static volatile String gdprHash;

    private MRGSIDCache() {
    }

    /**
     * Empty until generateGDRPHash has made the hash.
     */
    @NonNull
    public static Optional<String> getGDPRHash() {
        String hash = gdprHash;
        if (hash == null) {
            hash = MRGS.getUserDefaults(KEY_GDPR_HASH, (String) null);
            if (MRGSStringUtils.isNotEmpty(hash)) {
                gdprHash = hash;
            }
        }
        return Optional.ofNullable(MRGSStringUtils.isNotEmpty(hash) ? hash : null);
    }

    /**
     * The install's hash: made and stored on the first call, the same one afterwards.
     */
    @NonNull
    public static synchronized String generateGDRPHash() {
        Optional<String> stored = getGDPRHash();
        if (stored.isPresent()) {
            return stored.get();
        }
        String hash = MRGS.md5(UUID.randomUUID().toString());
        MRGS.setUserDefaults(KEY_GDPR_HASH, hash);
        gdprHash = hash;
        return hash;
    }
}
