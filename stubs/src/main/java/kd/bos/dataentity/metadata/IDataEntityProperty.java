// Stand-in for the platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    int getOrdinal();

    /** The type (DynamicObjectType / EntryType) that owns the property. */
    Object getParent();

    Object getValue(Object dataEntity);
}
