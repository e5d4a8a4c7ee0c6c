/*
 * Carries a change of a project team's structure long number through its structure history.
 * batchAddNewDataHis pairs old and new history rows by bo and finds the descendants of each old
 * long number as of the change. It copies them with the new prefix and the moved team's ce and
 * bsed, then saves the changed rows and the copies through the attach service named by
 * handleService. It then takes the moved teams' rows with datastatus "0" that start after the
 * change and rebuilds each under the parent row starting on the same date. Finally it marks the
 * originals "-3" with de set, updates them, and adds the rebuilt rows.
 */
package kd.hrmp.hbos.business.service.his.facade;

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

/**
 * @Description 项目团队结构信息长编码发生变更后变更子部门
 */
public class ProjTeamStructureLongNumberChangeFacade {

    /**
     * History entity used for every query, the update and the attach service's initHistoryProp.
     */
    private String hisEntityNumber;
    /**
     * Holds the name of the long-number field, not a long-number value; every getString and set on
     * this.longNumberField uses it as a key.
     */
    private String longNumberField;
    /**
     * Type name passed to HRTypesContainer.createInstance; it must resolve to an
     * AbstractAttachService.
     */
    private String handleService;
    /**
     * Created once in the constructor for hisEntityNumber and shared by all queries and the
     * update.
     */
    private HRBaseServiceHelper hisServiceHelper;

    public ProjTeamStructureLongNumberChangeFacade(String hisEntityNumber, String longNumberField, String handleService) {
        this.hisEntityNumber = hisEntityNumber;
        this.longNumberField = longNumberField;
        this.handleService = handleService;

        this.hisServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
    }

