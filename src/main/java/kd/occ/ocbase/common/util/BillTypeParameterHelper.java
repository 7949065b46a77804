/*
 * Reads the bill type parameter row for a form and bill type pair. Both public methods share the
 * column list and the filter built by filter(). They differ only in whether they call
 * QueryServiceHelper.queryOne or BusinessDataServiceHelper.loadSingle.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据类型参数：实体 ocbsoc_billtypeparam 中某表单（billformid）某单据类型（billtype）的参数行，
 * 字段 customerowner（客户归属）、tradetype（交易类型）、accountusemodel（账户使用规则）、businesstype（业务类型）。
 */
public class BillTypeParameterHelper {
    private static final String BILLTYPEPARAM = "ocbsoc_billtypeparam";
    private static final String SELECT = "id,billtype,customerowner,tradetype,accountusemodel,businesstype";

    /** 单据类型参数（查询行，businesstype 为其 id）；没有参数时为 null。 */
    public static DynamicObject getBillTypeParameter(String formId, long billTypeId) {
        return QueryServiceHelper.queryOne(BILLTYPEPARAM, SELECT, filter(formId, billTypeId));
    }

    /** 单据类型参数（完整对象，businesstype 为业务类型对象）；没有参数时为 null。 */
    public static DynamicObject getBillTypeParameterByConstants(String formId, long billTypeId) {
        return BusinessDataServiceHelper.loadSingle(BILLTYPEPARAM, SELECT, filter(formId, billTypeId));
    }

    private static QFilter[] filter(String formId, long billTypeId) {
        // Both conditions are joined with and, so a row must match the form id and the bill type
        // id at once.
        return new QFilter("billformid", "=", formId).and("billtype", "=", billTypeId).toArray();
    }
}
