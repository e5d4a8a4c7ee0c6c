/*
 * Stand-in for the host platform class kd.bos.dataentity.entity.DataEntityBase: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {

    public abstract Object getPkValue();

    public abstract DynamicObjectType getDataEntityType();
}
