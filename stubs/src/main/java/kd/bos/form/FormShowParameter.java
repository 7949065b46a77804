// Stand-in for the platform: the parameter that opens a form (form id, custom params, open style, close callback).
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.stub.FormRuntime;

public class FormShowParameter {
    private static int pageSeq = 0;
    private String formId;
    private Map<String, Object> customParams = new LinkedHashMap<String, Object>();
    private final OpenStyle openStyle = new OpenStyle();
    private String pageId = "page" + (++pageSeq);
    private String parentFormId;
    private String parentPageId;
    private CloseCallBack closeCallBack;
    private boolean hasRight;
    private OperationStatus status;
    private String caption;

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams = params == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(params);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack callBack) {
        this.closeCallBack = callBack;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** Internal: printed after the form id (e.g. the bill pk). */
    protected String describeTarget() {
        return "";
    }

    @Override
    public String toString() {
        return "formId=" + formId + describeTarget() + (status == null ? "" : " status=" + status)
                + " showType=" + openStyle.getShowType()
                + (openStyle.getTargetKey() == null ? "" : " target=" + openStyle.getTargetKey())
                + (closeCallBack == null ? "" : " callback=" + closeCallBack.getActionId())
                + " params=" + FormRuntime.brief(customParams);
    }
}
