// Stand-in for the platform: one selected row of a list (bill pk, entry pk, bill status).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String billStatus;
    private String billNo;
    private int rowKey;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String billStatus, String billNo, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.billStatus = billStatus;
        this.billNo = billNo;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object v) {
        this.primaryKeyValue = v;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object v) {
        this.entryPrimaryKeyValue = v;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillNo() {
        return billNo;
    }

    public int getRowKey() {
        return rowKey;
    }

    @Override
    public String toString() {
        return "pk=" + primaryKeyValue + (entryPrimaryKeyValue == null ? "" : " entryPk=" + entryPrimaryKeyValue)
                + (billStatus == null ? "" : " billstatus=" + billStatus);
    }
}
