/*
 * Holds the outcome of an extraction in static fields shared by every caller, with one eagerly
 * created instance whose constructor calls reset to load defaults. Callers write output, stream
 * type and error message through static setters and read them through static getters.
 */
package app.files;

import com.evledor.offshore.utils.StreamType;

import java.io.ByteArrayOutputStream;

public class ExtractionState {

    private static final String BZIP_FAILED_GENERAL = "BZip extraction failed.";
    private static final String TAG = "b";



    private static final ExtractionState instance = new ExtractionState();
    public static ByteArrayOutputStream output = null;
    public static StreamType streamType;
    public static String errorMessage;
    public static boolean active;


    ExtractionState() {
        reset();
    }

    public static ByteArrayOutputStream getOutput() {
        return output;
    }

    public static String getErrorMessage() {
        return errorMessage;
    }

    public static ExtractionState getInstance() {
        return instance;
    }

    public static StreamType getStreamType() {
        return streamType;
    }

    public static void setOutput(ByteArrayOutputStream output) {
        ExtractionState.output = output;
    }

    public static void setErrorMessage(String errorMessage) {
        ExtractionState.errorMessage = errorMessage;
    }

    public static void setStreamType(StreamType streamType) {
        ExtractionState.streamType = streamType;
    }

    /**
     * Though an instance method, it overwrites the static fields, so it clears state for all
     * callers; the error message stays the general BZip failure text until replaced.
     */
    public void reset() {
        output = null;
        streamType = StreamType.INVALID;
        errorMessage = BZIP_FAILED_GENERAL;
        active = true;
    }
}
