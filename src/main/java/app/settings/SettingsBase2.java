package app.settings;

/**
 * Base of the PwSettings singleton: the state its subclasses share.
 */
public abstract class SettingsBase2 {

    /**
     * True while the live server is in use; false when a test server is chosen.
     */
    protected static boolean liveSite = true;

}
