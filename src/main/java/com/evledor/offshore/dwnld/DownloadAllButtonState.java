package com.evledor.offshore.dwnld;

import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

import java.util.Locale;

/**
 * Convenience class to encapsulate information about the state
 * of the 'Download All' button (see {@link #resIdFromState(int)} &
 * {@link #titleFromState(int)} etc.
 */
@Keep
public enum DownloadAllButtonState {

    /**
     * Each code equals its ordinal because valueOf(int) indexes values() by code. Keep the codes
     * running 0..n in declaration order with no gaps.
     */
    INVALID(0),       // invalid state (used when converting ints)
    UNAVAILABLE(1),   // downloads are unavailable to the user
    DOWNLOAD_ALL(2),  // download all is available in the current GUI state
    STOP_ALL(3),      // stop all is available in the current GUI state
    WAITING(4),       // waiting to connect (i.e. connection pending)
    SEND_EMAIL(5),
    COMPLETE(6)       // all downloads are currently complete
    ;

    public static final String TAG = DownloadAllButtonState.class.getSimpleName();

    /** Identifies invalid resource id references. */
    public static final int INVALID_RES_ID = -1;

    /** Identifies invalid colour id references. */
    public static final int INVALID_COLOUR_ID = -2;

    public final int code;

    DownloadAllButtonState(int val) {
        code = val;
    }

    /**
     * Retrieve the integer code mapping to one of our
     * enumeration types.
     * @return The integer code of this state's enumeration item
     */
    public int getValue() {
        return code;
    }

    /**
     * Whether the button is enabled in the current state.
     * @return True if this {@code DownloadAllButtonState} is enabled
     */
    public boolean isEnabled() {
        // Goes through the code rather than switching on this. The result is the same because code
        // equals the ordinal.
        final DownloadAllButtonState state = DownloadAllButtonState.valueOf(code);

        boolean isEnabled;
        // UNAVAILABLE, COMPLETE and INVALID fall to default and are disabled.
        switch (state) {
            case DOWNLOAD_ALL:
            case STOP_ALL:
            case SEND_EMAIL:
            case WAITING:
                isEnabled = true;
                break;
            default:
                isEnabled = false;
        } // switch

        return isEnabled;

    } // isEnabled


    /**
     * Return an indication of whether other download controls
     * should be enabled or disabled, i.e. download & pause buttons.
     *
     * @return Returns true if the other download controls should be locked.
     */
    public boolean listItemsLocked() {
        final DownloadAllButtonState buttonState = DownloadAllButtonState.valueOf(code);

        boolean listItemsLocked;
        // Per-item controls are locked only while a stop-all is possible or a connection is
        // pending.
        switch (buttonState) {
            case STOP_ALL:
            case WAITING: {
                listItemsLocked = true;
                break;
            }
            default: { // unlock all downloads-related GUI items.
                listItemsLocked = false;
                break;
            } // default label
        } // switch

        return listItemsLocked;
    } // listItemsLocked


    /**
     * Fetch an appropriate background colour, as an integer colour id, for the state parameter.
     * @param stateType One of the integer forms representing a specific state.
     * @return Colour resource id, or {@link #INVALID_COLOUR_ID} if the state has no colour.
     */
    public static int colourFromState(int stateType) {
        // An out-of-range int becomes INVALID and reaches the default branch, giving
        // INVALID_COLOUR_ID (-2).
        final DownloadAllButtonState buttonState = DownloadAllButtonState.valueOf(stateType);
        int colourId;

        switch (buttonState) {
            case DOWNLOAD_ALL:
            case SEND_EMAIL: {
                colourId = R.color.dwnldlist_dwnldallbtn_green;
                break;
            }
            case STOP_ALL: {
                colourId = R.color.dwnldlist_dwnldallbtn_black;
                break;
            }
            case WAITING: {
                colourId = R.color.dwnldlist_dwnldallbtn_lightblack;
                break;
            }
            case UNAVAILABLE:
            case COMPLETE: {
                colourId = R.color.dwnldlist_dwnldallbtn_grey;
                break;
            }
            default: {
                colourId = INVALID_COLOUR_ID;
                break;
            }
        } // switch

        return colourId;
    } // colourFromState


