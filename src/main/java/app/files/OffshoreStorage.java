package app.files;

import com.evledor.offshore.OffshoreApp;

import java.io.File;

/**
 * The app's own storage: folders below its files directory.
 */
public class OffshoreStorage {

    /** The folder <code>path</code> below the files directory, made when missing. */
    public static File getDirectory(String path) {
        File dir = new File(OffshoreApp.getContext().getFilesDir(), path);
        dir.mkdirs();
        return dir;
    }
}
