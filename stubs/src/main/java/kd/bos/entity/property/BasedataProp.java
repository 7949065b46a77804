// Stand-in for the platform: a basedata (reference) field; the value is the referenced DynamicObject.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends FieldProp {
    private String baseEntityId;
    private String dispProp = "name";

    /** Internal: set by the schema loader. */
    public void setup(String baseEntityId, String dispProp) {
        this.baseEntityId = baseEntityId;
        if (dispProp != null) {
            this.dispProp = dispProp;
        }
    }

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The display field of the referenced entity. */
    public IDataEntityProperty getDispProp() {
        return new TextProp().init(dispProp, dispProp, new DynamicObjectType(baseEntityId, "t_" + baseEntityId));
    }
}
