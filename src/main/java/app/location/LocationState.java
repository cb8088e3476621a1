/*
 * Enum of six named location states, including the outcomes of a permission request.
 */
package app.location;

public enum LocationState {
    NO_GPS, NO_ACTIVITY, INCOMPATILBLE_CLIENT, REQUESTING_PERMS, PERMS_GRANTED, PERMS_DENIED
}
