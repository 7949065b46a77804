/*
 * Gives the form plugins that extend it shared entry-row helpers on their own data model. The
 * helpers read a row value, either raw or as a boolean, and find the row of a value-changed event.
 * They also write a row value, either firing value-changed events or keeping them silent.
 */
package kd.occ.ocbase.formplugin.base;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 渠道订货动态表单插件基类。
 */
public abstract class OcbaseFormPlugin extends AbstractFormPlugin {

    /**
     * 分录行的布尔值（空为 false）。
     */
    public boolean getBooleanValue(String key, int rowIndex) {
        return OcbaseBasePlugin.toBoolean(this.getModel().getValue(key, rowIndex));
    }

    /**
     * 值改变事件第一个改变项的行号（无改变项时 -1）。
     */
    public int getRowIndex(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // A null or empty change set gives -1, so callers must check for a negative row before
        // using it as an index.
        return changeSet == null || changeSet.length == 0 ? -1 : changeSet[0].getRowIndex();
    }

    /**
     * 分录行字段值。
     */
    public Object getValue(String key, int rowIndex) {
        return this.getModel().getValue(key, rowIndex);
    }

    /**
     * 给分录行赋值（触发值改变事件）。
     */
    public void setValue(String key, Object value, int rowIndex) {
        this.getModel().setValue(key, value, rowIndex);
    }

    /**
     * 给分录行赋值；fireChangeEvent 为 false 时本次赋值不触发值改变事件。
     */
    public void setValue(String key, Object value, int rowIndex, boolean fireChangeEvent) {
        IDataModel model = this.getModel();
        if (fireChangeEvent) {
            model.setValue(key, value, rowIndex);
            return;
        }
        // Init mode keeps this write from raising change events. The finally runs endInit even
        // when setValue throws, so a failed write cannot leave the model in init mode.
        model.beginInit();
        try {
            model.setValue(key, value, rowIndex);
        } finally {
            model.endInit();
        }
    }
}
