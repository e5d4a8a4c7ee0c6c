/*
 * Stand-in for the host platform class kd.bos.entity.property.DateProp: a date field.
 */
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {

    public DateProp(String name) {
        super(name, Date.class);
    }
}
