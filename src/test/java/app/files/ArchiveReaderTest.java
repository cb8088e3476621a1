/*
 * Checks that the archive reader unpacks bzip2 and gzip data, both in memory and into a named
 * file, and that it returns null for a truncated or empty input. In-memory reads leave the
 * detected stream type and the unpacked bytes in ExtractionState. The test reads that state right
 * after each call, so each check depends on the call just before it.
 */
package app.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evledor.offshore.utils.StreamType;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

public class ArchiveReaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] PAYLOAD = "{\"R\":[\"route\",\"grib\"],\"text\":\"Gale warning area 3\"}".getBytes(StandardCharsets.UTF_8);

    /**
     * Compresses PAYLOAD with bzip2 when bzip is true and with gzip otherwise. Closing the stream
     * in try-with-resources writes the compressor's trailer before the bytes are taken.
     */
    private static byte[] pack(boolean bzip) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = bzip ? new BZip2CompressorOutputStream(bytes) : new GZIPOutputStream(bytes)) {
            out.write(PAYLOAD);
        }
        return bytes.toByteArray();
    }

    @Test
    public void extractsBzip2AndGzipPayloads() throws Exception {
        assertTrue(ArchiveReader.readArchive(pack(true)) != null);
        assertEquals(StreamType.BZIP, ExtractionState.getStreamType());
        assertArrayEquals(PAYLOAD, ExtractionState.getOutput().toByteArray());

        assertTrue(ArchiveReader.readArchive(pack(false)) != null);
        assertEquals(StreamType.GZIP, ExtractionState.getStreamType());
        assertArrayEquals(PAYLOAD, ExtractionState.getOutput().toByteArray());

        File dir = tmp.newFolder("email");
        // Unpacks from a stream into a file of the given name inside the folder. The test then
        // compares that file byte for byte with the payload.
        assertTrue(ArchiveReader.decompress(dir, "pwu", new ByteArrayInputStream(pack(true)), false));
        assertArrayEquals(PAYLOAD, Files.readAllBytes(new File(dir, "pwu").toPath()));
        assertTrue(ArchiveReader.decompress(dir, "grb", new ByteArrayInputStream(pack(false)), false));
        assertArrayEquals(PAYLOAD, Files.readAllBytes(new File(dir, "grb").toPath()));
    }

    @Test
    public void brokenArchiveLeavesNoOutput() throws Exception {
        // Keeping only the first half of a valid bzip2 stream makes it end early: a 100-byte
        // archive keeps bytes 0 to 49.
        byte[] cut = pack(true);
        byte[] half = new byte[cut.length / 2];
        System.arraycopy(cut, 0, half, 0, half.length);
        assertNull(ArchiveReader.readArchive(half));
        // After the failed read, ExtractionState holds no output.
        assertNull(ExtractionState.getOutput());
        assertNull(ArchiveReader.readArchive(new byte[0]));
    }
}
