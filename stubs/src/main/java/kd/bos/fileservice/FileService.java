// Stand-in for the platform: file service.
package kd.bos.fileservice;

public interface FileService {
    void delete(String path);

    /** Stores the item's content and returns the path it was stored under. */
    String upload(FileItem item);
}
