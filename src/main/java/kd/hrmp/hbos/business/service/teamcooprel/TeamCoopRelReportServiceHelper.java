/*
 * Maintains records that link an org to a cooperating org team under relation type 1110, each with
 * an enable state and start and end dates. All three public entry points first validate the input
 * rows with checkDycCol and stop with a failed OperationResult on the first problem found.
 * changeReportTeamCoopRel makes the stored set match the rows. It loads the orgs' current records,
 * creates records for pairs not yet stored, then ends every loaded record absent from the rows and
 * re-enables matching disabled ones. enableTeamCoopRel and disableReportTeamCoopRel only flip the
 * enable state of records matching the given pairs, and every write goes through the history
 * facade.
 */
package kd.hrmp.hbos.business.service.teamcooprel;

import org.apache.commons.lang3.ObjectUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

import org.apache.commons.lang3.StringUtils;

public class TeamCoopRelReportServiceHelper {
    private static final Log logger = LogFactory.getLog(TeamCoopRelReportServiceHelper.class);

    /**
     * Order matters: the current records are loaded once, before the insert, so records created in
     * this call are not among those getModifyData ends. Example: stored (A,T1,enabled) and
     * (A,T2,enabled), rows [(A,T1)]. No new record is made, T1 is skipped as already enabled, and
     * T2 is saved with enable 0 and today's end date. Rows [(A,T3)] would instead add a new record
     * and end both T1 and T2.
     */
    public static OperationResult changeReportTeamCoopRel(String billEntityType, String orgEntityType, DynamicObject[] data){
        //校验
        OperationResult result = new OperationResult();
        String resultInfo = checkDycCol(data);
        result.setSuccess(true);
        // On a validation failure the result fails, the message goes into both the error list and
        // the result message, and the method returns before anything is loaded or saved.
        if(!ObjectUtils.isEmpty(resultInfo)){
            result.setSuccess(false);
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setMessage(resultInfo);
            errorInfo.setLevel(ErrorLevel.Error);
            result.getAllErrorInfo().add(errorInfo);
            result.setMessage(resultInfo);
            logger.error(resultInfo);
            return result;
        }
        //新增
        DynamicObject[] currentReportTeamRel = getCurrentReportTeamCoopRelById(billEntityType, data);
        DynamicObject[] newDys = getNewData(billEntityType, orgEntityType, currentReportTeamRel, data);
        if(!ObjectUtils.isEmpty(newDys)){
            //保存组织协作关系记录
            saveTeamCoopRel(billEntityType, newDys);
        }
        //修改
        DynamicObject[] modifyDys = getModifyData(orgEntityType, currentReportTeamRel, data);
        if(!ObjectUtils.isEmpty(modifyDys)){
            updateTeamCoopRel(billEntityType, modifyDys);
        }
        return result;
    }

    /**
     * A row counts as already stored when some loaded record has the same org id and the same team
     * id, compared as strings, with a missing team id read as "0" on both sides. A row matching a
     * disabled record gets no new record, because getModifyData re-enables that record in the same
     * call. Rows are checked only against loaded records, not against each other, so two identical
     * unmatched rows produce two new records.
     */
    static DynamicObject[] getNewData(String billEntityType, String orgEntityType, DynamicObject[] currentReportTeamRel, DynamicObject[] data){
        DynamicObjectCollection newDys = new DynamicObjectCollection();
        for(DynamicObject addItem : data){
            boolean isExist = false;
            if(!ObjectUtils.isEmpty(currentReportTeamRel)){
                String coopTeamId_dyc = "-1";
                String coopTeamId_addItem = "-1";
                //判断是否有旧协作关系
                for(DynamicObject dyc : currentReportTeamRel){
                    coopTeamId_dyc = ObjectUtils.isEmpty(dyc.get("cooporgteamid.id"))
                                    ? "0"
                                    : dyc.get("cooporgteamid.id").toString();
                    coopTeamId_addItem = ObjectUtils.isEmpty(addItem.get("cooporgteamid.id"))
                                    ? "0"
                                    : addItem.get("cooporgteamid.id").toString();
                    if (StringUtils.equals(dyc.get("org.id").toString(), addItem.get("org.id").toString())
                            && !StringUtils.equals(coopTeamId_dyc, "-1") && !StringUtils.equals(coopTeamId_addItem, "-1")
                            && StringUtils.equals(coopTeamId_dyc, coopTeamId_addItem)) {
                        isExist = true;
                    }
                }
            }
            if(!isExist){
                //新增汇报组织协作关系记录
                DynamicObject dyc = initReportTeamCoopRel(billEntityType, orgEntityType,
                                                addItem.get("org.id"),
                                                addItem.get("cooporgteamid.id"),
                                                addItem.get("startdate"),
                                                addItem.get("enable"));
                newDys.add(dyc);
            }
        }
        return newDys.toArray(new DynamicObject[0]);
    }

