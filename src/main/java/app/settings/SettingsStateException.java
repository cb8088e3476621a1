package app.settings;

import com.evledor.mobile.android.util.BaseRuntimeException;

/**
 * Thrown by the PwSettings getters when a value is read before the settings are initialised.
 */
public class SettingsStateException extends BaseRuntimeException {

    public SettingsStateException(final String message) {
        super(message);
    }

}
