/*
 * Re-roots virtual-team structure history when nodes get new long numbers. batchAddNewDataHis
 * pairs old and new history rows by bo. From these pairs it builds lookups from the old long
 * number to the new long number, ce and bsed, plus the bsed, parent and ce of each bo. It copies
 * each affected descendant version with the long-number prefix swapped. Then it adds the new rows
 * and these copies through the attach service class named by handleService. Finally it ends the
 * moved nodes' later active versions with datastatus "-3" and a de value. For each ended version
 * whose parent has an active version with the same bsed, it adds a copy whose long number sits
 * under that parent version's long number.
 */
package kd.hrmp.hbos.business.service.virtualteam.his;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.AbstractAttachService;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.HRTypesContainer;

public class VirtTeamStructureLongNumberChangeFacade {
    // 历史数据实体标识
    private String hisEntityNumber;
    // 结构版本 -> LongNumber
    private String longNumber;
    // 版本变更扩展处理类
    private String handleService;
    /**
     * Bound to the history entity and used for every query and for the final update.
     */
    private HRBaseServiceHelper hisServiceHelper;

    /**
     * structLongNumber is the name of the long-number field, not a value; every read and write of
     * the long number goes through it.
     */
    public VirtTeamStructureLongNumberChangeFacade(String hisEntityNumber, String structLongNumber,
                                                   String handleService) {
        this.hisEntityNumber = hisEntityNumber;
        this.longNumber = structLongNumber;
        this.handleService = handleService;
        this.hisServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
    }

