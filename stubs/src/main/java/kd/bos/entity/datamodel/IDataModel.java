/*
 * Stand-in for the host platform class kd.bos.entity.datamodel.IDataModel: a plain replacement
 * with only the members that this project calls. The data of a form: its entity type and the values
 * of its fields by name.
 */
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {

    MainEntityType getDataEntityType();

    void setValue(String name, Object value);

    Object getValue(String name);
}
