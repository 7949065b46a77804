// Stand-in for the platform: the data model of an open form (the bill, its entries, current rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    int[] batchCreateNewEntryRow(String entryKey, int count);

    void beginInit();

    void endInit();

    int createNewEntryRow(String entryKey);

    int insertEntryRow(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rowIndexs);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void setItemValueByID(String key, Object pkId);

    void setItemValueByID(String key, Object pkId, int rowIndex);

    void setItemValueByNumber(String key, String number);

    void setItemValueByNumber(String key, String number, int rowIndex);

    void putContextVariable(String key, Object value);

    Object getContextVariable(String key);
}
