/*
 * Runs enable, disable and delete operations on team cooperation relation records and decides
 * which selected records each operation may apply to. An instance from getInstance carries the
 * source app and the relation form id. Enable and disable stamp dates and the enable flag on each
 * record, build one change event per record through TeamCoopRelHisService, and save them as
 * effective history through SingleEntityHistoryFacade. Delete removes rows of the "<form id>his"
 * history entity before the relation rows. getDataNumInfo sorts records into fit and unfit groups
 * using checkOrgInfo, checkOrgValideDate and checkCoopValideInfo, and the static render methods
 * copy a cooperating team's details into a form model.
 */
package kd.hrmp.hbos.business.service.teamcooprel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.common.model.TeamCoopRelPageInfoModel;

public class OrgTeamCoopRelServiceHelper {

	private OrgTeamCoopRelServiceHelper(String sourceApp, String teamCoopRelFormId) {
		SOURCE_APP = sourceApp;
		TEAMCOOPREL_FORM_ID = teamCoopRelFormId;
	}

	/**
	 * Stored as the source app on every change event built by enableOper and disableOper.
	 */
	private final String SOURCE_APP;
	/**
	 * Entity number of the relation records; with "his" appended it also names their history
	 * entity.
	 */
	private final String TEAMCOOPREL_FORM_ID;

	/**
	 * Each call gets its own instance holding both arguments, so callers with other form ids do not
	 * share settings. The history entity used below is always teamCoopRelFormId + "his".
	 */
	public static OrgTeamCoopRelServiceHelper getInstance(String sourceApp, String teamCoopRelFormId) {
		return new OrgTeamCoopRelServiceHelper(sourceApp, teamCoopRelFormId);
	}

	/**
	 * Sets enable to 1 and startdate to now on each record in place, so callers see the new
	 * values, then saves all of them as history in one batch.
	 */
	public void enableOper(DynamicObject[] dys) {

		SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(
				TeamCoopRelHisService.genHisModel(TEAMCOOPREL_FORM_ID + "his"), "id");

		if (!ObjectUtils.isEmpty(dys)) {
			List<HistoryObjectInfoMdoel> modifyModelList = new ArrayList<>(dys.length);
			for (DynamicObject dyc : dys) {
				dyc.set("startdate", new Date());
				dyc.set("enable", "1");
				// A fresh hbos_orgbillchgevent object is made per record, because genEventObj
				// fills it with that record's id.
				DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_orgbillchgevent"));
				// The last argument names startdate as the field the history entry takes effect
				// from.
				HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(
						TeamCoopRelHisService.genEventObj(TEAMCOOPREL_FORM_ID, SOURCE_APP, dyc, "enable", dyn), dyc,
						"startdate");
				modifyModelList.add(model);
			}

			if (!ObjectUtils.isEmpty(modifyModelList)) {
				facade.batchSaveAndEffectDataHis(modifyModelList);
			}
		}
	}

	/**
	 * Works like enableOper, but skips empty entries, sets enable to 0 and enddate to now, and
	 * records a disable event; startdate is still passed as the effective field.
	 */
	public void disableOper(DynamicObject[] dys) {

		SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(
				TeamCoopRelHisService.genHisModel(TEAMCOOPREL_FORM_ID + "his"), "id");

		if (!ObjectUtils.isEmpty(dys)) {
			List<HistoryObjectInfoMdoel> modifyModelList = new ArrayList<>(dys.length);
			for (DynamicObject dyc : dys) {
				if (!ObjectUtils.isEmpty(dyc)) {
					dyc.set("enable", "0");
					dyc.set("enddate", new Date());
					DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_orgbillchgevent"));
					HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(
							TeamCoopRelHisService.genEventObj(TEAMCOOPREL_FORM_ID, SOURCE_APP, dyc, "disable", dyn), dyc,
							"startdate");
					modifyModelList.add(model);
				}
			}
			if (!ObjectUtils.isEmpty(modifyModelList)) {
				facade.batchSaveAndEffectDataHis(modifyModelList);
			}
		}
	}

	/**
	 * History rows whose bo is one of the ids are deleted first, then the relation rows with those
	 * ids.
	 */
	public void deleteOper(DynamicObject[] dys) {
		List<Long> ids = new ArrayList<>(dys.length);
		for (DynamicObject dyc : dys) {
			ids.add(dyc.getLong("id"));
		}

		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(TEAMCOOPREL_FORM_ID + "his");
		QFilter boFilter = new QFilter("bo", "in", ids);
		serviceHelper.deleteByFilter(new QFilter[]{boFilter});

		serviceHelper = new HRBaseServiceHelper(TEAMCOOPREL_FORM_ID);
		QFilter idFilter = new QFilter("id", "in", ids);
		serviceHelper.deleteByFilter(new QFilter[]{idFilter});
	}

