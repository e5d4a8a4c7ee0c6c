/*
 * Keeps the cooperation relations between virtual teams and their parents, with history. save
 * reads team structure rows for the given team ids and, for each row that has a parent, builds a
 * new enabled relation of type "1110" starting today; it saves these through
 * SingleEntityHistoryFacade, each with a change event object. disable and changeParent find
 * enabled relations by org id and close them in modifyDataForDisable, which sets status "0" and an
 * end date of today. changeParent then calls save for the same team, so the old relation is closed
 * before the new one is created. All entity names come from VirtTeamInfoModel.
 */
package kd.hrmp.hbos.business.service.virtualteam.facade;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.teamcooprel.TeamCoopRelHisService;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

public class VirtTeamCoopRelFacade {
    private static final Log logger = LogFactory.getLog(VirtTeamCoopRelFacade.class);
    /**
     * Field names and the date pattern are shared by the methods below.
     */
    private static String VIRTTEAM = "virtteam";
    private static String COOPRELTYPEID = "coopreltypeid";

    private static String ORG = "org";
    private static String COOPORGTEAMID = "cooporgteamid";
    private static String PARENT = "parent";
    private static String YYYYMMDD = "yyyy-MM-dd";
    private static String CREATOR = "creator";
    private static String CREATETIME = "createtime";
    private static String ORGTYPE = "orgtype";
    private static String STARTDATE = "startdate";

    /**
     * 保存数据
     *
     * @param ids
     * @param model
     */
    public static void save(List<Long> ids, VirtTeamInfoModel model, String appid) {
        HRBaseServiceHelper virtteamHelper = new HRBaseServiceHelper(model.getVirtTeamStructPage());
        // Selects structure rows whose virtteam is one of the ids, reading only id, virtteam and
        // parent.
        QFilter filter[] = {new QFilter(VIRTTEAM, QCP.in, ids)};
        String querystring = "id,virtteam,parent";
        DynamicObject virtteamStructs[] = virtteamHelper.query(querystring, filter);
        List<HistoryObjectInfoMdoel> newModelList = new ArrayList<>(10);
        // The history facade is built from the relation history page through
        // TeamCoopRelHisService.genHisModel and is keyed on id.
        SingleEntityHistoryFacade singleEntityHistoryFacade = new SingleEntityHistoryFacade(TeamCoopRelHisService.genHisModel(model.getVirtTeamCooprelHisPage()), "id");
        for (DynamicObject struct:virtteamStructs) {
            DynamicObject dyc = BusinessDataServiceHelper.newDynamicObject(model.getVirtTeamCooprelPage());
            // Each relation gets a fresh id from the generator for the relation page.
            dyc.set("id", getId(model));
            dyc.set(COOPRELTYPEID, "1110");
            // The org reference is a new object of the team base page that carries only the team
            // id.
            DynamicObject virtbase = BusinessDataServiceHelper.newDynamicObject(model.getVirtTeamBasePage());
            DynamicObject virtteam = struct.getDynamicObject(VIRTTEAM);
            virtbase.set("id", virtteam.getLong("id"));
            dyc.set(ORG, virtbase);
            DynamicObject virtteamParent = struct.getDynamicObject(PARENT);
            // Rows without a parent produce no relation, so a top-level team gets none.
            if (virtteamParent != null) {
                dyc.set(COOPORGTEAMID, virtteamParent);
                SimpleDateFormat stf = new SimpleDateFormat(YYYYMMDD);
                Date startdate = new Date();
                try {
                    // Keeps only today's calendar day; on ParseException the error is logged and
                    // startdate is left unset on the relation.
                    startdate = HRDateTimeUtils.parseDate(stf.format(new Date()));
                    dyc.set(STARTDATE, startdate);
                } catch (ParseException e) {
                    logger.error(e);
                }
                dyc.set(CREATOR, RequestContext.get().getUserId());
                dyc.set(CREATETIME, new Date());
                dyc.set("enable", "1");
                dyc.set(ORGTYPE, "1110");
                // A separate change event object is created for each relation, and genEventObj
                // fills it from that relation.
                DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_orgbillchgevent"));
                HistoryObjectInfoMdoel coopRelModel = new HistoryObjectInfoMdoel(genEventObj(dyc, model, appid, dyn), dyc, "startdate");
                newModelList.add(coopRelModel);
            }
        }
        // The batch call is skipped when no structure row had a parent.
        if(newModelList.size()>0) {
            singleEntityHistoryFacade.batchSaveAndEffectBoDataHis(newModelList);
        }
    }

