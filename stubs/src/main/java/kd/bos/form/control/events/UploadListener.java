// Stand-in for the platform: listener of uploads.
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent e) {
    }
}
