/*
 * Holds a country and region pair as an immutable value whose equality ignores letter case, so
 * values match however the codes were written. Either part may be null, and a null part equals
 * only another null part.
 */
package games.my.mrgs.gdpr.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Country {

    private final String country;
    private final String region;

    public Country(String country, String region) {
        this.country = country;
        this.region = region;
    }

    @Nullable
    public String getCountry() {
        return country;
    }

    @Nullable
    public String getRegion() {
        return region;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Country country1 = (Country) o;
        // This case-insensitive comparison must stay in step with hashCode, which lowercases both
        // parts; for example "DE"/"by" and "de"/"BY" are equal and produce the same hash.
        if (country != null ? !country.equalsIgnoreCase(country1.country) : country1.country != null) {
            return false;
        }
        return region != null ? region.equalsIgnoreCase(country1.region) : country1.region == null;
    }

    @Override
    public int hashCode() {
        int result;
        // Lowercasing with Locale.ROOT rather than the device locale gives the same hash on every
        // device, because locale-specific rules can lowercase some letters differently; a null
        // part contributes 0.
        result = (country != null ? country.toLowerCase(Locale.ROOT).hashCode() : 0);
        result = 31 * result + (region != null ? region.toLowerCase(Locale.ROOT).hashCode() : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "Country{" +
                "country='" + country + '\'' +
                ", region='" + region + '\'' +
                '}';
    }
}
