// Stand-in for the host platform's temporary file store: the stream is saved under the system's
// temporary directory and its file URL given back; the file stays after the run, for the user to open.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDBizException;

public class TempFileCache {

    /**
     * The timeout is ignored in this stub; the host platform's store drops the file after that
     * time.
     */
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        try {
            Path dir = Files.createTempDirectory("bcm-tempfile");
            Path file = dir.resolve(fileName.replaceAll("[\\\\/:*?\"<>|]", "_"));
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
