/*
 * Implements all three hooks of IReturnOrderMoblie with empty bodies, so a subclass can override
 * only the hooks it needs.
 */
package kd.sdk.occ.ocbsoc.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 移动端退货申请扩展点的默认实现：不改变页面与单据（标准产品的行为）。
 */
public class ReturnOrderMobile implements IReturnOrderMoblie {

    @Override
    public void afterCreateNewData(IDataModel model) {
    }

    @Override
    public void afterLoadEditData(IDataModel model, DynamicObject returnOrder) {
    }

    @Override
    public void beforeSubmit(IDataModel model, DynamicObject returnOrder) {
    }
}
