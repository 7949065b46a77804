/*
 * Base for mobile form plugins with the same field getters and setters as the bill base, plus
 * status checks, a floating form opener and a per-bill edit lock. The lock is a static map from
 * entity#id to user id, shared by all instances of the class and guarded by synchronizing on the
 * map. createDataMutex records the holder and stores the key in the page cache; pageRelease reads
 * that key back and removes the entry. Both must therefore run on the same page for a lock to be
 * freed.
 */
package kd.occ.ocbase.formplugin.base;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 渠道订货移动端表单插件基类。
 */
public abstract class OcbaseFormMobBusinessPlugin extends AbstractMobFormPlugin {

    /**
     * 单据编辑锁：实体标识 + "#" + 单据主键 -> 持有锁的用户 id。
     */
    private static final Map<String, Long> DATA_MUTEX = new HashMap<String, Long>();

    /**
     * 为 false 时子类的 propertyChanged 立即返回；带 fire 参数的 setValue 设置它，且不会自动还原。
     */
    protected boolean triggerChangeEvent = true;

    /**
     * 给每个基础资料字段注册 F7 选择前监听。
     */
    public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
        // Null key arrays and null keys are ignored, and controls that are not base data edits are
        // skipped.
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            Control control = this.getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    /**
     * 给每个页签控件注册页签选择监听。
     */
    public void addTabSelectListener(TabSelectListener listener, String... tabKeys) {
        // Null keys and controls that are not tabs are skipped.
        if (tabKeys == null) {
            return;
        }
        for (String key : tabKeys) {
            if (key == null) {
                continue;
            }
            Control control = this.getControl(key);
            if (control instanceof Tab) {
                ((Tab) control).addTabSelectListener(listener);
            }
        }
    }

    /**
     * 为当前用户加单据编辑锁。锁空闲或已由当前用户持有时成功；由其他用户持有时，strict 为 true 提示并返回
     * false，为 false 只提示并返回 true（不取得锁）。
     *
     * @param entity 实体标识
     * @param billNo 单据编号（提示用）
     * @param billId 单据主键
     * @param strict 其他用户持有锁时是否拒绝
     * @return 可否编辑
     */
    public boolean createDataMutex(String entity, String billNo, String billId, boolean strict) {
        // For example, entity "order" and id "100" give the key "order#100".
        String lockKey = entity + "#" + billId;
        long userId = UserServiceHelper.getCurrentUserId();
        // The check and the put happen under one lock on the map, so two users of this map cannot
        // both find the entry free.
        synchronized (DATA_MUTEX) {
            Long holder = DATA_MUTEX.get(lockKey);
            // The same user re-entering refreshes the entry and this page's cache, so one user can
            // open the same bill on several pages. The first of those pages to close removes the
            // entry.
            if (holder == null || holder.longValue() == userId) {
                DATA_MUTEX.put(lockKey, userId);
                this.getPageCache().put("datamutex", lockKey); // 本页面取得的锁，页面关闭时释放
                return true;
            }
        }
        // The tip is shown outside the synchronized block and uses the bill number when given,
        // else the id. In non-strict mode this page holds no lock and has no cache key, so closing
        // it frees nothing.
        this.getView().showTipNotification(String.format(ResManager.loadKDString("单据%s正在被其他用户编辑。",
            "OcbaseFormMobBusinessPlugin_0", "occ-ocbase-formplugin", new Object[0]), billNo == null ? billId : billNo));
        return !strict;
    }

    /**
     * 页面关闭时释放本页面取得的编辑锁。
     */
    @Override
    public void pageRelease(EventObject e) {
        // super runs first. Only a page that took a lock has the cache key, and the entry under
        // that key is removed.
        super.pageRelease(e);
        String lockKey = this.getPageCache().get("datamutex");
        if (lockKey != null) {
            synchronized (DATA_MUTEX) {
                DATA_MUTEX.remove(lockKey);
            }
        }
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
     * 分录行的基础资料值，空时 null。
     */
    public DynamicObject getEntryF7Value(String entryKey, String key, int rowIndex) {
        DynamicObject row = this.getModel().getEntryRowEntity(entryKey, rowIndex);
        // When the row lookup gives null the result is null, and a value that is not base data
        // also gives null.
        Object value = row == null ? null : row.get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * 表头基础资料的主键，空时 null。
     */
    public Object getF7PKValue(String key) {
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
     * 表单自定义参数，没有时 null。
     */
    public Object getParameter(String key) {
        // Returns the raw object with no conversion to text, unlike getParamValue in the bill
        // base.
        return this.getView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * 值改变事件第一个改变项的行号（无改变项时 -1）。
     */
    public int getRowIndex(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change's row is reported.
        return changeSet == null || changeSet.length == 0 ? -1 : changeSet[0].getRowIndex();
    }

    /**
     * 分录行数据。
     */
    public DynamicObject getRowInfo(String entryKey, int rowIndex) {
        return this.getModel().getEntryRowEntity(entryKey, rowIndex);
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
     * 是否新增状态。
     */
    public boolean isAddNew() {
        // Each status check compares getView().getStatus() with one OperationStatus value; a
        // status other than these three makes all three false.
        return this.getView().getStatus() == OperationStatus.ADDNEW;
    }

    /**
     * 是否编辑状态。
     */
    public boolean isEdit() {
        return this.getView().getStatus() == OperationStatus.EDIT;
    }

    /**
     * 是否查看状态。
     */
    public boolean isView() {
        return this.getView().getStatus() == OperationStatus.VIEW;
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
        // The flag is set before the write so change handling reached from the write sees it.
        this.triggerChangeEvent = fireChangeEvent;
        this.getModel().setValue(key, value);
    }

    /**
     * 先令 triggerChangeEvent = fireChangeEvent 再给分录行赋值；标志不还原。
     */
    public void setValue(String key, Object value, int rowIndex, boolean fireChangeEvent) {
        // Same order for the row write: flag first, then setValue.
        this.triggerChangeEvent = fireChangeEvent;
        this.getModel().setValue(key, value, rowIndex);
    }

    /**
     * 以浮动方式打开移动表单并传入参数。
     */
    public void showMobileForm(String formId, Map<String, Object> params) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        // The form always opens in the Floating show type.
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        // A null map leaves the custom params as the new parameter object has them.
        if (params != null) {
            parameter.setCustomParams(params);
        }
        this.getView().showForm(parameter);
    }
}