    /**
     * The loaded records are changed in place, including those left out of the result, so after
     * this call the array no longer mirrors what is stored.
     */
    static DynamicObject[] getModifyData(String orgEntityType, DynamicObject[] currentReportTeamRel, DynamicObject[] data){
        DynamicObjectCollection modifyDys = new DynamicObjectCollection();
        if (!ObjectUtils.isEmpty(currentReportTeamRel)) {
            // Every loaded record is ended first, with enable "0" and today's end date. It is
            // switched back on only when some data row has the same org and team. In that case its
            // start date comes from the row, or is today when the row has none. The loop stops at
            // the first matching row. A record that was already enabled and matches is not saved.
            for (DynamicObject dyc : currentReportTeamRel) {
                String coopTeamId_dyc = "-1";
                String coopTeamId_addItem = "-1";
                boolean isEnable = false;
                // Read before the reset below, so the check at a match still sees the stored state
                // rather than "0".
                String oldEnable = dyc.getString("enable");
                //结束原组织协作关系
                dyc.set("enable", "0");
                dyc.set("enddate", new Date());
                for (DynamicObject addItem : data) {
                    //开启新组织协作关系
                    coopTeamId_dyc = ObjectUtils.isEmpty(dyc.get("cooporgteamid.id"))
                            ? "0"
                            : dyc.get("cooporgteamid.id").toString();
                    coopTeamId_addItem = ObjectUtils.isEmpty(addItem.get("cooporgteamid.id"))
                            ? "0"
                            : addItem.get("cooporgteamid.id").toString();
                    if (StringUtils.equals(dyc.get("org.id").toString(), addItem.get("org.id").toString())
                            && !StringUtils.equals(coopTeamId_dyc, "-1") && !StringUtils.equals(coopTeamId_addItem, "-1")
                            && StringUtils.equals(coopTeamId_dyc, coopTeamId_addItem)) {
                        //存在此组织协作关系
                        if(StringUtils.equals(oldEnable, "1")){
                            isEnable = true;
                        }
                        dyc.set("enable", "1");
                        Date eff = addItem.getDate("startdate");
                        dyc.set("startdate", ObjectUtils.isEmpty(eff) ? new Date() : eff);
                        break;
                    }
                }
                if(!isEnable){
                    modifyDys.add(dyc);
                }
            }
        }
        return modifyDys.toArray(new DynamicObject[0]);
    }

    /**
     * Example: rows [(A,T1),(A,T2)] where only (A,T1) has a record in state "0" or "2". That
     * record gets enable "1" and today's start date, the call succeeds, and (A,T2) is ignored.
     * Records already in state "1" are not touched.
     */
    public static OperationResult enableTeamCoopRel(String billEntityType, String orgEntityType, DynamicObject[] data){
        //校验
        OperationResult result = new OperationResult();
        String resultInfo = checkDycCol(data);
        if(!ObjectUtils.isEmpty(resultInfo)){
            result.setSuccess(false);
            result.setMessage(resultInfo);
            logger.error(resultInfo);
            return result;
        }

        DynamicObject[] currentReportTeamRel = getTeamCoopRelByIds(billEntityType, data, "0", "2");
        if(!ObjectUtils.isEmpty(currentReportTeamRel)) {
            for (DynamicObject info : currentReportTeamRel) {
                info.set("enable", "1");
                info.set("startdate", new Date());
            }
            updateTeamCoopRel(billEntityType, currentReportTeamRel);
            result.setSuccess(true);
            return result;
        }

        // Reached when none of the given org and team pairs has a record in state "0" or "2". This
        // is reported as a failure.
        result.setSuccess(false);
        result.setMessage(ResManager.loadKDString("没有此关系数据", "TeamCoopRelReportFacade_4","hrmp-hbos-business",new Object[0]));
        logger.error(resultInfo);
        return result;
    }

