// Stand-in for the platform: the parameter that opens a bill form (primary key and bill status).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    @Override
    protected String describeTarget() {
        return (pkId == null ? "" : " pk=" + pkId) + (billStatus == null ? "" : " billStatus=" + billStatus);
    }
}
