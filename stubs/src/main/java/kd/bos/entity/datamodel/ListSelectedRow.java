/*
 * Stand-in for the host platform class kd.bos.entity.datamodel.ListSelectedRow: a plain replacement
 * with only the members that this project calls (reached through ListSelectedRowCollection.get).
 * One selected row of a list.
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
