// Stand-in for the platform: attachment file service; files kept under <java.io.tmpdir>/kd-stub-files.
package kd.bos.fileservice.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;

public class AttachmentFileService implements FileService {
    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "kd-stub-files");

    public AttachmentFileService() {
    }

    public boolean exists(String path) {
        return toFile(path).isFile();
    }

    @Override
    public void delete(String path) {
        File f = toFile(path);
        if (f.isFile() && !f.delete()) {
            throw new KDBizException("cannot delete file " + path);
        }
    }

    @Override
    public String upload(FileItem item) {
        String path = item.getPath().startsWith("/") ? item.getPath() : "/" + item.getPath();
        File f = toFile(path);
        if (f.exists() && item.isCreateNewFileWhenExists()) {
            int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
            String stored = path;
            for (int n = 1; toFile(stored).exists(); n++) {
                stored = path.substring(0, dot) + "(" + n + ")" + path.substring(dot);
            }
            path = stored;
            f = toFile(path);
        }
        try (InputStream in = item.getInputStream()) {
            f.getParentFile().mkdirs();
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KDBizException("cannot store file " + path + ": " + e.getMessage());
        }
        return path;
    }

    /**
     * Internal: the disk file of a stored path ("/a/b.docx", also URL-encoded) or of a "file:" URL
     * as made by UrlService.getAttachmentFullUrl.
     */
    public static File toFile(String pathOrUrl) {
        if (pathOrUrl == null) {
            throw new KDBizException("empty file path");
        }
        if (pathOrUrl.startsWith("file:")) {
            return new File(URI.create(pathOrUrl));
        }
        String path = pathOrUrl;
        if (path.indexOf('%') >= 0) {
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        File f = new File(ROOT, path).getAbsoluteFile().toPath().normalize().toFile();
        if (!f.toPath().startsWith(ROOT.getAbsoluteFile().toPath().normalize())) {
            throw new KDBizException("file path outside the file store: " + pathOrUrl);
        }
        return f;
    }
}
