/*
 * Synchronises duty work roles from source objects into "hbss_dutyworkroles" history records. Both
 * public methods take a map of event id to source object and run inside one transaction. Each
 * method first loads the stored records for the source ids through getDutyWorkRolesDynObjs. It
 * then builds new records with setDutyWorkRolesDynObj and a generated number. addNewDutyWorkRoles
 * handles only ids that are not stored yet, while updateDutyWorkRoles handles only stored ids
 * whose number or name changed within a date window. Either method saves its batch through the
 * history facade registered under HBSS_COMHISENTITY_ID.
 */
package kd.hrmp.hbos.business.service.dutywork.facade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.DutyAndOrgSynServiceHelper;

public class DutyWorkRolesSynFacade {
    private static final Log logger = LogFactory.getLog(DutyWorkRolesSynFacade.class);
    private static final String TYPE = "DUTYWORKROLES";
    /**
     * setDutyWorkRolesDynObj copies these fields from the source object, and a field whose source
     * value is null is left unset on the new record.
     */
    private static final String NEED_SYN_FIELDS = "id,name,number,creator,modifier,createtime,modifytime";
    /**
     * Shared static helper used only to read existing records by id in getDutyWorkRolesDynObjs.
     */
    private static HRBaseServiceHelper dutyWorkRolesHelper = new HRBaseServiceHelper("hbss_dutyworkroles");
    /**
     * Key for HistoryEntityRegister; if no history model is registered under it, both sync methods
     * build their records but save nothing.
     */
    private static final String HBSS_COMHISENTITY_ID = "1110";
    private static final String STARTDATE_FIELD = "startdate";

