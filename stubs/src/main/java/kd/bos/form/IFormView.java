// Stand-in for the platform: the view of an open form, as the plug-ins see it.
package kd.bos.form;

import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    void close();

    <T extends Control> T getControl(String key);

    String getEntityId();

    String getPageId();

    <T extends FormShowParameter> T getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps, String customVaule);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showErrorNotification(String msg);

    void showForm(FormShowParameter parameter);

    void showMessage(String msg);

    void showSuccessNotification(String msg);

    void showTipNotification(String msg);

    void updateView(String key);

    void updateView(String key, int rowIndex);
}
