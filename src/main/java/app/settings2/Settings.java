/*
 * Immutable, optional options object for a Google Play services Api, with value equality over all
 * nine fields. The constructor is package-private, so only code in this package creates instances
 * other than DEFAULT. equals and hashCode cover the same fields, so equal options always hash
 * alike.
 */
package app.settings2;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class Settings implements Api.ApiOptions.Optional {
    /**
     * The arguments follow constructor order: useCache, secure, host, retry, path, label, verbose,
     * startTime and endTime. Every flag is false and every reference is null.
     */
    public static final Settings DEFAULT = new Settings(false, false, null, false, null, null, false, null, null);

    private final String host;
    private final String path;
    private final String label;
    private final boolean secure;
    private final boolean useCache;
    /**
     * Boxed, so startTime and endTime may be null. Objects.equal and Objects.hashCode accept null,
     * so null and null compare equal.
     */
    private final Long startTime;
    private final Long endTime;
    private final boolean retry;
    private final boolean verbose;

    // every instance carries the values it was given
    Settings(final boolean useCache, final boolean secure, final String host, final boolean retry, final String path, final String label, final boolean verbose, final Long startTime, final Long endTime) {
        this.useCache = useCache;
        this.secure = secure;
        this.host = host;
        this.retry = retry;
        this.verbose = verbose;
        this.path = path;
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        if (!(other instanceof Settings)) return false;

        final Settings settings = (Settings) other;
        // Primitive fields are compared with ==, and reference fields go through Objects.equal. Keep this
        // field list in step with hashCode.
        return this.useCache == settings.useCache && this.secure == settings.secure && Objects.equal(this.host, settings.host) && this.retry == settings.retry && this.verbose == settings.verbose && Objects.equal(this.path, settings.path) && Objects.equal(this.label, settings.label) && Objects.equal(this.startTime, settings.startTime) && Objects.equal(this.endTime, settings.endTime);
    }

    @Override
    public int hashCode() {
        // Must list exactly the fields equals compares, or equal options could hash differently.
        return Objects.hashCode(this.useCache, this.secure, this.host, this.retry, this.verbose, this.path, this.label, this.startTime, this.endTime);
    }
}