    /**
     * Insert-only pass: each map key is an event id, each value a source object whose "id" becomes
     * the record id, and sources already present in the database are skipped.
     */
    public static void addNewDutyWorkRoles(Long teamtypeID, Long orgtypeID,
                                           Map<Long, DynamicObject> dynamicObjectMap, String dateField) {
        // Everything below runs in one transaction; any exception is logged, marks it for rollback
        // and is rethrown, and the finally block always closes the handle.
        TXHandle txHandle = TX.required();
        try{
            DynamicObject synObj = new DynamicObject();
            DynamicObject dutyWorkRolesObj = null;
            List<HistoryObjectInfoMdoel> dutyWorkRolesModelList = new ArrayList<>(dynamicObjectMap.size());
            HistoryObjectInfoMdoel model = null;
            String newNumber = "";
            // One query up front returns the stored records for all source ids, so the loop never
            // queries per entry.
            Map<Long, DynamicObject> workRolesMapByDB = getDutyWorkRolesDynObjs(dynamicObjectMap);
            Iterator<Map.Entry<Long, DynamicObject>> iterator = dynamicObjectMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Long, DynamicObject> next = iterator.next();
                Long eventID = next.getKey();
                synObj = dynamicObjectMap.get(eventID);
                if(synObj == null){
                    continue;
                }
                Long id = (Long)synObj.get("id");
                // An id that is already stored is left to updateDutyWorkRoles, which keeps this
                // method from creating duplicates.
                if(workRolesMapByDB.get(id) != null){
                    continue;
                }
                dutyWorkRolesObj = BusinessDataServiceHelper.newDynamicObject("hbss_dutyworkroles");
                dutyWorkRolesObj = setDutyWorkRolesDynObj(teamtypeID, orgtypeID, synObj, dutyWorkRolesObj, dateField, eventID);
                // The stored number is derived from the source number plus the type and the team
                // and org type ids, so it need not equal the source number.
                newNumber = DutyAndOrgSynServiceHelper.getNumberByNumberPrefix(synObj.getString("number"), TYPE, teamtypeID, orgtypeID);
                dutyWorkRolesObj.set("number", newNumber);
                // Wraps the record for the history facade with "startdate" as its effective-date
                // field.
                model = new HistoryObjectInfoMdoel("hbss_dutyworkroles", 0L, 0L, "1", dutyWorkRolesObj, STARTDATE_FIELD);
                dutyWorkRolesModelList.add(model);
            }
            List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(HBSS_COMHISENTITY_ID);
            if(historyEntityModels.size() > 0){
                SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(historyEntityModels.get(0), "id");
                if (dutyWorkRolesModelList.size() > 0) {
                    facade.batchSaveAndEffectBoDataHis(dutyWorkRolesModelList);
                }
            }
        }catch (Exception e){
            logger.error(e);
            txHandle.markRollback();
            throw e;
        }finally {
            txHandle.close();
        }
    }

    /**
     * Update pass: only ids that are already stored are considered, and a new history version is
     * saved when the number or name differs.
     */
    public static void updateDutyWorkRoles(Long teamtypeID, Long orgtypeID,
                                           Map<Long, DynamicObject> dynamicObjectMap, String dateField) {
        TXHandle txHandle = TX.required();
        try{
            DynamicObject synObj = new DynamicObject();
            DynamicObject dutyWorkRolesObj = null;
            List<HistoryObjectInfoMdoel> dutyWorkRolesModelList =  new ArrayList<>(dynamicObjectMap.size());
            HistoryObjectInfoMdoel model = null;
            DynamicObject workRolesByDB = BusinessDataServiceHelper.newDynamicObject("hbss_dutyworkroles");
            String newNumber = "";
            String dbNumber = "";
            Map<Long, DynamicObject> workRolesMapByDB = getDutyWorkRolesDynObjs(dynamicObjectMap);

            Iterator<Map.Entry<Long, DynamicObject>> iterator = dynamicObjectMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Long, DynamicObject> next = iterator.next();
                Long eventID = next.getKey();
                synObj = dynamicObjectMap.get(eventID);
                if(synObj == null){
                    continue;
                }
                Long id = (Long)synObj.get("id");
                // Ids with no stored record are left to addNewDutyWorkRoles.
                workRolesByDB = workRolesMapByDB.get(id);
                if(workRolesByDB == null){
                    continue;
                }
                // Window check: a sync date earlier than the stored start date, or later than
                // today, is skipped, so with a stored start of 2020-03-01 only dates from that day
                // up to today pass.
                if(HRDateTimeUtils.dayBefore(synObj.getDate(dateField), workRolesByDB.getDate(STARTDATE_FIELD))){
                    continue;
                }else if(HRDateTimeUtils.dayAfter(synObj.getDate(dateField), new Date())){
                    continue;
                }

                // Records without a stored number cannot be compared, so they are skipped.
                if(workRolesByDB.get("number") == null) {
                    continue;
                }
                dbNumber = workRolesByDB.get("number").toString();
                // The stored number is compared after its first "_", so "ABC_R01" compares as
                // "R01", and a number with no "_" compares whole because indexOf gives -1; if both
                // number and name match, no version is written.
                if(synObj.get("number").toString().equals(dbNumber.substring(dbNumber.indexOf("_") + 1))
                        && synObj.get("name").toString().equals(workRolesByDB.get("name").toString())){
                    continue;
                }
                // The new version is built on the "hbss_dutyworkroleshis" entity, though the model
                // below still names "hbss_dutyworkroles".
                dutyWorkRolesObj = BusinessDataServiceHelper.newDynamicObject("hbss_dutyworkroleshis");
                dutyWorkRolesObj = setDutyWorkRolesDynObj(teamtypeID, orgtypeID, synObj, dutyWorkRolesObj, dateField, eventID);
                newNumber = DutyAndOrgSynServiceHelper.getNumberByNumberPrefix(synObj.getString("number"), TYPE, teamtypeID, orgtypeID);
                dutyWorkRolesObj.set("number", newNumber);
                model = new HistoryObjectInfoMdoel("hbss_dutyworkroles", 0L, 0L, "1", dutyWorkRolesObj, STARTDATE_FIELD);
                dutyWorkRolesModelList.add(model);
            }

            List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList(HBSS_COMHISENTITY_ID);
            if(historyEntityModels.size() > 0){
                SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(historyEntityModels.get(0), "id");
                if (dutyWorkRolesModelList.size() > 0) {
                    // Uses batchSaveAndEffectDataHis for changed records, whereas the add path
                    // uses batchSaveAndEffectBoDataHis.
                    facade.batchSaveAndEffectDataHis(dutyWorkRolesModelList);
                }
            }
        }catch(Exception e){
            logger.error(e);
            txHandle.markRollback();
            throw e;
        }finally {
            txHandle.close();
        }
    }

    /**
     * Fills the given target from the source and returns that same target; for a null source it is
     * returned untouched.
     */
    private static DynamicObject setDutyWorkRolesDynObj(Long teamtypeID, Long orgtypeID,
                                                        DynamicObject dynamicObject, DynamicObject dutyWorkRolesObj, String dateField, Long eventID) {
        if (dynamicObject != null) {
            String[] fieldsArray = NEED_SYN_FIELDS.split(",");
            String fieldName = "";
            for (int i = 0; i < fieldsArray.length; i++) {
                fieldName = fieldsArray[i];
                if (dynamicObject.get(fieldName) != null) {
                    dutyWorkRolesObj.set(fieldName, dynamicObject.get(fieldName));
                }
            }

            // The effective start date comes from the caller-chosen date field of the source, not
            // from a fixed field.
            dutyWorkRolesObj.set(STARTDATE_FIELD, dynamicObject.getDate(dateField));
            DynamicObject teamTypeDynObj = DutyAndOrgSynServiceHelper.getTeamTypeDynObj(teamtypeID);
            DynamicObject orgTypeDynObj = DutyAndOrgSynServiceHelper.getOrgTypeDynObj(orgtypeID);
            dutyWorkRolesObj.set("teamtype", teamTypeDynObj);
            dutyWorkRolesObj.set("orgtype", orgTypeDynObj);
            // Stores the map key, so each record points back to the event that triggered it.
            dutyWorkRolesObj.set("event", eventID);
        }
        return dutyWorkRolesObj;
    }

    /**
     * Returns stored records keyed by id, holding only the id, number, name and startdate fields
     * that the sync methods read.
     */
    private static Map<Long, DynamicObject> getDutyWorkRolesDynObjs(Map<Long, DynamicObject> dynamicObjectMap) {
        Map<Long, DynamicObject> resultMap = new HashMap<>();
        DynamicObject synObj = new DynamicObject();
        // An empty input returns an empty map without a query, but inputs whose values are all
        // null still query with an empty id list.
        if (dynamicObjectMap.size() > 0) {
            DynamicObject[] dynObjs;
            List<Long> idList = new ArrayList<>(dynamicObjectMap.size());
            Iterator<Map.Entry<Long, DynamicObject>> iterator = dynamicObjectMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Long, DynamicObject> next = iterator.next();
                Long key = next.getKey();
                synObj = dynamicObjectMap.get(key);
                if (synObj != null) {
                    idList.add((Long)synObj.get("id"));
                }
            }
            QFilter filter = new QFilter("id", "in", idList);
            QFilter[] filters = new QFilter[]{filter};
            dynObjs = dutyWorkRolesHelper.query(
                    "id, number, name, startdate"
                    ,filters);
            for(int i = 0; i < dynObjs.length; i++){
                resultMap.put(dynObjs[i].getLong("id"), dynObjs[i]);
            }
        }
        return resultMap;
    }
}
