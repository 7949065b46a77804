// Stand-in for the platform: a file to upload (name, storage path, content).
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String fileName;
    private final String path;
    private final InputStream in;
    private boolean createNewFileWhenExists = true;

    public FileItem(String fileName, String path, InputStream in) {
        this.fileName = fileName;
        this.path = path;
        this.in = in;
    }

    public void setCreateNewFileWhenExists(boolean b) {
        this.createNewFileWhenExists = b;
    }

    // Internal getters, read by the file service.
    public String getPath() { return path; }
    public InputStream getInputStream() { return in; }
    public boolean isCreateNewFileWhenExists() { return createNewFileWhenExists; }
}
