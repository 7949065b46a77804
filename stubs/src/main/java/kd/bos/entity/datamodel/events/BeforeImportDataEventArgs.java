// Stand-in for the platform: arguments of beforeImportData (cancelable, with per-row messages).
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> sourceData;
    private boolean cancel;
    private boolean fireAfterImportData = true;
    private final List<String> cancelMessages = new ArrayList<String>();

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCancelMessages(int rowIndex, int entryRowIndex, List<String> messages) {
        for (String m : messages) {
            cancelMessages.add("row " + rowIndex + "/" + entryRowIndex + ": " + m);
        }
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fire) {
        this.fireAfterImportData = fire;
    }
}
