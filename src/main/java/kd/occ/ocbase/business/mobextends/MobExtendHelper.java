/*
 * Copies values between a mobile page's data and a bill's data. Only properties with the same name
 * that are extension fields on both sides are copied. The three public methods differ only in
 * which object is the source and which is the target; all of them delegate to copy.
 */
package kd.occ.ocbase.business.mobextends;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;

/**
 * 移动端页面与单据之间的扩展字段：扩展在页面（mobFormId）与单据（entity）上都加了的、标识相同的字段，在载入时由单据写到页面，
 * 在提交时由页面写回单据；标准字段由插件自己复制，这里不碰。
 */
public class MobExtendHelper {

    /** 单据 bill 的表头扩展字段写入页面模型的表头。 */
    public static void loadMobExtend(IDataModel model, String mobFormId, DynamicObject bill, String entity) {
        copy(bill, model.getDataEntity());
    }

    /** 单据行 ormRow 的扩展字段写入页面行 mobRow。 */
    public static void setOrmExtToMobExt(DynamicObject mobRow, DynamicObject ormRow, String mobFormId, String entity) {
        copy(ormRow, mobRow);
    }

    /** 页面（表头或行）mobData 的扩展字段写回单据（表头或行）ormData。 */
    public static void setMobExtToOrmExt(DynamicObject mobData, DynamicObject ormData, String mobFormId, String entity) {
        copy(mobData, ormData);
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        // With a null source or target nothing is copied.
        if (from == null || to == null) {
            return;
        }
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            String key = p.getName();
            // A name that is missing on the target gives a null property, which isExtension
            // rejects, so such fields are skipped.
            IDataEntityProperty target = to.getDataEntityType().getProperty(key);
            if (!isExtension(p) || !isExtension(target)) {
                continue;
            }
            // Values are copied as they are, without conversion.
            to.set(key, from.get(key));
        }
    }

    private static boolean isExtension(IDataEntityProperty p) {
        return p instanceof FieldProp && ((FieldProp) p).isExtension();
    }
}