    /**
     * Return a drawable resource id representing the one given.
     *
     * @param stateType One of the integer forms defining the state.
     * @return A drawable id representing the parameter, or -1 if the state has no drawable.
     */
    public static int resIdFromState(int stateType) {
        final DownloadAllButtonState buttonState = DownloadAllButtonState.valueOf(stateType);
        int resId;

        // COMPLETE reuses the download icon. UNAVAILABLE and INVALID get INVALID_RES_ID (-1).
        switch (buttonState) {
            case DOWNLOAD_ALL:
            case COMPLETE: {
                resId = R.drawable.btn_download;
                break;
            }
            case STOP_ALL:
            case WAITING: {
                resId = R.drawable.btn_download_stop;
                break;
            }
            case SEND_EMAIL: {
                resId = R.drawable.btn_download_email;
                break;
            }
            default: {
                resId = INVALID_RES_ID;
                break;
            }
        } // switch

        return resId;
    } // resIdFromState


    /**
     * Return a string matching the state, describing it to the user.
     *
     * @param stateType One of the integer forms defining the state.
     * @return A title describing the state given, or null if the state is invalid.
     */
    public static String titleFromState(int stateType) {
        final DownloadAllButtonState buttonState = DownloadAllButtonState.valueOf(stateType);
        String title;

        // COMPLETE shows the same title as DOWNLOAD_ALL. Only INVALID, including out-of-range
        // ints, yields null.
        switch (buttonState) {
            case DOWNLOAD_ALL:
            case COMPLETE: {
                title = "Download All";
                break;
            }
            case SEND_EMAIL: {
                title = "Send Email";
                break;
            }
            case STOP_ALL: {
                title = "Stop All";
                break;
            }
            case WAITING: {
                title = "Waiting...";
                break;
            }
            case UNAVAILABLE: {
                title = "Downloads unavailable";
                break;
            }
            default: {
                title = null;
                break;
            }
        } // switch

        return title;
    } // titleFromState


    /**
     * Convert an integer code to an enumeration type; assumes {0..n} for ordinal values
     *
     * @param value The integer value of the enumeration type
     * @return The enumeration type of the parameter value; possibly {@link DownloadAllButtonState#INVALID}.
     */
    public static DownloadAllButtonState valueOf(int value) {
        final DownloadAllButtonState[] values = DownloadAllButtonState.values();

        DownloadAllButtonState state;
        // For example, 3 gives STOP_ALL, while 7 or -1 give INVALID instead of throwing.
        if (value < 0 || value >= values.length) {
            state = INVALID;
        } else { // fine -- use as index...
            state = values[value];
        }

        return state;
    }

    /**
     * Return the resource ID that matches this state.
     * @return Resource ID based on the current download state.
     */
    public int getResId() {
        return DownloadAllButtonState.resIdFromState(code);
    }

    /**
     * Return a string based on our current state.
     * @return String description matching the state of the current 'Download All' button.
     */
    public String getTitle() {
        return DownloadAllButtonState.titleFromState(code);
    }

    /**
     * Only INVALID produces INVALID_COLOUR_ID (-2). Callers must check for it before using the
     * value as a colour resource.
     */
    public int getbackgroundColour() {
        int bgColourId = colourFromState(code);
        if (INVALID_COLOUR_ID == bgColourId) {
            CLogger.logAtPriority(TAG, Log.WARN, "getbackgroundColour -- returning INVALID_COLOUR_ID");
        }
        return bgColourId;
    } // getbackgroundColour

    @Override
    public String toString() {
        String superAsString = super.toString();
        final int stateVal = code;
        final boolean isEnabled = isEnabled();
        // Locale.US keeps the digits ASCII. For example, STOP_ALL prints "DownloadAllButtonState:
        // 'STOP_ALL' {code: 3 ; enabled: true}".
        return String.format(Locale.US, "DownloadAllButtonState: '%s' " +
                        "{code: %d ; enabled: %b}",
                superAsString, code, isEnabled);
    } // toString

} // enum DownloadAllButtonState
