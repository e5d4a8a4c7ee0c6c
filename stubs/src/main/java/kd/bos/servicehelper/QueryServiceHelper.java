/*
 * Stand-in for the host platform class kd.bos.servicehelper.QueryServiceHelper: flat rows of the
 * selected fields, keyed by alias, read from the in-memory store.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new HRBaseServiceHelper(entityName).queryOriginalCollection(selectFields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).queryOriginalOne(selectFields, filters);
    }
}