    /**
     * Only records in state "1" are ended. Records in other states and pairs with no record are
     * ignored, and the result is a success even when nothing matched.
     */
    public static OperationResult disableReportTeamCoopRel(String billEntityType, String orgEntityType, DynamicObject[] data){
        //校验
        OperationResult result = new OperationResult();
        String resultInfo = checkDycCol(data);
        if(!ObjectUtils.isEmpty(resultInfo)){
            result.setSuccess(false);
            result.setMessage(resultInfo);
            logger.error(resultInfo);
            return result;
        }
        //失效汇报组织协作关系
        DynamicObject[] currentReportTeamRel = getTeamCoopRelByIds(billEntityType, data, "1");
        if(!ObjectUtils.isEmpty(currentReportTeamRel)) {
            for (DynamicObject info : currentReportTeamRel) {
                info.set("enable", "0");
                info.set("enddate", new Date());
            }
            updateTeamCoopRel(billEntityType, currentReportTeamRel);
        }
        result.setSuccess(true);
        return result;
    }

    /**
     * Builds an unsaved record with a fresh id from ORM.genLongId. Org, team and relation type are
     * set as id-only references built by genDycObject, and the type is always 1110, the value the
     * queries filter on. A missing start date becomes now and a missing enable becomes "1".
     */
    public static DynamicObject initReportTeamCoopRel(String billEntityType, String orgEntityType, Object orgId, Object cooporgteamid, Object startDate, Object enable){
        DynamicObject dyc = new DynamicObject(MetadataServiceHelper.getDataEntityType(billEntityType));
        dyc.set("id", ORM.create().genLongId(billEntityType));
        dyc.set("org", genDycObject(orgEntityType, orgId));
        dyc.set("coopreltypeid", genDycObject("hbss_teamcoopreltype", "1110"));
        dyc.set("cooporgteamid", genDycObject("hbss_orgteam", cooporgteamid));
        dyc.set("startdate", ObjectUtils.isEmpty(startDate) ? new Date() : startDate);
        dyc.set("enable", ObjectUtils.isEmpty(enable) ? "1" : enable);
        return dyc;
    }

    /**
     * Returns the message of the first failing check, tested in this order: null or empty array,
     * null element, missing org, missing cooperation team. An empty string means every row passed.
     * Rows are checked one at a time, so a bad later row is reported only once all earlier rows
     * pass.
     */
    static String checkDycCol(DynamicObject[] dyc){
        String resultInfo = "";
        if(ObjectUtils.isEmpty(dyc)){
            return ResManager.loadKDString("数据不能为空", "TeamCoopRelReportFacade_1","hrmp-hbos-business",new Object[0]);
        }else{
            for(DynamicObject object : dyc){
                if(ObjectUtils.isEmpty(object)){
                    return ResManager.loadKDString("数据不能为空", "TeamCoopRelReportFacade_1","hrmp-hbos-business",new Object[0]);
                }
                if(ObjectUtils.isEmpty(object.get("org"))){
                    return ResManager.loadKDString("当前组织不能为空", "TeamCoopRelReportFacade_2","hrmp-hbos-business",new Object[0]);
                }
                if(ObjectUtils.isEmpty(object.get("cooporgteamid"))){
                    return ResManager.loadKDString("协作组织不能为空", "TeamCoopRelReportFacade_3","hrmp-hbos-business",new Object[0]);
                }
            }
        }
        return resultInfo;
    }

