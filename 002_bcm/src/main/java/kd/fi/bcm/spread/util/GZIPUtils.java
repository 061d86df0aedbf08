package kd.fi.bcm.spread.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of the sheet texts stored with reports and templates (their Base64 form carries
 * a "base64" prefix, see JsonSerializerUtil.uncompress for the way back).
 */
public class GZIPUtils {

    private GZIPUtils() {
    }

    /** The gzip bytes of the text (UTF-8); an empty array for null or empty text. */
    public static byte[] compress(String str) {
        // Null or empty text gives no bytes at all, not a gzip stream of empty text.
        if (str == null || str.isEmpty()) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is closed before the bytes are taken, so the gzip trailer is written; reading
        // out inside the try would give a cut-off stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