    /**
     * Each row in oldHisDyList is paired with the rows in hisDyList that have an equal "bo". An
     * old row with no match is skipped.
     */
    public void batchAddNewDataHis(List<DynamicObject> oldHisDyList, List<DynamicObject> hisDyList) {
        // These lookups are filled by the pairing loop below. Long numbers are keyed as strings
        // and the rest by bo; parentIdList may hold duplicates.
        List<String> oldStructLongNumberList = new ArrayList<>();
        Map<String, String> newStructLongNumberMap = new HashMap<>();
        Map<String, Long> structLongNumberCeMap = new HashMap<>();
        Map<String, Date> oldStructLongNumberBsedMap = new HashMap<>();
        Map<Long, Date> boBsedMap = new HashMap<>();
        Map<Long, Long> boParentMap = new HashMap<>();
        Map<Long, Long> boCeMap = new HashMap<>();
        List<Long> parentIdList = new ArrayList<>();
        List<Long> boList = new ArrayList<>();

        // 获取oldStructLongNumberList、newStructLongNumberMap，structLongNumberCeMap
        oldHisDyList.forEach(oldHisDyn -> {
            // This is a nested scan over both lists. If several new rows share a bo, the last one
            // fills the maps, but every one of them adds its parent id. An old row whose bo has no
            // new row has no new bsed to compare with; it is skipped.
            if (hisDyList.stream().noneMatch(hisDyn -> oldHisDyn.getLong("bo") == hisDyn.getLong("bo"))) {
                return;
            }
            String oldStructLongNumber = oldHisDyn.getString(longNumber);
            oldStructLongNumberList.add(oldStructLongNumber);

            Long oldBo = oldHisDyn.getLong("bo");
            boList.add(oldBo);
            hisDyList.forEach(hisDyn -> {
                Long bo = hisDyn.getLong("bo");
                if (oldBo.equals(bo)) {
                    Long ce = hisDyn.getLong("ce");
                    String structLongNumber = hisDyn.getString(longNumber);
                    Date bsed = hisDyn.getDate("bsed");
                    Long parentId = hisDyn.getLong("parent.id");

                    // Example: old "A!B" paired with new "C!B", ce 5 and bsed D maps "A!B" to
                    // "C!B", "C!B" to 5 and "A!B" to D; the bo maps to D, to its parent id and to
                    // 5.
                    newStructLongNumberMap.put(oldStructLongNumber, structLongNumber);
                    structLongNumberCeMap.put(structLongNumber, ce);
                    oldStructLongNumberBsedMap.put(oldStructLongNumber, bsed);
                    boBsedMap.put(bo, bsed);
                    boParentMap.put(bo, parentId);
                    parentIdList.add(parentId);
                    boCeMap.put(bo, ce);
                }
            });
        });

        // 获取子结构历史数据并替换长编码
        Map<String, List<DynamicObject>> subHisDynMap = getSubStructHisDysByStructLongNumber(oldStructLongNumberList, oldStructLongNumberBsedMap);
        // Descendant rows are copied, not changed in place, so the versions that were read stay as
        // they are.
        List<DynamicObject> newSubHisDynList = new ArrayList<>();
        subHisDynMap.forEach((oldStructLongNumber, dycList) -> {
            String structLongNumber = newStructLongNumberMap.get(oldStructLongNumber);
            Long ce = structLongNumberCeMap.get(structLongNumber);
            Date bsed = oldStructLongNumberBsedMap.get(oldStructLongNumber);

            dycList.forEach(dyc -> {
                DynamicObject newDyc = HistoryEntityUtils.copyHisDynamicObject(dyc);
                String subStructLongNumber = newDyc.getString(longNumber);
                // Example: descendant "A!B!X", with old "A!B" and new "C!B", becomes "C!B!X".
                String newSubStructLongNumber = HRStringUtils.replace(subStructLongNumber, oldStructLongNumber, structLongNumber);

                newDyc.set(longNumber, newSubStructLongNumber);
                // The copy takes the ce and bsed of the moved node's new row, so it starts on the
                // same date as that row.
                newDyc.set("ce", ce);
                newDyc.set("bsed", bsed);

                newSubHisDynList.add(newDyc);
            });
        });

        // 把新版本数据新增到历史数据中
        AbstractAttachService abstractAttachService = HRTypesContainer.createInstance(this.handleService);
        abstractAttachService.initHistoryProp(this.hisEntityNumber, "", "", "vid");
        abstractAttachService.batchAddNewDataHis(hisDyList);
        abstractAttachService.batchAddNewDataHis(newSubHisDynList);

        // 根据父节点ID获取下级历史数据，并根据父节点长编码维护当前历史长编码
        List<DynamicObject> newHisDynList = new ArrayList<>();
        // These are the active versions (datastatus 0) of every new parent team, grouped by team
        // id.
        Map<Long, List<DynamicObject>> parentDynListMap = getEffectedStructHisDysByOrgId(parentIdList);
        // These are the moved nodes' active versions that start after the new bsed; each one is
        // ended below and may be rebuilt.
        List<DynamicObject> hisDynList = getStructHisDysByBo(boList, boBsedMap);
        hisDynList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            Date bsed = hisDyn.getDate("bsed");
            String oldStructLongNumber = hisDyn.getString(longNumber);

            // A bo whose parent has no active versions gets no rebuilt copy, but its version is
            // still ended below.
            List<DynamicObject> parentDynList = parentDynListMap.getOrDefault(boParentMap.get(bo), new ArrayList<>());
            parentDynList.forEach(parentDyn -> {
                Date parentBsed = parentDyn.getDate("bsed");
                // Only a parent version that starts on exactly the same bsed is used, so versions
                // are matched by start date.
                if (bsed.compareTo(parentBsed) == 0) {
                    DynamicObject newHisDyc = HistoryEntityUtils.copyHisDynamicObjectWithIgnoreKeySet(hisDyn, null);

                    // 根据父节点长编码设置当前长编码
                    String parentStructLongNumber = parentDyn.getString(longNumber);
                    // Keeps the last segment of the old long number under the parent's long
                    // number: parent "P!Q" and old "A!B" give "P!Q!B".
                    String structNumber = oldStructLongNumber.substring(oldStructLongNumber.lastIndexOf("!") + 1);
                    String structLongNumber = parentStructLongNumber + "!" + structNumber;

                    newHisDyc.set("parent", boParentMap.get(bo));
                    newHisDyc.set(longNumber, structLongNumber);
                    newHisDynList.add(newHisDyc);
                }
            });

            // Every version found is ended, with de taken from the bo's new ce, whether or not a
            // copy was made.
            hisDyn.set("datastatus", "-3");
            hisDyn.set("de", boCeMap.get(bo));
        });

        // 批量更新老版本数据任务废除标识
        hisServiceHelper.update(hisDynList.toArray(new DynamicObject[0]));
        abstractAttachService.batchAddNewDataHis(newHisDynList);
    }

    //查询哪些子部门需要修改长编码
    private Map<String, List<DynamicObject>> getSubStructHisDysByStructLongNumber(List<String> structLongNumberList,
                                                                                  Map<String, Date> oldStructLongNumberBsedMap) {
        // Only rows with datastatus "1" or "0" are read.
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "0"});
        QFilter structLongNumberFilter = null;
        for (String structLongNumber : structLongNumberList) {
            if (structLongNumberFilter == null) {
                // The pattern is the long number followed by "!%", so a node matches its
                // descendants but not itself. The prefix position is checked again below with
                // indexOf == 0.
                structLongNumberFilter = new QFilter(this.longNumber, "like", structLongNumber + "!%");
            } else {
                structLongNumberFilter.or(new QFilter(this.longNumber, "like", structLongNumber + "!%"));
            }
        }


        String fieldNames = HistoryEntityUtils.getFieldsNamesString(this.hisEntityNumber);
        // The rows come newest bsed first, so for each descendant bo the first row kept is its
        // latest version that starts on or before the cut-off.
        DynamicObject[] hisDys = this.hisServiceHelper.query(fieldNames, new QFilter[]{statusFilter, structLongNumberFilter}, "bsed desc");

        List<Long> boList = new ArrayList<>();
        Map<String, List<DynamicObject>> result = new HashMap<>();

        structLongNumberList.forEach(structLongNumber -> {
            Date bsed = oldStructLongNumberBsedMap.get(structLongNumber);

            List<DynamicObject> hisDynList = new ArrayList<>();
            Arrays.stream(hisDys).forEach(hisDyn -> {
                String subStructLongNumber = hisDyn.getString(this.longNumber);
                Long subBo = hisDyn.getLong("bo");

                // boList is shared across all old long numbers, so each descendant bo is kept
                // once, under whichever long number is scanned first.
                if (!boList.contains(subBo)) {
                    int index = subStructLongNumber.indexOf(structLongNumber + "!");
                    if (index == 0) {
                        Date subBsed = hisDyn.getDate("bsed");
                        // A descendant version is kept only if it starts on or before the bsed of
                        // the moved node's new row.
                        if (bsed.compareTo(subBsed) >= 0) {
                            boList.add(subBo);
                            hisDynList.add(hisDyn);
                        }
                    }
                }
            });

            // An old long number with no descendants still gets an entry, with an empty list.
            result.put(structLongNumber, hisDynList);
        });

        return result;
    }

    //根据bo查询所有历史子数据
    private List<DynamicObject> getStructHisDysByBo(List<Long> boList, Map<Long, Date> boBsedMap) {
        // Returns the bo's active versions (datastatus "0") that start strictly after its new
        // bsed; a version starting on that exact date is left out.
        List<DynamicObject> hisDynList = new ArrayList<>();

        QFilter boFilter = new QFilter("bo", "in", boList);
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"0"});

        String fieldNames = HistoryEntityUtils.getFieldsNamesString(this.hisEntityNumber);
        DynamicObject[] hisDys = this.hisServiceHelper.query(fieldNames, new QFilter[]{boFilter, statusFilter});
        Arrays.stream(hisDys).forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            Date bsed = hisDyn.getDate("bsed");
            if (bsed.compareTo(boBsedMap.get(bo)) > 0) {
                hisDynList.add(hisDyn);
            }
        });

        return hisDynList;
    }

    /**
     * Groups the active versions (datastatus "0") of the given teams by the id in their virtteam
     * field; a team with no such versions gets no entry.
     */
    private Map<Long, List<DynamicObject>> getEffectedStructHisDysByOrgId(List<Long> orgIdList) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();

        QFilter boFilter = new QFilter("virtteam", "in", orgIdList);
        QFilter statusFilter = new QFilter("datastatus", "=", "0");

        String fieldNames = HistoryEntityUtils.getFieldsNamesString(this.hisEntityNumber);
        DynamicObject[] hisDys = this.hisServiceHelper.query(fieldNames, new QFilter[]{boFilter, statusFilter});
        Arrays.stream(hisDys).forEach(hisDyn -> {
            Long orgId = hisDyn.getLong("virtteam.id");
            List<DynamicObject> hisDynList = result.get(orgId);
            // Creates the list when the first row of a team is seen; each later row is added to
            // that same list.
            if (hisDynList == null) {
                hisDynList = new ArrayList<>();
            }

            hisDynList.add(hisDyn);

            result.put(orgId, hisDynList);
        });

        return result;
    }
}