    public void disableCurrentCoop(String billEntityType){
        HRBaseServiceHelper helper = new HRBaseServiceHelper(billEntityType);
        QFilter[] filters = {};
        helper.query(filters);
    }

    /**
     * Returns null rather than an empty array for null or empty input. getNewData and
     * getModifyData both treat null as "no records". Org ids are collected as given, without
     * removing duplicates.
     */
    public static DynamicObject[] getCurrentReportTeamCoopRelById(String billEntityType, DynamicObject[] datas){
        if(ObjectUtils.isEmpty(datas)) {
            return null;
        }
        List<Object> ids = new ArrayList<>(datas.length);
        for(DynamicObject object : datas){
            ids.add(object.get("org.id"));
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billEntityType);
        QFilter orgFilter = new QFilter("org", "in", ids);
        QFilter reportTypeFilter = new QFilter("coopreltypeid", "=", "1110");
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{orgFilter, reportTypeFilter});
    }

    private static DynamicObject[] getTeamCoopRelByIds(String billEntityType, DynamicObject[] datas, String... enable){
        // The OR chain starts from a condition comparing a value with itself by "!=", so it adds
        // nothing of its own. Each row then adds its own "org and cooperation team equal the
        // row's, type 1110 and enable in the given states" clause, and any one clause can match.
        QFilter filter = new QFilter("1010", "!=", "1010");
        // datas is not null-checked here; both callers reach this only after checkDycCol has
        // rejected null or empty input.
        for(DynamicObject object: datas) {
            QFilter f = new QFilter("org", "=", object.get("org.id"));
            f.and(new QFilter("cooporgteamid", "=", object.get("cooporgteamid.id")));
            f.and(new QFilter("coopreltypeid", "=", "1110"));
            f.and(new QFilter("enable", "in", enable));
            filter.or(f);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billEntityType);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * dys must not be null, since its length sizes the list. Each record gets its own empty
     * change-event object of type hbos_orgbillchgevent, with startdate passed as the date field of
     * its history entry. The event is built for entity hbos_teamcooprel whatever billEntityType
     * is, while the history model comes from billEntityType plus "his".
     */
    public static void saveTeamCoopRel(String billEntityType,  DynamicObject[] dys){
        //保存组织协作关系记录
        SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(TeamCoopRelHisService.genHisModel(billEntityType + "his"), "id");
        List<HistoryObjectInfoMdoel> newModelList = new ArrayList<>(dys.length);
        // 保存记录
        for(DynamicObject dyc : dys){
            DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_orgbillchgevent"));
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(TeamCoopRelHisService.genEventObj("hbos_teamcooprel", "hbos", dyc, "save", dyn), dyc, "startdate");
            newModelList.add(model);
        }
        facade.batchSaveAndEffectBoDataHis(newModelList);
    }

    /**
     * Built the same way as saveTeamCoopRel, but the event uses billEntityType itself and the
     * batch goes through batchSaveAndEffectDataHis. This is the path this class uses for records
     * loaded from storage.
     */
    public static void updateTeamCoopRel(String billEntityType, DynamicObject[] dys){
        //保存组织协作关系记录
        SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(TeamCoopRelHisService.genHisModel(billEntityType + "his"), "id");
        List<HistoryObjectInfoMdoel> modifyModelList = new ArrayList<>(dys.length);
        // 保存记录
        for(DynamicObject dyc : dys){
            DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_orgbillchgevent"));
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(TeamCoopRelHisService.genEventObj(billEntityType, "hbos", dyc, "save", dyn), dyc, "startdate");
            modifyModelList.add(model);
        }
        facade.batchSaveAndEffectDataHis(modifyModelList);
    }

    /**
     * Creates an unsaved object of the given entity type holding only its id; it serves as the
     * reference value for the org, team and relation-type fields.
     */
    public static DynamicObject genDycObject(String type, Object pk){
        DynamicObject dyc = new DynamicObject(MetadataServiceHelper.getDataEntityType(type));
        dyc.set("id", pk);
        return dyc;
    }
}
