// Stand-in for the platform: the operation a view runs (source of beforeDoOperation and afterDoOperation).
package kd.bos.stub;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.AbstractOperate;

public class FormOperation extends AbstractOperate {
    public FormOperation(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