    public void batchAddNewDataHis(List<DynamicObject> oldHisDyList,List<DynamicObject> hisDyList) {
        // The maps are filled from matching old/new pairs; e.g. bo 5 moving from "p!a" to "q!a"
        // with bsed D and ce C gives "p!a"→"q!a", "q!a"→C, "p!a"→D, 5→D, 5→C and 5→its new parent
        // id.
        List<String> oldStructLongNumberList = new ArrayList<>();
        Map<String , String> newStructLongNumberMap = new HashMap<>();
        Map<String , Long> structLongNumberCeMap = new HashMap<>();
        Map<String , Date> oldStructLongNumberBsedMap = new HashMap<>();
        Map<Long , Date> boBsedMap = new HashMap<>();
        Map<Long , Long> boParentMap = new HashMap<>();
        Map<Long , Long> boCeMap = new HashMap<>();
        List<Long> parentIdList = new ArrayList<>();
        List<Long> boList = new ArrayList<>();
        oldHisDyList.forEach(oldHisDyn -> {
            // An old row whose bo has no new row has no new bsed to compare with; it is skipped.
            if (hisDyList.stream().noneMatch(hisDyn -> oldHisDyn.getLong("bo") == hisDyn.getLong("bo"))) {
                return;
            }
            String oldStructLongNumber = oldHisDyn.getString(this.longNumberField);
            oldStructLongNumberList.add(oldStructLongNumber);
            Long oldBo = oldHisDyn.getLong("bo");
            boList.add(oldBo);
            hisDyList.forEach(hisDyn -> {
                Long bo = hisDyn.getLong("bo");
                // If several new rows share a bo, later ones overwrite the map entries while
                // parentIdList gains an id for each.
                if(oldBo.equals(bo)){
                    Long ce = hisDyn.getLong("ce");
                    String structLongNumber = hisDyn.getString(this.longNumberField);
                    Date bsed = hisDyn.getDate("bsed");
                    Long parentId = hisDyn.getLong("parent.id");
                    newStructLongNumberMap.put(oldStructLongNumber, structLongNumber);
                    structLongNumberCeMap.put(structLongNumber , ce);
                    oldStructLongNumberBsedMap.put(oldStructLongNumber, bsed);
                    boBsedMap.put(bo , bsed);
                    boParentMap.put(bo , parentId);
                    parentIdList.add(parentId);
                    boCeMap.put(bo , ce);
                }
            });
        });

        Map<String, List<DynamicObject>> subHisDynMap = getSubStructHisDysByStructLongNumber(oldStructLongNumberList, oldStructLongNumberBsedMap);
        List<DynamicObject> newSubHisDynList = new ArrayList<>();
        subHisDynMap.forEach((oldStructLongNumber , dycList) ->{
            String structLongNumber = newStructLongNumberMap.get(oldStructLongNumber);
            Long ce = structLongNumberCeMap.get(structLongNumber);
            Date bsed = oldStructLongNumberBsedMap.get(oldStructLongNumber);
            dycList.forEach(dyc ->{
                DynamicObject newDyc = HistoryEntityUtils.copyHisDynamicObject(dyc);
                String subStructLongNumber = newDyc.getString(this.longNumberField);
                // Swaps the old prefix text for the new, so a child "p!a!c" becomes "q!a!c".
                String newSubStructLongNumber = HRStringUtils.replace(subStructLongNumber, oldStructLongNumber, structLongNumber);
                newDyc.set(this.longNumberField , newSubStructLongNumber);
                // The copy takes the moved team's ce and bsed, so the child's new version starts
                // with the move.
                newDyc.set("ce" , ce);
                newDyc.set("bsed" , bsed);
                newSubHisDynList.add(newDyc);
            });
        });

        //存储结构长编码发生变化的数据
        AbstractAttachService abstractAttachService = HRTypesContainer.createInstance(this.handleService);
        // Set up with this facade's history entity before any add; the moved rows are added before
        // their descendants' copies.
        abstractAttachService.initHistoryProp(this.hisEntityNumber, "", "", "vid");
        abstractAttachService.batchAddNewDataHis(hisDyList);
        abstractAttachService.batchAddNewDataHis(newSubHisDynList);

        List<DynamicObject> newHisDynList = new ArrayList<>();
        //查询父级当前生效的数据
        Map<Long , List<DynamicObject>> parentDynListMap = getEffectedStructHisDysByOrgId(parentIdList);
        List<DynamicObject> hisDynList = getStructHisDysByBo(boList , boBsedMap);
        hisDynList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            Date bsed = hisDyn.getDate("bsed");
            String oldStructLongNumber = hisDyn.getString(this.longNumberField);
            List<DynamicObject> parentDynList = parentDynListMap.getOrDefault(boParentMap.get(bo), new ArrayList<>());
            parentDynList.forEach(parentDyn ->{
                Date parentBsed = parentDyn.getDate("bsed");
                // Only a parent row starting on exactly the same date produces a rebuilt copy; a
                // row with no such parent is still marked below but gets no replacement.
                if(bsed.compareTo(parentBsed) == 0){
                    DynamicObject newHisDyc = HistoryEntityUtils.copyHisDynamicObjectWithIgnoreKeySet(hisDyn, null);
                    String parentStructLongNumber = parentDyn.getString(this.longNumberField);
                    // Keeps the row's own last segment under the parent's long number: parent
                    // "q!x" and row "p!a" give "q!x!a"; a number without "!" is kept whole.
                    String structNumber = oldStructLongNumber.substring(oldStructLongNumber.lastIndexOf("!") + 1);
                    String structLongNumber = parentStructLongNumber + "!" + structNumber;
                    // parent is set to the id taken from the new row, not to a loaded object.
                    newHisDyc.set("parent" , boParentMap.get(bo));
                    newHisDyc.set(this.longNumberField, structLongNumber);
                    newHisDynList.add(newHisDyc);
                }
            });
            // Every selected row is marked "-3" with de set to the new row's ce, whether or not a
            // copy was built.
            hisDyn.set("datastatus", "-3");
            hisDyn.set("de" , boCeMap.get(bo));
        });

        // The originals are updated before the rebuilt copies are added.
        this.hisServiceHelper.update(hisDynList.toArray(new DynamicObject[0]));
        abstractAttachService.batchAddNewDataHis(newHisDynList);
    }

    /**
     * 得到原来的子编组的历史数据
     */
    private Map<String, List<DynamicObject>> getSubStructHisDysByStructLongNumber(List<String> structLongNumberList , Map<String, Date> oldStructLongNumberBsedMap) {
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "0"});
        QFilter structLongNumberFilter = null;
        for (String structLongNumber : structLongNumberList) {
            if (structLongNumberFilter == null) {
                structLongNumberFilter = new QFilter(this.longNumberField, "like", structLongNumber + "!%");
            } else {
                structLongNumberFilter.or(new QFilter(this.longNumberField, "like", structLongNumber + "!%"));
            }
        }

        String fieldNames = HistoryEntityUtils.getFieldsNamesString(this.hisEntityNumber);
        // One query covers the descendants of every old prefix, newest bsed first.
        DynamicObject[] hisDys = this.hisServiceHelper.query(fieldNames, new QFilter[]{statusFilter, structLongNumberFilter} , "bsed desc");
        List<Long> boList = new ArrayList<>();
        Map<String, List<DynamicObject>> result = new HashMap<>();
        structLongNumberList.forEach(structLongNumber ->{
            Date bsed = oldStructLongNumberBsedMap.get(structLongNumber);
            List<DynamicObject> hisDynList = new ArrayList<>();
            Arrays.stream(hisDys).forEach(hisDyn ->{
                String subStructLongNumber = hisDyn.getString(this.longNumberField);
                Long subBo = hisDyn.getLong("bo");
                // boList is shared across all old long numbers and rows come newest first. Each
                // descendant bo therefore keeps only its newest row dated on or before the change,
                // and only under the first old number that matches it; e.g. rows from January and
                // March under a February change keep January.
                if(!boList.contains(subBo)){
                    // The exact prefix check splits the combined query result between the old long
                    // numbers.
                    int index = subStructLongNumber.indexOf(structLongNumber + "!");
                    if(index == 0){
                        Date subBsed = hisDyn.getDate("bsed");
                        if(bsed.compareTo(subBsed) >= 0){
                            boList.add(subBo);
                            hisDynList.add(hisDyn);
                        }
                    }
                }
            });
            result.put(structLongNumber , hisDynList);
        });
        return result;
    }

    /**
     * Returns rows of the given bos with datastatus "0" whose bsed is strictly after that bo's
     * bsed in boBsedMap; a row on the same date is not returned.
     */
    private List<DynamicObject> getStructHisDysByBo(List<Long> boList , Map<Long, Date> boBsedMap){
        List<DynamicObject> hisDynList = new ArrayList<>();
        QFilter boFilter = new QFilter("bo", "in", boList);
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"0"});
        String fieldNames = HistoryEntityUtils.getFieldsNamesString(this.hisEntityNumber);
        DynamicObject[] hisDys = this.hisServiceHelper.query(fieldNames, new QFilter[]{boFilter, statusFilter});
        Arrays.stream(hisDys).forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            Date bsed = hisDyn.getDate("bsed");
            Date currentBsed = boBsedMap.get(bo);
            if(bsed.compareTo(currentBsed) > 0){
                hisDynList.add(hisDyn);
            }
        });
        return hisDynList;
    }

    /**
     * Groups rows with datastatus "0" by their projteam id, giving each parent's current structure
     * rows for the date match in batchAddNewDataHis.
     */
    private Map<Long , List<DynamicObject>> getEffectedStructHisDysByOrgId(List<Long> orgIdList){
        Map<Long , List<DynamicObject>> result = new HashMap<>();
        QFilter boFilter = new QFilter("projteam", "in", orgIdList);
        QFilter statusFilter = new QFilter("datastatus", "=", "0");
        String fieldNames = HistoryEntityUtils.getFieldsNamesString(this.hisEntityNumber);
        DynamicObject[] hisDys = this.hisServiceHelper.query(fieldNames, new QFilter[]{boFilter, statusFilter});
        Arrays.stream(hisDys).forEach(hisDyn -> {
            Long orgId = hisDyn.getLong("projteam.id");
            List<DynamicObject> hisDynList = result.get(orgId);
            if(hisDynList == null){
                hisDynList = new ArrayList<>();
            }
            hisDynList.add(hisDyn);
            result.put(orgId , hisDynList);
        });
        return result;
    }
}
