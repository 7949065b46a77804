// Stand-in for the platform: gives the file services.
package kd.bos.fileservice;

import kd.bos.fileservice.impl.AttachmentFileService;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new AttachmentFileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
