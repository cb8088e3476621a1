package app.files;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;

import java.nio.ByteBuffer;

/**
 * Utility methods to help with ByteBuffer
 *
 */
public class BufferUtils
{
    //--------------------------------------------------------------
    // constants
    //--------------------------------------------------------------

    private final static String TAG = "a";



    //--------------------------------------------------------------
    // public, protected and overridden methods
    //--------------------------------------------------------------

    /**
     * Copy input buffer into byte array
     * The input buffer is not changed.
     *
     * @param in buffer to copy from
     * @return the remaining bytes of the buffer
     */
    public static byte[] toByteArray(ByteBuffer in) {
        byte[] out = new byte[in.remaining()];
        // duplicate() has its own position and limit over the same bytes, so the copy covers
        // position to limit and leaves the caller's position unchanged.
        in.duplicate().get(out);
        return out;
    }

    /**
     * @param buf ByteBuffer to check, may be null
     * @return 0 if buf is null, else buf.remaining() is returned
     */
    public static int remaining(ByteBuffer buf)
    {
        // A null buffer counts as empty, so callers need no separate null check.
        return (buf != null) ? buf.remaining() : 0;
    }

    /**
     * Rewinds buf to its start, so it can be read again; a null buf is left alone.
     *
     * @param buf ByteBuffer to rewind, may be null
     */
    public static void rewind(ByteBuffer buf)
    {
        if (buf != null) buf.rewind();
    }

    /**
     * Convenience method for api where code may not know that a buf may be null
     *
     * @param buf ByteBuffer to check, may be null
     * @return true if buf is not null and buf.hasRemaining() is true
     */
    public static boolean hasRemaining(ByteBuffer buf)
    {
        // Both null and an empty buffer give false.
        return remaining(buf) != 0;
    }

    /**
     * Returns a ByteBuffer wrapping the data in the given String
     * Data is converted to UTF8 via StringUtils
     * @param msg input data
     * @return ByteBuffer or null on error
     */
    public static ByteBuffer toByteBuffer(String msg)
    {
        ByteBuffer result = null;
        
        // A null result from the conversion is logged below and gives a null return.
        msg = StringUtils.convertToUtf8(msg);
        if (msg != null)
        {
	        try
	        {
	        	byte [] data = msg.getBytes(StringUtils.Charsets.UTF8_CHARSET);
	            // wrap() uses the array without copying; position is 0 and limit is the encoded
	            // length.
	            result = ByteBuffer.wrap(data);
	        }
	        catch (Exception e)
	        {
	            // Encoding failures are logged and give null rather than an exception.
	            CLogger.errorWithThrowable(TAG, "toByteBuffer -- failed to make ByteBuffer", e);
	        }
        }
        else
        {
        	CLogger.error(TAG,"toByteBuffer -- failed to convert input to "+StringUtils.Charsets.UTF8_CHARSET);
        }
        return result;
    }
    
    public static String toString(ByteBuffer buf)
    {
    	// buf must not be null.
    	return new String(toByteArray(buf.asReadOnlyBuffer()));
    }

}
