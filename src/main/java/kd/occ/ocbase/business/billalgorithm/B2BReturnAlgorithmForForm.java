/*
 * Reuses the return-order form calculation for the B2B return page and adds two entry points: one
 * recalculates every row, the other recalculates one row after its tax-inclusive price changes.
 */
package kd.occ.ocbase.business.billalgorithm;

import kd.bos.form.IFormView;
import kd.occ.ocbsoc.business.algorithm.ReturnOrderAlgorithmForForm;

/**
 * 移动端（B2B）退货申请页面的数量与金额计算：与退货申请单表单相同的规则（ReturnOrderAlgorithmForForm），页面的字段与单据同名。
 */
public class B2BReturnAlgorithmForForm extends ReturnOrderAlgorithmForForm {

    public B2BReturnAlgorithmForForm(IFormView view) {
        super(view);
    }

    /** 所有行按数量重算金额，再算合计。 */
    public void calByQty() {
        calByPriceAndTax();
    }

    /** 行 row 按含税单价重算金额，再算合计。 */
    public void calByPriceAndTax(int row) {
        calByChange("taxprice", row);
    }
}
