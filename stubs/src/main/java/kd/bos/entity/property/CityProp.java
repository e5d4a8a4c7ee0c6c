/*
 * Stand-in for the host platform class kd.bos.entity.property.CityProp: a reference to a city row.
 */
package kd.bos.entity.property;

public class CityProp extends BasedataProp {

    public CityProp(String name) {
        super(name);
    }
}
