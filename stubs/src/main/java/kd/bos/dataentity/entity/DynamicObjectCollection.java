/*
 * Stand-in for the host platform class kd.bos.dataentity.entity.DynamicObjectCollection: a list of
 * rows of one type (the rows of an entry, or the result of a query).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType dynamicObjectType;

    private final transient Object parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(""), null);
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    /** Adds and returns a new empty row of the collection's type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }
}