	/**
	 * Puts each record under "fitnum" if the operation applies to it, otherwise under "nofitnum".
	 * groupingBy only creates keys that get members, so either key may be missing. The result is
	 * null for empty input or for an operKey other than enable, disable or delete. For example, on
	 * delete a record with enable 2 and one with enable 1 land under different keys.
	 */
	public Map<String, List<DynamicObject>> getDataNumInfo(DynamicObject[] dys, String operKey,
			TeamCoopRelPageInfoModel model) {
		Map<String, List<DynamicObject>> fitGroupMap = null;
		if (ObjectUtils.isEmpty(dys)) {
			return fitGroupMap;
		}
		List<DynamicObject> list = Arrays.asList(dys);
		final String fitnum = "fitnum";
		final String nofitnum = "nofitnum";
		switch (operKey) {
		case "enable":
			// 启用
			fitGroupMap = list.stream().collect(Collectors.groupingBy(billDy -> {
				String enable = billDy.getString("enable");
				// A record fits enable only when it is not already enabled, its org is enabled,
				// its start date is not before the org's effect date, and the cooperating team
				// check returns 0.
				if (!StringUtils.equals(enable, "1") && checkOrgInfo(billDy)
						&& checkOrgValideDate(billDy, model) && checkCoopValideInfo(billDy, model) == 0) {
					return fitnum;
				}
				return nofitnum;
			}));
			break;
		case "disable":
			// 禁用
			fitGroupMap = list.stream().collect(Collectors.groupingBy(billDy -> {
				String enable = billDy.getString("enable");
				if (StringUtils.equals(enable, "1")) {
					return fitnum;
				}
				return nofitnum;
			}));
			break;
		case "delete":
			// 删除
			fitGroupMap = list.stream().collect(Collectors.groupingBy(billDy -> {
				String enable = billDy.getString("enable");
				// Only records whose enable value is 2 may be deleted.
				if (!StringUtils.equals(enable, "2")) {
					return nofitnum;
				}
				return fitnum;
			}));
			break;
		default:
		}
		return fitGroupMap;
	}

