// Stand-in for the host platform's file service: files kept under a local folder, reached by a relative url.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    /** Stores a file under the url (a relative path such as "tempfile/12/a.xlsx") and returns the url. */
    public String upload(String url, InputStream in) {
        try {
            Path target = resolve(url);
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(resolve(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path resolve(String url) {
        Path path = root.resolve(url.startsWith("/") ? url.substring(1) : url).normalize();
        if (!path.startsWith(root)) {
            throw new IllegalArgumentException("url outside the file folder: " + url);
        }
        return path;
    }
}
