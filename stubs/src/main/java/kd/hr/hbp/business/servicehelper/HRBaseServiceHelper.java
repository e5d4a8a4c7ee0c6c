/*
 * Stand-in for the host platform class kd.hr.hbp.business.servicehelper.HRBaseServiceHelper: reads and
 * writes the rows of one entity in the in-memory store. Queries return copies of the matching rows,
 * always with "id", and with the references that the select reads through loaded; queryOriginal* rows
 * are flat, keyed by the select's aliases.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(MemoryStore.type(entityName));
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter filter) {
        return query(selectFields, new QFilter[]{filter}, null);
    }

    public DynamicObject[] query(String selectFields, QFilter filter, String orderBy) {
        return query(selectFields, new QFilter[]{filter}, orderBy);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = MemoryStore.query(entityName, filters, orderBy, top);
        rows.forEach(row -> MemoryStore.loadSelected(row, selectFields));
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object id) {
        return MemoryStore.find(entityName, id);
    }

    public DynamicObject queryOne(String selectFields, Object id) {
        DynamicObject row = MemoryStore.find(entityName, id);
        return row == null ? null : MemoryStore.loadSelected(row, selectFields);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.query(entityName, filters, null, 1);
        return rows.isEmpty() ? null : MemoryStore.loadSelected(rows.get(0), selectFields);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter... filters) {
        return query("", filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).query("", filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return query("", new QFilter[]{new QFilter("id", "in", ids)}, null);
    }

    public boolean isExists(Object id) {
        return MemoryStore.find(entityName, id) != null;
    }

    public boolean isExists(QFilter[] filters) {
        return queryOne("", filters) != null;
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter... filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection result = new DynamicObjectCollection(MemoryStore.type(entityName), null);
        MemoryStore.query(entityName, filters, orderBy, top).forEach(row -> result.add(MemoryStore.flat(entityName, row, selectFields)));
        return result;
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, selectFields, filters, null);
    }

    /**
     * algoKey is ignored in this stub, and the data set wraps the flat in-memory rows; in the
     * platform, the algoKey names the data-set query.
     */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        return new MemoryDataSet(queryOriginalCollection(selectFields, filters, orderBy));
    }

    public DynamicObject saveOne(DynamicObject object) {
        MemoryStore.put(entityName, object);
        return object;
    }

    public Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            MemoryStore.put(entityName, object);
        }
        return objects;
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public void updateOne(DynamicObject object) {
        MemoryStore.put(entityName, object);
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void deleteOne(Object id) {
        MemoryStore.remove(entityName, id);
    }

    public void delete(Object[] ids) {
        for (Object id : ids) {
            MemoryStore.remove(entityName, id);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : MemoryStore.query(entityName, filters, null, -1)) {
            MemoryStore.remove(entityName, row.getPkValue());
        }
    }
}