	/**
	 * Returns true as soon as any record's enable equals the given value, and false for an empty
	 * array.
	 */
	public boolean checkEnableInfo(DynamicObject[] dys, String enable) {
		if (!ObjectUtils.isEmpty(dys)) {
			for (int i = 0; i < dys.length; i++) {
				DynamicObject dataEntity = dys[i];
				if (dataEntity.getString("enable").equals(enable)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only when the record has an org whose enable is 1; a null record or a missing org gives
	 * false.
	 */
	public boolean checkOrgInfo(DynamicObject dys) {
		if (!ObjectUtils.isEmpty(dys)) {
			DynamicObject org = dys.getDynamicObject("org");
			if (!ObjectUtils.isEmpty(org) && org.getString("enable").equals("1")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fails only when both dates exist and the record's start day lies before the org date read
	 * from the column named by the model. A missing org or a missing date passes.
	 */
	public boolean checkOrgValideDate(DynamicObject dys, TeamCoopRelPageInfoModel model) {
		Date currentStartDate = dys.getDate("startdate");
		DynamicObject org = dys.getDynamicObject("org");
		if (ObjectUtils.isEmpty(org)) {
			return true;
		}
		Date orgStartdate = org.getDate(model.getOrgTeamEffectDateCol());
		if (!ObjectUtils.isEmpty(currentStartDate) && !ObjectUtils.isEmpty(orgStartdate)) {
			if (HRDateTimeUtils.dayBefore(currentStartDate, orgStartdate)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns 0 when the cooperating team passes or is not found, 1 when it is not enabled, and 2
	 * when the record starts before the team's start date. The team type id picks the entity and
	 * date column: 1010 reads hbos_adminorg.effdt and 1020 reads hbos_projteambase.startdate. A
	 * missing or other type falls back to hbos_adminorg with startdate.
	 */
	public int checkCoopValideInfo(DynamicObject dys, TeamCoopRelPageInfoModel model) {
		Date currentStartDate = dys.getDate("startdate");
		DynamicObject cooporgteam = dys.getDynamicObject("cooporgteamid");
		Object pk = cooporgteam.getPkValue();
		DynamicObject orgType = cooporgteam.getDynamicObject("orgtype");

		String orgNumber = "hbos_adminorg";
		String col = "startdate";
		if (!ObjectUtils.isEmpty(orgType)) {
			Object typeNumber = orgType.get("id");
			if (StringUtils.equals("1010", typeNumber.toString())) {
				orgNumber = "hbos_adminorg";
				col = "effdt";
			} else if (StringUtils.equals("1020", typeNumber.toString())) {
				orgNumber = "hbos_projteambase";
				col = "startdate";
			} else if (StringUtils.equals("1030", typeNumber.toString())) {
				orgNumber = "hbos_virtteambase";
				col = "startdate";
			}
		}
		QFilter idFilter = new QFilter("id", "=", pk);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(orgNumber);
		QFilter[] idFilterArray = {idFilter};
		// The chosen date column is added to the selected fields so getDate(col) below can read
		// it.
		DynamicObject adminOrgDynObj = serviceHelper.queryOne("id,number,name,enable,disabledate," + col, idFilterArray);
		if (ObjectUtils.isEmpty(adminOrgDynObj)) {
			return 0;
		}
		if (!adminOrgDynObj.getString("enable").equals("1")) {
			return 1;
		}
		Date coopStartDate = adminOrgDynObj.getDate(col);
		if (!ObjectUtils.isEmpty(coopStartDate)) {
			if (HRDateTimeUtils.dayBefore(currentStartDate, coopStartDate)) {
				return 2;
			}
		}
		return 0;

	}

	/**
	 * Returns relation records whose org is among the ids of the given objects, or null when none
	 * are given.
	 */
	public DynamicObject[] getEnableOrgInfos(DynamicObject[] dys) {
		DynamicObject[] datas = null;
		if (!ObjectUtils.isEmpty(dys) && dys.length > 0) {
			List<DynamicObject> list = Arrays.asList(dys);
			List<Object> keys = new ArrayList<>(list.size());
			list.stream().forEach(dyc -> {
				keys.add(dyc.get("id"));
			});
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(TEAMCOOPREL_FORM_ID);
			QFilter filter = new QFilter("org", "in", keys);
			datas = serviceHelper.query(new QFilter[]{filter});
		}
		return datas;
	}

	/**
	 * Loads the cooperating team by id from the entity matching typeNumber and shows its number,
	 * name, status and dates. An unmatched type or a missing record leaves the model unchanged.
	 */
	public static void renderInfoByType(IDataModel model, String typeNumber, Object coopId) {
		if (StringUtils.equals("1010", typeNumber)) {
			// 行政组织
			QFilter idFilter = new QFilter("id", "=", coopId);
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
			QFilter[] idFilterArray = {idFilter};
			// For this type the start date shown is establishmentdate, not effdt, although both
			// are selected.
			DynamicObject adminOrgDynObj = serviceHelper
					.queryOne("id,number,name,enable,effdt,disabledate,establishmentdate ", idFilterArray);
			if (ObjectUtils.isEmpty(adminOrgDynObj)) {
				return;
			}
			renderCoopInfo(model, adminOrgDynObj.get("number"), adminOrgDynObj.get("name"),
					adminOrgDynObj.get("enable"), adminOrgDynObj.get("establishmentdate"),
					adminOrgDynObj.get("disabledate"));
		} else if (StringUtils.equals("1020", typeNumber)) {
			// 项目团队
			QFilter idFilter = new QFilter("id", "=", coopId);
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_projteambase");
			QFilter[] idFilterArray = {idFilter};
			DynamicObject adminOrgDynObj = serviceHelper.queryOne("id,number,name,enable,startdate,disabledate",
					idFilterArray);
			if (ObjectUtils.isEmpty(adminOrgDynObj)) {
				return;
			}
			renderCoopInfo(model, adminOrgDynObj.get("number"), adminOrgDynObj.get("name"),
					adminOrgDynObj.get("enable"), adminOrgDynObj.get("startdate"), adminOrgDynObj.get("disabledate"));
		} else if (StringUtils.equals("1030", typeNumber)) {
			// 虚拟团队
			QFilter idFilter = new QFilter("id", "=", coopId);
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_virtteambase");
			QFilter[] idFilterArray = {idFilter};
			DynamicObject adminOrgDynObj = serviceHelper.queryOne("id,number,name,enable,startdate,disabledate",
					idFilterArray);
			if (ObjectUtils.isEmpty(adminOrgDynObj)) {
				return;
			}
			renderCoopInfo(model, adminOrgDynObj.get("number"), adminOrgDynObj.get("name"),
					adminOrgDynObj.get("enable"), adminOrgDynObj.get("startdate"), adminOrgDynObj.get("disabledate"));
		}
	}

	public static void renderCoopInfo(IDataModel model, Object number, Object name, Object enable, Object effdt,
			Object enddate) {
		model.setValue("coopnumber", number);
		model.setValue("coopteamname", name);
		model.setValue("coopenable", enable);
		model.setValue("coopstartdate", effdt);
		model.setValue("coopenddate", enddate);
	}

}
