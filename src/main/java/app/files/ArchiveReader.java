package app.files;

import com.evledor.offshore.utils.BufferMultiplier;
import com.evledor.offshore.utils.StreamType;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads the server's archives: bzip2 or gzip payloads, told apart by their first bytes. The byte
 * forms leave their result in {@link ExtractionState}; the stream forms write a file.
 */
public class ArchiveReader {
    private static final String TAG = "a";

    /** Size unit of the output buffers: sizes are counted in KB. */
    private static final int BUFFER_UNITS = 1024;

    public static int getBufferUnits() {
        return BUFFER_UNITS;
    }

    /**
     * "BZh" starts a bzip2 stream, 1f 8b a gzip stream, '<' an HTML page; null or empty data is
     * INVALID and anything else OTHER.
     */
    public static StreamType detectStreamType(byte[] data) {
        if (data == null || data.length == 0) return StreamType.INVALID;
        if (data.length >= 3 && data[0] == 'B' && data[1] == 'Z' && data[2] == 'h') return StreamType.BZIP;
        if (data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) return StreamType.GZIP;
        if (data[0] == '<') return StreamType.HTML;
        return StreamType.OTHER;
    }

    /**
     * Extracts a bzip2 or gzip payload into ExtractionState (output, stream type, error message).
     * Other data is handed on unchanged. Returns the state, or null when extraction failed.
     */
    public static ExtractionState readArchive(byte[] data) {
        ExtractionState state = ExtractionState.getInstance();
        state.reset();
        StreamType type = detectStreamType(data);
        ExtractionState.setStreamType(type);
        if (type == StreamType.INVALID) {
            ExtractionState.setErrorMessage("No data to extract.");
            return null;
        }
        try {
            ExtractionState.setOutput(expand(data, BufferMultiplier.WORST_CASE));
            ExtractionState.setErrorMessage(null);
            return state;
        } catch (IOException e) {
            ExtractionState.setOutput(null);
            ExtractionState.setErrorMessage(e.getMessage());
            return null;
        }
    }

    /** The extracted form of <code>bytes</code>, or null when they can't be extracted. */
    public static ByteArrayOutputStream toOutputStream(byte[] bytes) {
        return readArchive(bytes) == null ? null : ExtractionState.getOutput();
    }

    /**
     * Extracts <code>data</code> into a buffer sized at <code>multiplier</code> times its length.
     * Data that is neither bzip2 nor gzip is copied as it is.
     */
    public static ByteArrayOutputStream expand(byte[] data, BufferMultiplier multiplier) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(BUFFER_UNITS, data.length * multiplier.getValue()));
        StreamType type = detectStreamType(data);
        if (type != StreamType.BZIP && type != StreamType.GZIP) {
            out.write(data, 0, data.length);
            return out;
        }
        try (InputStream in = open(new ByteArrayInputStream(data), type)) {
            copy(in, out);
        }
        return out;
    }

    /**
     * Extracts a bzip2 or gzip stream into <code>dir/name</code>. An existing non-empty file is
     * kept unless <code>overwrite</code>. Returns true when the file is there.
     */
    public static boolean decompress(File dir, String name, InputStream source, boolean overwrite) {
        BufferedInputStream in = new BufferedInputStream(source);
        try {
            in.mark(4);
            byte[] head = new byte[3];
            int n = in.read(head);
            in.reset();
            byte[] magic = new byte[Math.max(0, n)];
            System.arraycopy(head, 0, magic, 0, magic.length);
            StreamType type = detectStreamType(magic);
            if (type != StreamType.BZIP && type != StreamType.GZIP) return false;
            return writeTo(dir, name, open(in, type), overwrite);
        } catch (IOException e) {
            return false;
        }
    }

    /** Like {@link #decompress(File, String, InputStream, boolean)} for a bzip2 stream. */
    public static boolean extractBzip2(File dir, String name, InputStream source, boolean overwrite) {
        try {
            return writeTo(dir, name, new BZip2CompressorInputStream(new BufferedInputStream(source)), overwrite);
        } catch (IOException e) {
            return false;
        }
    }

    private static InputStream open(InputStream in, StreamType type) throws IOException {
        return type == StreamType.BZIP ? new BZip2CompressorInputStream(in, true) : new GZIPInputStream(in);
    }

    private static boolean writeTo(File dir, String name, InputStream in, boolean overwrite) throws IOException {
        if (dir == null || name == null) return false;
        File target = new File(dir, name);
        if (!overwrite && target.isFile() && target.length() > 0) {
            in.close();
            return true;
        }
        dir.mkdirs();
        File part = new File(dir, name + ".part");
        try (InputStream input = in; OutputStream out = new FileOutputStream(part)) {
            copy(input, out);
        }
        return part.renameTo(target) || (target.delete() && part.renameTo(target));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8 * BUFFER_UNITS];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
