package kd.sdk.occ.ocbsoc.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 移动端退货申请（ocbsoc_returnmobedit）的扩展点：新建页面后、载入单据到页面后、提交（或预提交）前。
 */
public interface IReturnOrderMoblie {

    /** 新建的页面已填好默认值。 */
    void afterCreateNewData(IDataModel model);

    /** 已保存的退货申请单 returnOrder 已载入页面。 */
    void afterLoadEditData(IDataModel model, DynamicObject returnOrder);

    /** 由页面生成的退货申请单 returnOrder 即将提交（或预提交）。 */
    void beforeSubmit(IDataModel model, DynamicObject returnOrder);
}
