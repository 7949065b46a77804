// Stand-in for the platform: the document editor control; the document's bookmarks are given by setBookmarks
// (there is no real document), marks and tables written to it are kept and printed, save answers with an upload.
package kd.bos.form.control;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.model.WebOfficeMark;

public class WebOffice extends Control {
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<WebOfficeDataListener>();
    private final List<UploadListener> uploadListeners = new ArrayList<UploadListener>();
    private final List<String> bookmarks = new ArrayList<String>();
    private final Map<String, String> marks = new LinkedHashMap<String, String>();
    private final Map<String, String[][]> tables = new LinkedHashMap<String, String[][]>();
    private String url;
    private int saves;

    public void addDataListener(WebOfficeDataListener l) {
        dataListeners.add(l);
    }

    public void addUploadListener(UploadListener l) {
        uploadListeners.add(l);
    }

    public void open(String url) {
        this.url = url;
        view.print("[weboffice] open " + url);
    }

    public void close() {
        view.print("[weboffice] close " + url);
        url = null;
        marks.clear();
        tables.clear();
    }

    /** Internal: the bookmarks of the open document. */
    public void setBookmarks(List<String> names) {
        bookmarks.clear();
        bookmarks.addAll(names);
    }

    public void getAllBookmarks(String id) {
        WebOfficeBookmarkEvent e = new WebOfficeBookmarkEvent(this, id, new ArrayList<String>(bookmarks));
        for (WebOfficeDataListener l : new ArrayList<WebOfficeDataListener>(dataListeners)) {
            l.onGetAllBookmarks(e);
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

    public Map<String, String> getMarks() {
        return marks;
    }

    public Map<String, String[][]> getTables() {
        return tables;
    }

    /** Saves the document: prints it and answers with afterUpload (callback key = this control's key). */
    public void save(String fileName, String callbackKey) {
        view.print("[weboffice] save " + fileName);
        Map<String, Object> file = new LinkedHashMap<String, Object>();
        file.put("id", callbackKey);
        file.put("name", fileName);
        file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().put(fileName, content()));
        file.put("uid", key + "-" + (++saves));
        UploadEvent e = new UploadEvent(this, key, new Object[] {file});
        for (UploadListener l : new ArrayList<UploadListener>(uploadListeners)) {
            l.afterUpload(e);
        }
    }

    /** The document as text: its template url, then its marks and tables. */
    private byte[] content() {
        StringBuilder sb = new StringBuilder(String.valueOf(url)).append('\n');
        for (Map.Entry<String, String> m : marks.entrySet()) {
            sb.append(m.getKey()).append(": ").append(m.getValue()).append('\n');
        }
        for (Map.Entry<String, String[][]> t : tables.entrySet()) {
            sb.append(t.getKey()).append(":\n");
            for (String[] row : t.getValue()) {
                sb.append(String.join("\t", row)).append('\n');
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public void saveAsLocal() {
        view.print("[weboffice] download " + url);
    }
}
