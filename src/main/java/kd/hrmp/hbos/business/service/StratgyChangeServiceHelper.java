/*
 * Propagates a changed management strategy to the organizations that inherit it. For default
 * strategies, defStratgyChange gathers dependent rows either by source org in one query or by
 * walking the inheritedorg chain, then disables them and saves fresh copies. For employee
 * strategies, empStratgyChangeByParentChange reacts to an org moving under a new parent: it
 * collects the org's rows and its inherited subtree, clones headers and entries with new ids,
 * repoints inheritance at the new parent, closes the old versions into the history tables and
 * replaces the current rows. All persistence goes through StratgyServiceHelper's helpers.
 */
package kd.hrmp.hbos.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class StratgyChangeServiceHelper {
    /**
     * Resolved once when the class is initialized and used as the type of every new
     * default-strategy row built in getNewChildStratgys.
     */
    public final static MainEntityType defStratgyType = MetadataServiceHelper.getDataEntityType("haos_defmanagestratgy");

    /**
     * Columns loaded for default-strategy rows; getNewChildStratgys copies adminorg, stratgytype
     * and inheritedorg from them.
     */
    public final static String SELECTFIELDS = "adminorg, inheritedorg, hrbu, sourceorg, stratgytype, enable, leffdt, effdt, modifytime, modifier, createtime, creator";

    /**
     * Columns loaded for employee-strategy headers from both the current and the history table;
     * getNewDycColl copies stratgytype, inheritedorg, org and enable from them.
     */
    public final static String EMPSELECTFIELDS = "stratgytype, inheritedorg, org, sourceorg, leffdt, effdt, enable, "
            + "createrfield, modifierfield, createdatefield, modifydatefield";

    public final static String EMPENTRYSELECTFIELDS = "empstratgy, adminorg, bussinessfield, empcollection, hrbu, "
            + ", enable, creator, createtime, modifier, modifytime, leffdt, effdt, stratgyentrytype, sourceentry";

    /**
     * The old strategy decides which rows are affected; the new one only supplies hrbu and
     * sourceorg for the copies. When the org is its own source, every row naming it as sourceorg
     * is replaced, otherwise only rows reached through the inheritedorg chain below it, starting
     * at depth 0.
     */
    public static void defStratgyChange(DynamicObject oldStratgy, DynamicObject newStratgy) {
        Long orgId = oldStratgy.getLong("adminorg.id");
        if (isSourceOrg(oldStratgy)) {
            DynamicObject[] childStratgys = getStratgyBySourceOrg(orgId);
            newStratgysHandle(childStratgys, newStratgy);
        } else {
            DynamicObject[] childStratgys = getStratgyByInheritedOrg(orgId, 0);
            newStratgysHandle(childStratgys, newStratgy);
        }
    }

    public static void empStratgyChangeByParentChange(Long oldParentId, Long newParentId, Long orgId) {
        // oldParentId must be non-null because equals is called on it. The method returns without
        // change when the parent is unchanged, when the org has no employee strategy, or when its
        // type is 4 or 3.
        if (oldParentId.equals(newParentId))
            return;
        DynamicObject empStratgy = StratgyServiceHelper.getEmpStratgyByOrgId(orgId);
        if (empStratgy == null)
            return;
        String stratgyType = empStratgy.getString("stratgytype");
        if (HRStringUtils.equals(stratgyType, "4") || HRStringUtils.equals(stratgyType, "3"))
            return;

        //马上组织 变化
        Long inheritedOrgId = empStratgy.getLong("inheritedorg.id");
        // Only an org whose strategy inherits from the old parent is rebuilt; a strategy inherited
        // from another org is left alone.
        if (inheritedOrgId.equals(oldParentId)) {
            DynamicObject[] childEmpStratgys = getEmpStratgyByInheritedOrg(orgId, 0);
            QFilter orgFilter = new QFilter("org", "=", orgId);
            DynamicObject[] childStratgys = StratgyServiceHelper.empServiceHelper.query(
                    EMPSELECTFIELDS, new QFilter[]{orgFilter});
            List<DynamicObject[]> childsStratgys = new ArrayList<>();
            childsStratgys.add(childEmpStratgys);
            // The org's own rows come first in the merged array, then its descendants, e.g. one
            // own row plus descendants B and D gives [own, B, D].
            DynamicObject[] empStratgys = mergeStratgys(childStratgys, childsStratgys);
            newEmpStratgysHandle(empStratgys, newParentId, oldParentId);
        }
    }

    /**
     * Builds one enabled copy per child row with a new id, in input order; each copy keeps the
     * child's org, type and inherited org but takes hrbu and source org from the new strategy, and
     * all copies share one creator and timestamp.
     */
    private static DynamicObjectCollection getNewChildStratgys(DynamicObject[] childStratgys, DynamicObject newStratgy) {
        DynamicObjectCollection newChildStratgyColl = new DynamicObjectCollection();
        Long hrbuId = newStratgy.getLong("hrbu.id");
        Long sourceOrgId = newStratgy.getLong("sourceorg.id");
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date date = new Date();
        for (DynamicObject childStratgy : childStratgys) {
            DynamicObject newChildStratgy = new DynamicObject(defStratgyType);
            newChildStratgy.set("id", genStratgyId());
            newChildStratgy.set("creator", userId);
            newChildStratgy.set("createtime", date);
            if (sourceOrgId == null || sourceOrgId.equals(0L))
                newChildStratgy.set("sourceorg", sourceOrgId);
            newChildStratgy.set("sourceorg", sourceOrgId); //影响范围不管是哪一级, 来源组织一直是原父组织
            newChildStratgy.set("hrbu", hrbuId);
            newChildStratgy.set("adminorg", childStratgy.get("adminorg.id"));
            newChildStratgy.set("stratgytype", childStratgy.get("stratgytype"));
            newChildStratgy.set("inheritedorg", childStratgy.get("inheritedorg"));
            newChildStratgy.set("enable", "1");
            newChildStratgyColl.add(newChildStratgy);
        }
        return newChildStratgyColl;
    }

    private static void newStratgysHandle(DynamicObject[] childStratgys, DynamicObject newStratgy) {
        // The found rows are disabled first, then one copy per row is built and saved.
        StratgyServiceHelper.disableDefManageRelStratgys(childStratgys);
        DynamicObjectCollection newChildStratgyColl = getNewChildStratgys(childStratgys, newStratgy);
        StratgyServiceHelper.saveDefManageRelStratgys(newChildStratgyColl);
    }

    private static void newEmpStratgysHandle(DynamicObject[] childEmpStratgys, Long inheritedOrgId, Long oldParentId) {
        // ids holds the current header ids and drives every later step: history headers are read
        // by id, entries by empstratgy, and both deletes use them.
        Long[] ids = getIdsFromDyc(childEmpStratgys);
        QFilter stratgyFilter = new QFilter("empstratgy", "in", ids);
        DynamicObject parentStratgy = StratgyServiceHelper.getEmpStratgyByOrgId(inheritedOrgId);
        // Stays 0 when the new parent has no employee strategy; otherwise the parent's source org
        // is set on every rebuilt header.
        Long sourceOrgId = Long.valueOf(0L);
        if (parentStratgy != null)
            sourceOrgId = parentStratgy.getLong("sourceorg.id");
        Date date = new Date();
        QFilter idFilter = new QFilter("id", "in", ids);
        // Headers are read from the history helper with the current ids, so only ids found there
        // are rebuilt; the non-empty field argument makes getNewDycColl produce header-shaped
        // copies.
        DynamicObject[] empStratgyHisColls = StratgyServiceHelper.empServiceHisHelper.query(EMPSELECTFIELDS, new QFilter[]{idFilter});
        DynamicObjectCollection newEmpStratgyDycColl = getNewDycColl(empStratgyHisColls, StratgyServiceHelper.empStratgyType, "field", "haos_empmanagestratgy_rp", date);
        DynamicObjectCollection newEmpStratgyColl = new DynamicObjectCollection();
        // The new headers are built in the order of the history rows, so each old header id maps
        // to its new id, which the new entries take.
        Map<Long, Long> newIds = Maps.newHashMapWithExpectedSize(empStratgyHisColls.length);
        for (int i = 0; i < empStratgyHisColls.length; i++) {
            newIds.put(empStratgyHisColls[i].getLong("id"), newEmpStratgyDycColl.get(i).getLong("id"));
        }
        Long oldInheritedOrgId;
        for (DynamicObject newEmpStratgy : newEmpStratgyDycColl) {
            newEmpStratgy.set("sourceorg", sourceOrgId);
            oldInheritedOrgId = newEmpStratgy.getLong("inheritedorg.id");
            // Only headers that pointed directly at the old parent are repointed; deeper
            // descendants keep their own inherited org. With old parent 10 and new parent 20, a
            // header inheriting 10 moves to 20 while one inheriting 11 stays.
            if (oldParentId.equals(oldInheritedOrgId)) {
                newEmpStratgy.set("inheritedorg", inheritedOrgId);
            }
            newEmpStratgyColl.add(newEmpStratgy);
        }

        //旧数据失效后入历史表
        DynamicObjectCollection empStratgyHisColl = new DynamicObjectCollection();
        // The fetched history rows themselves become the closed versions: disabled, with leffdt
        // set to the same timestamp the new rows use as effdt.
        for (DynamicObject empStratgyHis : empStratgyHisColls) {
            empStratgyHis.set("enable", "0");
            empStratgyHis.set("leffdt", date);
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            empStratgyHis.set("modifierfield", userId);
            empStratgyHis.set("modifydatefield", date);
            empStratgyHisColl.add(empStratgyHis);
        }
        DynamicObject[] empEntryStratgyHisColls = StratgyServiceHelper.empEntryHisHelper.query(EMPENTRYSELECTFIELDS, new QFilter[]{stratgyFilter});
        DynamicObjectCollection newEmpEntrysStratgyColl = getNewDycColl(empEntryStratgyHisColls, StratgyServiceHelper.empEntryType, "", "haos_empstratgyentry", date);
        // Each new entry's empstratgy is swapped from the old header id to the new one; an entry
        // whose header was not among the history rows gets null from the map.
        newEmpEntrysStratgyColl.forEach(newEntry -> newEntry.set("empstratgy", newIds.get(newEntry.getLong("empstratgy"))));
        DynamicObjectCollection empEntryStratgyHisColl = new DynamicObjectCollection();
        for (DynamicObject empEntryStratgyHis : empEntryStratgyHisColls) {
            empEntryStratgyHis.set("enable", "0");
            empEntryStratgyHis.set("leffdt", date);
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            empEntryStratgyHis.set("modifier", userId);
            empEntryStratgyHis.set("modifytime", date);
            empEntryStratgyHisColl.add(empEntryStratgyHis);
        }

        //删除旧数据, 存入新数据和历史数据
        StratgyServiceHelper.empServiceHelper.delete(ids);
        StratgyServiceHelper.empEntryHelper.deleteByFilter(new QFilter[]{stratgyFilter});
        StratgyServiceHelper.empServiceHisHelper.save(empStratgyHisColl);
        StratgyServiceHelper.empEntryHisHelper.save(empEntryStratgyHisColl);
        StratgyServiceHelper.saveEmpStratgys(newEmpStratgyColl);
        StratgyServiceHelper.saveEmpStratgyEntrys(newEmpEntrysStratgyColl);
    }

    /**
     * Copies each row into a new object of the given type with a fresh id from entityNumber's
     * sequence, keeping input order, which the old-to-new id map relies on. A non-empty fields
     * argument selects the header shape with createrfield-style audit columns; otherwise the entry
     * shape is built. Both shapes copy enable from the source, set effdt to the shared date and
     * clear the modify audit fields.
     */
    private static DynamicObjectCollection getNewDycColl(DynamicObject[] dycs, MainEntityType mainEntityType,
                                                         String fields, String entityNumber, Date date) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (DynamicObject dyc : dycs) {
            DynamicObject newDyc = new DynamicObject(mainEntityType);
            newDyc.set("id", genStratgyIdByForm(entityNumber));
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            if (!HRStringUtils.isEmpty(fields)) {
                newDyc.set("stratgytype", dyc.get("stratgytype"));
                newDyc.set("inheritedorg", dyc.get("inheritedorg.id"));
                newDyc.set("org", dyc.get("org.id"));
                newDyc.set("enable", dyc.get("enable"));
                newDyc.set("effdt", date);
                newDyc.set("createrfield", userId);
                newDyc.set("createdatefield", date);
                newDyc.set("modifydatefield", null);
                newDyc.set("modifierfield", null);
            } else {
                newDyc.set("empstratgy", dyc.get("empstratgy.id"));
                newDyc.set("adminorg", dyc.get("adminorg.id"));
                newDyc.set("bussinessfield", dyc.get("bussinessfield.id"));
                newDyc.set("empcollection", dyc.get("empcollection"));
                newDyc.set("enable", dyc.get("enable"));
                newDyc.set("effdt", date);
                newDyc.set("sourceentry", dyc.get("sourceentry"));
                newDyc.set("hrbu", dyc.get("hrbu"));
                newDyc.set("stratgyentrytype", dyc.get("stratgyentrytype"));
                newDyc.set("creator" + fields, userId);
                newDyc.set("createtime" + fields, date);
                newDyc.set("modifytime", null);
                newDyc.set("modifier" + fields, null);
            }

            dynamicObjectCollection.add(newDyc);
        }
        return dynamicObjectCollection;
    }

    /**
     * One id per row, in the same order as the input array.
     */
    private static Long[] getIdsFromDyc(DynamicObject[] dycs) {
        Long[] ids = new Long[dycs.length];
        int index = 0;
        for (DynamicObject dyc : dycs) {
            ids[index++] = dyc.getLong("id");
        }
        return ids;
    }

    /**
     * True only when the adminorg and sourceorg ids are equal, which sends defStratgyChange to the
     * single source-org query instead of the recursive walk.
     */
    private static boolean isSourceOrg(DynamicObject stratgy) {
        Long orgId = stratgy.getLong("adminorg.id");
        Long sourceOrg = stratgy.getLong("sourceorg.id");
        if (orgId.equals(sourceOrg))
            return true;
        return false;
    }

    private static boolean isEmpSourceOrg(DynamicObject stratgy) {
        Long orgId = stratgy.getLong("org.id");
        Long sourceOrg = stratgy.getLong("sourceorg.id");
        if (orgId.equals(sourceOrg))
            return true;
        return false;
    }

    /**
     * Calls with level 0 through 26 run a query, so the walk reaches at most 27 levels below the
     * start. A deeper call returns an empty array.
     */
    private static DynamicObject[] getStratgyByInheritedOrg(Long inheritedOrgId, int level) {
        if (level > 26)
            return new DynamicObject[0];
        // The incremented level is what each child call receives, so depth grows by one per
        // generation.
        level++;

        QFilter inheritedOrgFilter = new QFilter("inheritedorg", "=", inheritedOrgId);
        DynamicObject[] childStratgys = StratgyServiceHelper.serviceHelper.query(
                SELECTFIELDS, new QFilter[]{inheritedOrgFilter});

        List<DynamicObject[]> childsStratgys = Lists.newArrayListWithExpectedSize(childStratgys.length);
        Long orgId;
        for (DynamicObject childStratgy : childStratgys) {
            orgId = childStratgy.getLong("adminorg.id");
            // The result is ordered with direct children first, then each child's subtree in turn.
            // Rows whose org inherits from itself are not re-entered.
            if (!orgId.equals(inheritedOrgId))
                childsStratgys.add(getStratgyByInheritedOrg(orgId, level));
        }
        return mergeStratgys(childStratgys, childsStratgys);
    }

    /**
     * Mirrors getStratgyByInheritedOrg over the employee table, matching children on org instead
     * of adminorg, with the same cap of 27 query levels and the same parent-then-subtrees order.
     */
    private static DynamicObject[] getEmpStratgyByInheritedOrg(Long inheritedOrgId, int level) {
        if (level > 26)
            return new DynamicObject[0];
        level++;

        QFilter inheritedOrgFilter = new QFilter("inheritedorg", "=", inheritedOrgId);
        DynamicObject[] childStratgys = StratgyServiceHelper.empServiceHelper.query(
                EMPSELECTFIELDS, new QFilter[]{inheritedOrgFilter});

        List<DynamicObject[]> childsStratgys = new ArrayList<>();
        Long orgId;
        for (DynamicObject childStratgy : childStratgys) {
            orgId = childStratgy.getLong("org.id");
            if (!orgId.equals(inheritedOrgId))
                childsStratgys.add(getEmpStratgyByInheritedOrg(orgId, level));
        }
        return mergeStratgys(childStratgys, childsStratgys);
    }

    /**
     * Concatenates into one array sized from all parts: the first array's rows, then each list
     * element's rows in list order. A 2-row array with list parts of 1 and 0 rows gives a 3-row
     * result.
     */
    private static DynamicObject[] mergeStratgys(DynamicObject[] childStratgys, List<DynamicObject[]> childsStratgys) {
        int size = childStratgys.length;
        for (DynamicObject[] childsStratgy : childsStratgys) {
            size += childsStratgy.length;
        }
        DynamicObject[] newChildStratgys = new DynamicObject[size];
        int index = 0;
        for (DynamicObject childStratgy : childStratgys) {
            newChildStratgys[index++] = childStratgy;
        }
        for (DynamicObject[] childsStratgy : childsStratgys) {
            for (DynamicObject stratgy : childsStratgy) {
                newChildStratgys[index++] = stratgy;
            }
        }
        return newChildStratgys;
    }

    /**
     * One flat query with no recursion, returning every default-strategy row whose sourceorg
     * equals the given id.
     */
    private static DynamicObject[] getStratgyBySourceOrg(Long sourceOrg) {
        QFilter sourceOrgFilter = new QFilter("sourceorg", "=", sourceOrg);
        return StratgyServiceHelper.serviceHelper.query(
                SELECTFIELDS, new QFilter[]{sourceOrgFilter});
    }

    private static DynamicObject[] getEmpStratgyBySourceOrg(Long sourceOrg) {
        QFilter sourceOrgFilter = new QFilter("sourceorg", "=", sourceOrg);
        return StratgyServiceHelper.empServiceHelper.query(
                EMPSELECTFIELDS, new QFilter[]{sourceOrgFilter});
    }

    /**
     * Ids for default-strategy copies come from the haos_defmanagestratgy sequence;
     * genStratgyIdByForm below does the same for whatever entity number is passed in.
     */
    private static long genStratgyId() {
        return ORM.create().genLongId("haos_defmanagestratgy");
    }

    private static long genStratgyIdByForm(String entityNumber) {
        return ORM.create().genLongId(entityNumber);
    }

}
