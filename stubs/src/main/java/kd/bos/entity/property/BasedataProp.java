/*
 * Stand-in for the host platform class kd.bos.entity.property.BasedataProp: a reference to a row of
 * another entity, whose entity number is known once a referenced object has been met.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {

    private String baseEntityId;

    public BasedataProp(String name) {
        super(name, DynamicObject.class);
    }

    /** The entity number of the referenced rows, or null while unknown. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
