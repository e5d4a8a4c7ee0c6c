/*
 * Builds the objects the relation helpers pass to the history and page frameworks: a history
 * entity model, a filled change event record and a page model for administrative organizations.
 */
package kd.hrmp.hbos.business.service.teamcooprel;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hrmp.hbos.common.model.TeamCoopRelPageInfoModel;

public class TeamCoopRelHisService {

	/**
	 * History versions run from startdate to enddate, with vid as the version field. The caller
	 * supplies the history entity number, which OrgTeamCoopRelServiceHelper forms as the relation
	 * form id plus "his".
	 */
	public static HistoryEntityModel genHisModel(String entityName) {
		HistoryEntityModel hisModel = new HistoryEntityModel();
		hisModel.setBsedFieldName("startdate");
		hisModel.setBsledFieldName("enddate");
		hisModel.setEntityType("teamcoolrel");
		hisModel.setHisEntityNumber(entityName);
		hisModel.setHisHandlerName("kd.hr.hbp.business.history.service.CommonTimeSeqAttachService");
		hisModel.setHisInfoName(ResManager.loadKDString("团队协作关系历史","WorkRolesHisService_0",  "hrmp-hbos-business"));
		hisModel.setHistoryType("1");
		hisModel.setHisVerFieldName("vid");
		hisModel.setIndex("999");
		hisModel.setModeType("1");
		return hisModel;
	}

	/**
	 * Fills the passed event object instead of creating one. The relation's id serves as both the
	 * source bill and the event id, and the current request user is recorded as the operator.
	 */
	public static DynamicObject genEventObj(String teamCoopRelFormId, String appId, DynamicObject dyc,
			String operateType, DynamicObject dyn) {
		String userId = RequestContext.get().getUserId();
		dyn.set("sourceapp", appId);
		dyn.set("sourceentity", teamCoopRelFormId);
		dyn.set("sourcebill", dyc.getLong("id"));
		dyn.set("sourcebillentry", teamCoopRelFormId);
		dyn.set("eventcls", "A");
		dyn.set("status", "1");
		dyn.set("id", dyc.getLong("id"));
		dyn.set("changeoper", userId);
		return dyn;
	}
	
	public static TeamCoopRelPageInfoModel getTeamCoopRelPageModel() {
		TeamCoopRelPageInfoModel model = new TeamCoopRelPageInfoModel();
		model.setOrgTeamEntityNumber("hbos_adminorg");
		// checkOrgValideDate reads the org's effect date from this column.
		model.setOrgTeamEffectDateCol("establishmentdate");
		model.setModelName(ResManager.loadResFormat("行政组织", "TeamCoopRelHisService_1", "hrmp-hbos-business", new Object[0]));
		model.setEntityCode("1010");
		model.setConfirmForm("hbos_oper_confirm");
		model.setCallbackClassName("kd.hrmp.hbos.formplugin.web.teamcooprel.TeamCoopRelPageList");
		return model;
	}
}
