/*
 * Stand-in for the host platform class kd.hr.hbp.business.dao.factory.HRBaseDaoFactory: hands out the
 * data access object of an entity, which reads and writes the in-memory store.
 */
package kd.hr.hbp.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDaoFactory {

    public static Dao getInstance(String entityName) {
        return new Dao(entityName);
    }

    /** The data access object of one entity. */
    public static class Dao extends HRBaseServiceHelper {

        public Dao(String entityName) {
            super(entityName);
        }

        public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
            return queryOriginalCollection(selectFields, filters, orderBy);
        }
    }
}
