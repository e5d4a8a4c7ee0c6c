/*
 * Stand-in for the host platform class kd.bos.entity.BasedataEntityType: every entity type of the
 * stand-in metadata is one, with its name in the "name" field.
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }
}
