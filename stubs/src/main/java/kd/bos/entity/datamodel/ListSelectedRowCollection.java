/*
 * Stand-in for the host platform class kd.bos.entity.datamodel.ListSelectedRowCollection: a plain replacement
 * with only the members that this project calls. The selected rows of a list, in selection order.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;
}
