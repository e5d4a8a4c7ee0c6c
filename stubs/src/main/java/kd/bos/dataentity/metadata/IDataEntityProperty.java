/*
 * Stand-in for the host platform interface kd.bos.dataentity.metadata.IDataEntityProperty: a plain
 * replacement with only the members that this project calls.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    LocaleString getDisplayName();

    /** The class of the values that the property holds. */
    Class<?> getPropertyType();
}
