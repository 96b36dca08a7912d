/*
 * IdClient for when no identifier is read. It never reports an id, and getInfo returns the same
 * NoneInfo each time without using the context or throwing.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class NoneIdClient implements IdClient {
    /**
     * Each client instance holds one info object, so repeated getInfo calls return the identical
     * reference.
     */
    private final IdClient.Info NONE = new NoneInfo();

    @Nullable
    @Override
    public String getId() {
        return null;
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return NONE;
    }

    @Override
    public boolean hasId() {
        return false;
    }
}
