/*
 * Base for bill form plugins that wraps the data model and view in typed getters, setters and
 * control toggles, so subclasses read and write fields without casting. Data goes through
 * getModel, and visibility and editability go through getView. toBoolean and toStringValue
 * normalize raw model values, and isNewCreate also queries the database. The only instance state
 * is triggerChangeEvent: the fire-flag setValue overloads set it before writing and leave it set,
 * so after a write with false it stays false until a later call changes it.
 */
package kd.occ.ocbase.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道订货单据插件基类：字段取值、赋值和控件状态的常用方法。
 */
public abstract class OcbaseBasePlugin extends AbstractBillPlugIn {

    /**
     * 为 false 时子类的 propertyChanged 立即返回；带 fire 参数的 setValue 设置它，且不会自动还原。
     */
    protected boolean triggerChangeEvent = true;

    /**
     * 给每个基础资料字段注册 F7 选择前监听。
     *
     * @param listener 监听
     * @param keys     字段标识（非基础资料字段忽略）
     */
    public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
        // A null key array is ignored, and null keys are passed over one by one.
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            Control control = this.getControl(key);
            // Keys whose control is not a base data edit, including a null control, are skipped
            // without notice.
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    /**
     * 表单的单据类型字段标识：退货申请单显示并录入的单据类型字段 "billtype1"，"billtype" 由它写入。
     */
    public String getBillTypeFieldId() {
        // Subclasses override this; OcbaseBillPlugin returns "billtypeid".
        return "billtype1";
    }

    /**
     * 表头布尔值（空为 false）。
     */
    public boolean getBooleanValue(String key) {
        // Goes through toBoolean, so Boolean true, nonzero numbers, "1" and "true" all read as
        // true.
        return toBoolean(this.getModel().getValue(key));
    }

    /**
     * 分录行的布尔值（空为 false）。
     */
    public boolean getBooleanValue(String key, int rowIndex) {
        return toBoolean(this.getModel().getValue(key, rowIndex));
    }