    /**
     * 变更上下级关系
     * @param model
     */
    public static void changeParent(Long id, VirtTeamInfoModel model,String appid) {
        // Matches only enabled relations of type "1110" whose org is this team.
        QFilter filters[] = {
                new QFilter("org.id",QCP.equals,id).and(
                        new QFilter(COOPRELTYPEID,QCP.equals,"1110").and(
                                new QFilter("enable",QCP.equals,"1")
                        )
                )
        };
        // The current relation must be closed before save creates the new one from the parent now
        // stored in the structure row.
        modifyDataForDisable(model, appid, filters);
        save(Collections.singletonList(id), model,appid);
    }

    /**
     * 禁用
     * @param ids
     * @param model
     */
    public static void disable(List<Long> ids, VirtTeamInfoModel model,String appid) {
        // Unlike changeParent, this does not filter on relation type, so every enabled relation of
        // these teams is closed.
        QFilter filters[] = {
                new QFilter("org.id", QCP.in, ids)
                        .and(new QFilter("enable", QCP.equals, "1"))
        };
        modifyDataForDisable(model, appid, filters);
    }

    private static void modifyDataForDisable(VirtTeamInfoModel model, String appid, QFilter[] filters) {
        HRBaseServiceHelper teamCoopRelHelper = new HRBaseServiceHelper(model.getVirtTeamCooprelPage());
        List<HistoryObjectInfoMdoel> modifyModelList = new ArrayList<>(10);
        // Full objects are loaded so that the changed enable and enddate values are saved back
        // with the rest of the row.
        DynamicObject teamCoopRels[] = teamCoopRelHelper.loadDynamicObjectArray(filters);
        if(teamCoopRels!=null) {
            for (DynamicObject teamCoopRel : teamCoopRels) {
                teamCoopRel.set("enable", "0");
                Date enddate = new Date();
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(YYYYMMDD);
                    enddate = HRDateTimeUtils.parseDate(sdf.format(new Date()));
                    // The end date is today's calendar day; on ParseException only the status
                    // change is applied.
                    teamCoopRel.set("enddate", enddate);
                } catch (ParseException e) {
                    logger.error(e);
                }
                DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_orgbillchgevent"));
                HistoryObjectInfoMdoel modifyModel = new HistoryObjectInfoMdoel(genEventObj(teamCoopRel, model, appid, dyn), teamCoopRel, "startdate");
                modifyModelList.add(modifyModel);
            }
            SingleEntityHistoryFacade singleEntityHistoryFacade = new SingleEntityHistoryFacade(TeamCoopRelHisService.genHisModel(model.getVirtTeamCooprelHisPage()), "id");
            if (!ObjectUtils.isEmpty(modifyModelList)) {
                singleEntityHistoryFacade.batchSaveAndEffectDataHis(modifyModelList);
            }
        }
    }


    /**
     * Both the event id and sourcebill are set to the relation id, and both sourceentity and
     * sourcebillentry to the relation page; the change operator is the current user.
     */
    private static DynamicObject genEventObj(DynamicObject dyc,VirtTeamInfoModel model,String appid,DynamicObject dyn) {
        String userId = RequestContext.get().getUserId();
        dyn.set("sourceapp", appid);
        dyn.set("sourceentity", model.getVirtTeamCooprelPage());
        dyn.set("sourcebill", dyc.getLong("id"));
        dyn.set("sourcebillentry", model.getVirtTeamCooprelPage());
        dyn.set("eventcls", "A");
        dyn.set("status", "1");
        dyn.set("id", dyc.getLong("id"));
        dyn.set("changeoper", userId);
        return dyn;
    }

    private static Long getId(VirtTeamInfoModel model) {
        // Ids come from the ORM generator for the relation page, so they do not depend on the ids
        // already saved.
        return ORM.create().genLongId(model.getVirtTeamCooprelPage());
    }
}
