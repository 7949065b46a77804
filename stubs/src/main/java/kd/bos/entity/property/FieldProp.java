// Stand-in for the platform: common base of the field properties (name, display name, ordinal, owner, default).
package kd.bos.entity.property;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class FieldProp implements IDataEntityProperty {
    protected String name;
    protected LocaleString displayName;
    protected int ordinal;
    protected DynamicObjectType parent;
    private String defaultSpec;
    private boolean noCopy;
    private boolean extension;

    /** Internal: names the property and adds it to its owning type (ordinal = position there). */
    public FieldProp init(String name, String displayName, DynamicObjectType parent) {
        this.name = name;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.parent = parent;
        parent.addProperty(this);
        this.ordinal = parent.getProperties().indexOf(this);
        return this;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public Object getParent() {
        return parent;
    }

    public Object getValue(Object dataEntity) {
        return dataEntity == null ? null : ((DynamicObject) dataEntity).get(name);
    }

    /** Internal: the value a new object holds. */
    public Object getDefaultValue() {
        return null;
    }

    /** Internal: the schema's default of a new bill ("today", "currentorg" or a value), or null. */
    public String getDefaultSpec() {
        return defaultSpec;
    }

    public void setDefaultSpec(String defaultSpec) {
        this.defaultSpec = defaultSpec;
    }

    /** Internal: whether a copied bill leaves the field empty (schema "copy": false). */
    public boolean isNoCopy() {
        return noCopy;
    }

    public void setNoCopy(boolean noCopy) {
        this.noCopy = noCopy;
    }

    /** Internal: whether an extension adds the field (schema "extension": true). */
    public boolean isExtension() {
        return extension;
    }

    public void setExtension(boolean extension) {
        this.extension = extension;
    }

    /** Internal: the value stored when v is set (kind conversion; null gives the default). */
    public Object convert(Object v) {
        return v;
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return new BigDecimal(String.valueOf(((DynamicObject) v).getPkValue()));
        }
        return new BigDecimal(v.toString().trim());
    }
}
