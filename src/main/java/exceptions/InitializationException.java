package exceptions;

/**
 * Unchecked; an object could not be set up (SettingsManager's init lock was missing).
 */
public class InitializationException extends RuntimeException {

    public InitializationException(final String message) {
        super(message);
    }
}
