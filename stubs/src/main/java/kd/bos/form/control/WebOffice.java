// Stand-in for the platform: the document editor control. The document lives at the client, so requests for its
// bookmarks and saves wait for the client's answer (answerBookmarks / answerSave, given by the console); the
// document's text is the stored file it was opened from (none for a template), the marks and tables written to
// it, and the user's edits.
package kd.bos.form.control;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.model.WebOfficeMark;

public class WebOffice extends Control {
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<WebOfficeDataListener>();
    private final List<UploadListener> uploadListeners = new ArrayList<UploadListener>();
    private final Map<String, String> marks = new LinkedHashMap<String, String>();
    private final Map<String, String[][]> tables = new LinkedHashMap<String, String[][]>();
    /** Ids of bookmark requests and {file name, id} of saves the client has not answered yet. */
    private final List<String> bookmarkRequests = new ArrayList<String>();
    private final List<String[]> saveRequests = new ArrayList<String[]>();
    private String url;
    private final StringBuilder text = new StringBuilder();
    private int saves;

    public void addDataListener(WebOfficeDataListener l) {
        dataListeners.add(l);
    }

    public void addUploadListener(UploadListener l) {
        uploadListeners.add(l);
    }

    /** Opens the document of the url: a stored file brings its text, a url without a stored file an empty one. */
    public void open(String url) {
        this.url = url;
        marks.clear();
        tables.clear();
        text.setLength(0);
        File f = AttachmentFileService.toFile(url);
        if (f.isFile()) {
            try {
                text.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + url, e);
            }
        }
        view.print("[weboffice] open " + url + (f.isFile() ? " (stored file)" : ""));
    }

    public void close() {
        view.print("[weboffice] close " + url);
        url = null;
        marks.clear();
        tables.clear();
        text.setLength(0);
    }

    /** Asks the client for the document's bookmarks; answered by answerBookmarks. */
    public void getAllBookmarks(String id) {
        bookmarkRequests.add(id);
        view.print("[weboffice] bookmarks requested id=" + id);
    }

    /** Internal: the client reports the document's bookmarks to the waiting requests. */
    public void answerBookmarks(List<String> names) {
        if (bookmarkRequests.isEmpty()) {
            view.print("[weboffice] no bookmark request");
            return;
        }
        List<String> ids = new ArrayList<String>(bookmarkRequests);
        bookmarkRequests.clear();
        for (String id : ids) {
            WebOfficeBookmarkEvent e = new WebOfficeBookmarkEvent(this, id, new ArrayList<String>(names));
            for (WebOfficeDataListener l : new ArrayList<WebOfficeDataListener>(dataListeners)) {
                l.onGetAllBookmarks(e);
            }
        }
    }

    public void modifyMarks(List<WebOfficeMark> list) {
        for (WebOfficeMark m : list) {
            marks.put(m.getName(), m.getValue());
            view.print("[weboffice] mark " + m.getName() + " = " + m.getValue());
        }
    }

    public void addTable(String bookmark, String[][] data) {
        tables.put(bookmark, data);
        view.print("[weboffice] table " + bookmark + ": " + data.length + " rows");
        for (String[] row : data) {
            view.print("  " + Arrays.toString(row));
        }
    }

    /** Asks the client to upload the document under the file name; answered by answerSave. */
    public void save(String fileName, String id) {
        saveRequests.add(new String[] {fileName, id});
        view.print("[weboffice] save requested " + fileName + " id=" + id);
    }

    /**
     * Internal: the client uploads the document of the oldest waiting save, with the user's edit (a line of text,
     * may be empty) added, into the temp file cache, and the control fires afterUpload (callback key = its key).
     */
    public void answerSave(String edit) {
        if (saveRequests.isEmpty()) {
            view.print("[weboffice] no save request");
            return;
        }
        String[] req = saveRequests.remove(0);
        if (edit != null && !edit.isEmpty()) {
            text.append(edit).append('\n');
        }
        Map<String, Object> file = new LinkedHashMap<String, Object>();
        file.put("id", req[1]);
        file.put("name", req[0]);
        file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().put(req[0], content()));
        file.put("uid", key + "-" + (++saves));
        view.print("[weboffice] uploaded " + file.get("url"));
        UploadEvent e = new UploadEvent(this, key, new Object[] {file});
        for (UploadListener l : new ArrayList<UploadListener>(uploadListeners)) {
            l.afterUpload(e);
        }
    }

    /** The document as text: its marks and tables, then the text it was opened with and the user's edits. */
    private byte[] content() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> m : marks.entrySet()) {
            sb.append(m.getKey()).append(": ").append(m.getValue()).append('\n');
        }
        for (Map.Entry<String, String[][]> t : tables.entrySet()) {
            sb.append(t.getKey()).append(":\n");
            for (String[] row : t.getValue()) {
                sb.append(String.join("\t", row)).append('\n');
            }
        }
        return sb.append(text).toString().getBytes(StandardCharsets.UTF_8);
    }

    public void saveAsLocal() {
        view.print("[weboffice] download " + url);
    }
}
