/*
 * Extends the base bill plugin for sale order forms with tab listeners, a channel owner filter,
 * typed date and key getters, parameter text and a page reload. It switches the bill type field to
 * "billtypeid" and adds whole-field enable toggles alongside the inherited row-level ones. The
 * only state is still the inherited triggerChangeEvent flag.
 */
package kd.occ.ocbase.formplugin.base;

import java.util.Date;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.occ.ocbase.common.helper.CUserHelper;

/**
 * 渠道订货单据（销售订单）插件基类。
 */
public abstract class OcbaseBillPlugin extends OcbaseBasePlugin {

    /**
     * 给每个页签控件注册页签选择监听。
     */
    public void addTabSelectListener(TabSelectListener listener, String... tabKeys) {
        // A null key array is ignored.
        if (tabKeys == null) {
            return;
        }
        for (String key : tabKeys) {
            if (key == null) {
                continue;
            }
            Control control = this.getControl(key);
            // Null keys and controls that are not tabs are skipped.
            if (control instanceof Tab) {
                ((Tab) control).addTabSelectListener(listener);
            }
        }
    }

    /**
     * 销售订单的单据类型字段标识。
     */
    @Override
    public String getBillTypeFieldId() {
        return "billtypeid";
    }

    /**
     * 渠道归属的公共过滤：当前用户已授权的渠道（作用于渠道 id）。
     */
    public QFilter getCommonOwnerFitler() {
        // The channel id list is fetched from CUserHelper on every call. The condition targets the
        // id field, so it suits queries on channel entities.
        return new QFilter("id", "in", CUserHelper.getAuthorizedChannelIdList());
    }

    /**
     * 表头日期值。
     */
    public Date getDateFieldValue(String key) {
        Object value = this.getModel().getValue(key);
        // A value that is not a Date, including null, gives null.
        return value instanceof Date ? (Date) value : null;
    }

    /**
     * 分录行基础资料的主键，空时 null。
     */
    public Object getEntryF7PKValue(String entryKey, String key, int rowIndex) {
        DynamicObject value = this.getEntryF7Value(entryKey, key, rowIndex);
        return value == null ? null : value.getPkValue();
    }

    /**
     * 分录行基础资料的主键，空时 null。
     */
    public Object getF7PKValue(String key, int rowIndex) {
        DynamicObject value = this.getF7Value(key, rowIndex);
        return value == null ? null : value.getPkValue();
    }

    /**
     * 当前单据的主键。
     */
    public Object getId() {
        return this.getModel().getDataEntity().getPkValue();
    }

    /**
     * 数据模型的实体标识。
     */
    public String getModelName() {
        return this.getModel().getDataEntityType().getName();
    }

    /**
     * 表单自定义参数的文本（对象、数组参数为其 JSON 文本），没有时 null。
     */
    public String getParamValue(String key) {
        Object value = this.getView().getFormShowParameter().getCustomParam(key);
        // Null and String parameters return unchanged.
        if (value == null || value instanceof String) {
            return (String) value;
        }
        // Numbers and booleans use toString (3 gives "3"); maps, lists and other objects are
        // serialized with fastjson, so a map {a=1} gives {"a":1}.
        return value instanceof Number || value instanceof Boolean ? value.toString() : JSON.toJSONString(value);
    }

    /**
     * 分录行数据。
     */
    public DynamicObject getRowInfo(String entryKey, int rowIndex) {
        return this.getModel().getEntryRowEntity(entryKey, rowIndex);
    }

    /**
     * 页面初始化期间的值改变；默认按 propertyChanged 处理。
     */
    public void initPropertyChanged(PropertyChangedArgs e) {
        // Override this to treat initialization changes differently; by default they run through
        // the same propertyChanged as user edits.
        this.propertyChanged(e);
    }

    /**
     * 重新加载页面：从库中重新读取单据，再执行加载和绑定事件。
     */
    public void reLoadPage() {
        ((FormView) this.getView()).reloadData();
    }

    /**
     * 字段可编辑。
     */
    public void setEnable(String... keys) {
        // Header-level counterpart of the inherited setEnable(int, String...). A call with no int
        // argument resolves to this overload.
        this.getView().setEnable(Boolean.TRUE, keys);
    }

    /**
     * 字段不可编辑。
     */
    public void setUnEnable(String... keys) {
        this.getView().setEnable(Boolean.FALSE, keys);
    }

    /**
     * 按主键给基础资料字段赋值。
     */
    public void setItemValueByID(String key, Long id) {
        // The id is handed to the model as given, and the model resolves the base data record.
        this.getModel().setItemValueByID(key, id);
    }
}
