// Stand-in for the platform: urls of stored files; the full url is the "file:" URL of the stored file.
package kd.bos.url;

import kd.bos.fileservice.impl.AttachmentFileService;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        if (path != null && path.startsWith("file:")) {
            return path;
        }
        return AttachmentFileService.toFile(path).toURI().toString();
    }
}
