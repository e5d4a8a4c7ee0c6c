/*
 * Links project teams to the org teams above them through cooperation-relation records, handed to
 * TeamCoopRelReportServiceHelper under one transaction handle. dealProjectTeamRelation builds the
 * records with createProjTeamRelations, which keeps only rows whose parent id exists in
 * hbss_orgteam and fills each record with id-only references from getEntityTypeObj and a start
 * date from getDate. It then changes or disables the report relations according to the operation
 * key. A failed result or an exception marks the handle for rollback.
 */
package kd.hrmp.hbos.business.service.his.facade;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.teamcooprel.TeamCoopRelReportServiceHelper;

/**
 * @Description 项目团队对接汇报组织团队
 */
public class ProjTeamCptRelFacade {

    private static final Log logger = LogFactory.getLog(ProjTeamCptRelFacade.class);

    private static final String HBSS_ORGTEAM = "hbss_orgteam";
    private static final String HBSS_TEAMCOOPRELTYPE = "hbss_teamcoopreltype";

    /**
     * 处理项目团队汇报关系
     */
    public static OperationResult dealProjectTeamRelation(DynamicObject[] dys, String teamEntity,
                                                          String teamRelEntity,String key){
        // An empty record set, or a key other than "new", "change" or "disable", returns this
        // fresh result untouched; the handle is still closed in finally.
        OperationResult result = new OperationResult();
        TXHandle txHandle = TX.required();
        try {
            DynamicObject[] relations = createProjTeamRelations(dys,teamRelEntity,teamEntity);
            if(HRArrayUtils.isEmpty(relations)){
                return result;
            }
            if("new".equals(key) || "change".equals(key)){
                result = TeamCoopRelReportServiceHelper.changeReportTeamCoopRel(teamRelEntity,teamEntity,relations);
            }else if("disable".equals(key)){
                result = TeamCoopRelReportServiceHelper.disableReportTeamCoopRel(teamRelEntity,teamEntity,relations);
            }
            // A failed result marks rollback but is still returned normally, so the caller must
            // check isSuccess.
            if(!result.isSuccess()){
                txHandle.markRollback();
            }
        }
        catch(Exception e) {
            // The exception is logged, rollback is marked, and the same exception is rethrown.
            logger.error(e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        return result;

    }

    private static DynamicObject[] createProjTeamRelations(DynamicObject[] dys, String teamRelEntity,String teamEntity) {
        List<DynamicObject> collection = new ArrayList<>(10);
        for(DynamicObject dyn : dys){
            Long parentId = dyn.getLong("parent.id");
            // A row whose parent is not found in hbss_orgteam produces no record; the check costs
            // one lookup per row.
            if(isExistsProjTeam(parentId)){
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(teamRelEntity);
                DynamicObject relation = serviceHelper.generateEmptyDynamicObject();
                // The record's org is the project team itself, its partner team is the parent, and
                // the relation type is the fixed id 1120.
                relation.set("org",getEntityTypeObj(dyn.getLong("projteam.id"), teamEntity));
                relation.set("coopreltypeid",getEntityTypeObj(1120L, HBSS_TEAMCOOPRELTYPE));
                relation.set("cooporgteamid",getEntityTypeObj(parentId, HBSS_ORGTEAM));
                relation.set("startdate",getDate());
                relation.set("enable", "1");
                collection.add(relation);
            }
        }
        return collection.toArray(new DynamicObject[collection.size()]);
    }

    private static boolean isExistsProjTeam(Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HBSS_ORGTEAM);
        return serviceHelper.isExists(id);
    }

    /**
     * Formats the current time to whole seconds and parses it back, so milliseconds are dropped;
     * on a ParseException it logs and returns null, which becomes the record's startdate.
     */
    private static Date getDate(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return HRDateTimeUtils.parseDate(dateFormat.format(new Date()));
        } catch (ParseException e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * Creates a new object of the given type with only its id set, used as a reference value
     * without loading the stored record.
     */
    private static DynamicObject getEntityTypeObj(Long objID, String entityType) {
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject(entityType);
        dynObj.set("id", objID);
        return dynObj;
    }
}
