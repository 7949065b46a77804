// Stand-in for the platform: temporary file cache; bytes kept in memory by url, "file:" urls read from disk.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.impl.AttachmentFileService;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final AtomicLong next = new AtomicLong();

    TempFileCache() {
    }

    /** Internal: keeps the bytes under a new url "tempfile/<n>/<name>" and returns that url. */
    public String put(String name, byte[] data) {
        String url = "tempfile/" + next.incrementAndGet() + "/" + name;
        files.put(url, data.clone());
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        File f = AttachmentFileService.toFile(url);
        try {
            return new FileInputStream(f);
        } catch (FileNotFoundException e) {
            throw new KDBizException("no temporary file " + url);
        }
    }
}
