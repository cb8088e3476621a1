package core.common.app.base.route;

import android.text.TextUtils;

/**
 * Checks on the names given to exported route files.
 */
public final class RouteExportUtil {

    private RouteExportUtil() {
    }

    /**
     * A route file name is a plain, non-empty file name: no directory part.
     */
    public static boolean isValidFilename(String filename) {
        return !TextUtils.isEmpty(filename) && (filename.indexOf('/') < 0) && (filename.indexOf('\\') < 0)
                && !".".equals(filename) && !"..".equals(filename);
    }
}
