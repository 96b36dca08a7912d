package games.my.mrgs.internal;

import androidx.annotation.RestrictTo;

/**
 * Classes of the SDK's separately shipped dependency packages. Each one that is on the class path
 * must carry the SDK's version in its public static FRAMEWORK_VERSION (or null), which
 * MRGServiceImpl checks at the start. No such package is part of this build, so the list is
 * empty.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
final class DependencyNames {

    static final String[] CLASS_NAMES = {};

    private DependencyNames() {
    }
}