    /**
     * 分录行的基础资料值。
     *
     * @param entryKey 分录标识
     * @param key      字段标识
     * @param rowIndex 行号
     * @return 基础资料，空时 null
     */
    public DynamicObject getEntryF7Value(String entryKey, String key, int rowIndex) {
        // When the row lookup gives null the result is null, and a value that is not base data
        // also gives null.
        DynamicObject row = this.getModel().getEntryRowEntity(entryKey, rowIndex);
        Object value = row == null ? null : row.get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * 表头基础资料的主键，空时 null。
     */
    public Object getF7PKValue(String key) {
        // Built on getF7Value, so an empty field gives null instead of failing on getPkValue.
        DynamicObject value = this.getF7Value(key);
        return value == null ? null : value.getPkValue();
    }

    /**
     * 表头基础资料值，空时 null。
     */
    public DynamicObject getF7Value(String key) {
        Object value = this.getModel().getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * 分录行的基础资料值，空时 null。
     */
    public DynamicObject getF7Value(String key, int rowIndex) {
        Object value = this.getModel().getValue(key, rowIndex);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * 操作是否有结果且成功。
     */
    public boolean getOperationResult(AfterDoOperationEventArgs e) {
        // A null event, or one without a result, counts as a failure.
        OperationResult result = e == null ? null : e.getOperationResult();
        return result != null && result.isSuccess();
    }

    /**
     * 值改变事件第一个改变项的行号（无改变项时 -1）。
     */
    public int getRowIndex(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is reported, so a change spanning several rows needs its own loop
        // over getChangeSet.
        return changeSet == null || changeSet.length == 0 ? -1 : changeSet[0].getRowIndex();
    }

    /**
     * 表头文本值：空为 ""，基础资料为其主键。
     */
    public String getStringValue(String key) {
        // A base data value becomes String.valueOf its primary key; for example, key 1024 gives
        // "1024".
        return toStringValue(this.getModel().getValue(key));
    }

    /**
     * 分录行的文本值：空为 ""，基础资料为其主键。
     */
    public String getStringValue(String key, int rowIndex) {
        return toStringValue(this.getModel().getValue(key, rowIndex));
    }

    /**
     * 表头字段值。
     */
    public Object getValue(String key) {
        return this.getModel().getValue(key);
    }

    /**
     * 分录行字段值。
     */
    public Object getValue(String key, int rowIndex) {
        return this.getModel().getValue(key, rowIndex);
    }

    /**
     * 是否由引入服务填写单据：数据模型的上下文变量或表单参数 "isFromImport" 为 true。
     */
    public boolean isFromImport() {
        // Either source is enough, and the model's context variable is checked first.
        return toBoolean(this.getModel().getContextVariable("isFromImport"))
            || toBoolean(this.getView().getFormShowParameter().getCustomParam("isFromImport"));
    }

    /**
     * 当前单据是否未保存：没有主键，或库中还没有该主键的单据。
     */
    public boolean isNewCreate() {
        Object pk = this.getModel().getDataEntity().getPkValue();
        // These cases count as new without a query; for example, a Long key 0 prints "0".
        if (pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty()) {
            return true;
        }
        String entity = this.getModel().getDataEntityType().getName();
        // Otherwise this model's entity is queried for the key, so a bill with an assigned id that
        // was never saved still counts as new. Each call runs one query.
        return !QueryServiceHelper.exists(entity, new QFilter("id", "=", pk).toArray());
    }

    /**
     * 隐藏控件。
     */
    public void setDisVisible(String... keys) {
        this.getView().setVisible(Boolean.FALSE, keys);
    }

    /**
     * 显示控件。
     */
    public void setVisible(String... keys) {
        this.getView().setVisible(Boolean.TRUE, keys);
    }

    /**
     * 分录行的字段可编辑。
     */
    public void setEnable(int rowIndex, String... keys) {
        this.getView().setEnable(Boolean.TRUE, rowIndex, keys);
    }

    /**
     * 分录行的字段不可编辑。
     */
    public void setUnEnable(int rowIndex, String... keys) {
        this.getView().setEnable(Boolean.FALSE, rowIndex, keys);
    }

    /**
     * 设置字段必录。
     */
    public void setMustInput(String key, boolean mustInput) {
        // A control that is not a FieldEdit is left unchanged.
        Control control = this.getControl(key);
        if (control instanceof FieldEdit) {
            ((FieldEdit) control).setMustInput(mustInput);
        }
    }

    /**
     * 赋值（分录字段为当前行），不改变 triggerChangeEvent。
     */
    public void setValue(String key, Object value) {
        this.getModel().setValue(key, value);
    }

    /**
     * 给分录行赋值，不改变 triggerChangeEvent。
     */
    public void setValue(String key, Object value, int rowIndex) {
        this.getModel().setValue(key, value, rowIndex);
    }

    /**
     * 先令 triggerChangeEvent = fireChangeEvent 再赋值；标志不还原。
     */
    public void setValue(String key, Object value, boolean fireChangeEvent) {
        // The flag is set before the write, so change handling reached from this write already
        // sees the new flag.
        this.triggerChangeEvent = fireChangeEvent;
        this.getModel().setValue(key, value);
    }

    /**
     * 先令 triggerChangeEvent = fireChangeEvent 再给分录行赋值；标志不还原。
     */
    public void setValue(String key, Object value, int rowIndex, boolean fireChangeEvent) {
        // Same order as the header overload: flag first, then the row write.
        this.triggerChangeEvent = fireChangeEvent;
        this.getModel().setValue(key, value, rowIndex);
    }

    /**
     * Boolean unboxes. Any Number is true when its intValue is nonzero, so 0.5 reads false. Text
     * is true only for "1" or "true", ignoring case and surrounding spaces.
     */
    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /**
     * null becomes "", base data becomes the text of its primary key, and anything else uses
     * toString.
     */
    private static String toStringValue(Object value) {
        if (value == null) {
            return "";
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }
}
