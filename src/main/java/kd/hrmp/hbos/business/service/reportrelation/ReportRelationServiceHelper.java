/*
 * Records changes to reporting relations in a history entity and in a separate operation record
 * entity ("hbos_reportrelred"). The save, enable, disable, update and revise entry points each
 * build one operate event per relation. Each event is stamped as effective or waiting, depending
 * on whether the relation's "enabledate" is due. The events are then routed to
 * SingleEntityHistoryFacade batch calls; changeReportRelHis chooses the call by whether a
 * last-version history row already exists. effectReportRel later picks up waiting history rows
 * whose start date has arrived and makes them effective, while deleteReportRelHis removes both the
 * history rows and the operation records keyed by relation id.
 */
package kd.hrmp.hbos.business.service.reportrelation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class ReportRelationServiceHelper {

	/**
	 * Returns the latest history version for each relation, keyed by its "bo" value, which is the
	 * relation's own id. Relations with no history row are absent from the map, so a null lookup
	 * means the relation has never been versioned. If two rows share a "bo", the one iterated last
	 * wins.
	 */
	public static Map<Long, DynamicObject> queryLastVersionReporeRel(DynamicObject[] reportRelDys, String hisPageKey) {
		HRBaseServiceHelper reportRelHisHelper = new HRBaseServiceHelper(hisPageKey);
		List<Long> boIdList = new ArrayList<Long>(reportRelDys.length);
		for (DynamicObject dy : reportRelDys) {
			Long id = dy.getLong("id");
			boIdList.add(id);
		}
		QFilter filter = new QFilter("islastversion", "=", "1");
		QFilter idFilter = new QFilter("bo", "in", boIdList);
		DynamicObject[] reportRelHisDys = reportRelHisHelper.query("bo,adminorg,role,reportingtype",
				new QFilter[] { idFilter, filter });
		Map<Long, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(reportRelHisDys.length);
		for (DynamicObject dy : reportRelHisDys) {
			Long id = dy.getLong("bo");
			resultMap.put(id, dy);
		}
		return resultMap;
	}

	/**
	 * Meant to run repeatedly: it finds waiting history rows (datastatus "0") whose start date is
	 * on or before midnight today in the system zone. Their "ce" ids are split by the "isnewbo"
	 * flag, and the two groups are passed to the facade's separate effect calls.
	 */
	public static void effectReportRel(String hisPageKey, String handlderName) {
		LocalDate today = LocalDate.now();
		ZonedDateTime zonedDateTime = today.atStartOfDay(ZoneId.systemDefault());
		// Midnight is used instead of the current instant, so rows starting any time today are
		// included.
		DynamicObject[] scheduleEffectDy = getReportRelHisDy(Date.from(zonedDateTime.toInstant()), hisPageKey);
		if (null != scheduleEffectDy && 0 != scheduleEffectDy.length) {
			List<Long> eventIdList = new ArrayList<Long>(16);
			List<Long> eventBoIdList = new ArrayList<Long>(16);
			for (DynamicObject dy : scheduleEffectDy) {
				Long ceId = dy.getLong("ce");
				boolean isNewBo = dy.getBoolean("isnewbo");
				if (isNewBo) {
					eventBoIdList.add(ceId);
				} else {
					eventIdList.add(ceId);
				}
			}
			effectReportRelHis(eventIdList, eventBoIdList, hisPageKey, handlderName);
		}

	}

	/**
	 * Each facade call runs only when its list is non-empty, so empty batches never reach the
	 * facade.
	 */
	public static void effectReportRelHis(List<Long> eventList, List<Long> eventBoList, String hisPageKey,
			String handlderName) {
		HistoryEntityModel hisEntryModel = setHistoryEntityModel(hisPageKey, handlderName);
		SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(hisEntryModel, "id");
		if (eventList.size() != 0) {
			facade.batchEffectDataHis(eventList);
		}
		if (eventBoList.size() != 0) {
			facade.batchEffectBoDataHis(eventBoList);
		}
	}

	/**
	 * Only "ce" and "isnewbo" are loaded; the returned rows carry no other fields.
	 */
	private static DynamicObject[] getReportRelHisDy(Date effectDate, String hisPageKey) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(hisPageKey);
		QFilter dateFilter = new QFilter("bsed", "<=", effectDate);
		QFilter statusFilter = new QFilter("datastatus", "=", "0");
		return helper.query("ce,isnewbo", new QFilter[] { statusFilter, dateFilter });
	}

	/**
	 * Copies the list into an array so the same routing as the other entry points in
	 * changeReportRelHis is reused.
	 */
	public static void saveReportRelHis(List<DynamicObject> reportRelDyList, String operatetype, String eventPageKey,
			String hisPageKey, String handlderName, String sourceApp) {

		DynamicObject[] reportRelDys = new DynamicObject[reportRelDyList.size()];
		for (int i = 0; i < reportRelDyList.size(); i++) {
			reportRelDys[i] = reportRelDyList.get(i);
		}
		changeReportRelHis(reportRelDys, operatetype, eventPageKey, hisPageKey, handlderName, sourceApp);
	}

	/**
	 * Overwrites "enabledate" on the passed objects with the current time before routing, so the
	 * caller's objects are changed in place.
	 */
	public static void enableReportRelHis(DynamicObject[] reportRelDys, String operatetype, String eventPageKey,
			String hisPageKey, String handlderName, String sourceApp) {
		Date date = new Date();
		Arrays.stream(reportRelDys).forEach(dyn -> dyn.set("enabledate", date));
		changeReportRelHis(reportRelDys, operatetype, eventPageKey, hisPageKey, handlderName, sourceApp);
	}

	/**
	 * Both "disabledate" and "enabledate" get the same timestamp, so the disable is versioned as a
	 * change starting now.
	 */
	public static void disableReportRelHis(DynamicObject[] reportRelDys, String operatetype, String eventPageKey,
			String hisPageKey, String handlderName, String sourceApp) {
		Date date = new Date();
		Arrays.stream(reportRelDys).forEach(dyn -> {
			dyn.set("disabledate", date);

			dyn.set("enabledate", date);
		});
		changeReportRelHis(reportRelDys, operatetype, eventPageKey, hisPageKey, handlderName, sourceApp);
	}

	/**
	 * History rows are physically deleted first. Then the operation records whose "relation"
	 * points at these ids are removed; saveRelaitionRed writes that link.
	 */
	public static void deleteReportRelHis(DynamicObject[] reportRelDys, String hisPageKey, String handlderName) {
		List<Long> boList = Lists.newArrayListWithExpectedSize(reportRelDys.length);
		for (DynamicObject dy : reportRelDys) {
			Long id = dy.getLong("id");
			boList.add(id);
		}
		HistoryEntityModel hisEntryModel = setHistoryEntityModel(hisPageKey, handlderName);
		SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(hisEntryModel, "id");
		facade.batchPhysicalDeletionDataHis(boList);

		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_reportrelred");
		QFilter relationFilter = new QFilter("relation", "in", boList);

		serviceHelper.deleteByFilter(new QFilter[] { relationFilter });
	}

	/**
	 * Unlike changeReportRelHis, this does not look up existing history. Effective relations
	 * always go to batchModifyAndEffectBoDataHis, and pending ones to batchAddNewDataHis.
	 */
	public static void updateReportRelHis(List<DynamicObject> reportRelDyList, String operatetype, String eventPageKey,
			String hisPageKey, String handlderName, String sourceApp) {
		HistoryEntityModel hisEntryModel = setHistoryEntityModel(hisPageKey, handlderName);
		SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(hisEntryModel, "id");

		List<HistoryObjectInfoMdoel> newhisObjList = new ArrayList<HistoryObjectInfoMdoel>();
		List<HistoryObjectInfoMdoel> modifyHisObjList = new ArrayList<HistoryObjectInfoMdoel>();

		for (DynamicObject reportRelDy : reportRelDyList) {

			Long reportRelId = reportRelDy.getLong("id");
			Date effectDate = reportRelDy.getDate("enabledate");
			boolean isEffect = isEffect(effectDate);
			DynamicObject eventDy = setOperateEvent(reportRelId, isEffect, eventPageKey, operatetype, sourceApp);
			HistoryObjectInfoMdoel hisObjInfoModel = new HistoryObjectInfoMdoel(eventDy, reportRelDy, "enabledate");

			if (isEffect) {
				modifyHisObjList.add(hisObjInfoModel);
			} else {
				newhisObjList.add(hisObjInfoModel);
			}

		}
		if (newhisObjList.size() != 0) {
			facade.batchAddNewDataHis(newhisObjList);
		}
		if (modifyHisObjList.size() != 0) {
			facade.batchModifyAndEffectBoDataHis(modifyHisObjList);
		}
	}

	/**
	 * Every relation's existing history is logically deleted before new versions are written, so
	 * the revised values replace the old chain rather than extend it.
	 */
	public static void saveReviseReportRel(DynamicObject[] reportRelDys, String operatetype, String eventPageKey,
			String hisPageKey, String handlderName, String sourceApp) {

		List<HistoryObjectInfoMdoel> newBohisObjList = new ArrayList<HistoryObjectInfoMdoel>();
		List<HistoryObjectInfoMdoel> effectBohisObjList = new ArrayList<HistoryObjectInfoMdoel>();

		List<Long> boList = Lists.newArrayListWithExpectedSize(reportRelDys.length);

		for (DynamicObject reportRelDy : reportRelDys) {

			Long reportRelId = reportRelDy.getLong("id");
			Date effectDate = reportRelDy.getDate("enabledate");
			boolean isEffect = isEffect(effectDate);
			DynamicObject eventDy = setOperateEvent(reportRelId, isEffect, eventPageKey, operatetype, sourceApp);
			HistoryObjectInfoMdoel hisObjInfoModel = new HistoryObjectInfoMdoel(eventDy, reportRelDy, "enabledate");

			if (isEffect) {
				effectBohisObjList.add(hisObjInfoModel);
			} else {
				newBohisObjList.add(hisObjInfoModel);
			}
			// Every id is collected, whether effective or pending, because the logical deletion
			// below covers all of them.
			boList.add(reportRelId);
		}

		HistoryEntityModel hisEntryModel = setHistoryEntityModel(hisPageKey, handlderName);
		SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(hisEntryModel, "id");

		facade.batchLogicDeletionDataHis(boList);
		if (newBohisObjList.size() != 0) {
			// Runs before batchAddNewBoDataHis. It therefore changes only the events already
			// stored with status "0" for these relations at that moment.
			updateReportRelEvent(newBohisObjList, eventPageKey);
			facade.batchAddNewBoDataHis(newBohisObjList);

		}
		if (effectBohisObjList.size() != 0) {

			facade.batchSaveAndEffectBoDataHis(effectBohisObjList);

		}
	}

	/**
	 * Marks the earlier waiting events of the pending relations with operatetype "3". The relation
	 * ids come from each model's modified object, which is the relation passed in when the model
	 * was built.
	 */
	private static void updateReportRelEvent(List<HistoryObjectInfoMdoel> newBohisObjList, String eventPageKey) {
		List<Long> idList = new ArrayList<Long>(newBohisObjList.size());
		for (HistoryObjectInfoMdoel hisObjInfoMdoel : newBohisObjList) {
			DynamicObject reportRelDy = hisObjInfoMdoel.getModifiedDynObj();
			Long reportRelId = reportRelDy.getLong("id");
			idList.add(reportRelId);
		}
		DynamicObject[] eventDys = queryWaitEffectEventBySourceBo(idList, eventPageKey);
		for (DynamicObject dy : eventDys) {
			dy.set("operatetype", "3");
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(eventPageKey);
		helper.update(eventDys);
	}

	/**
	 * Status "0" is the waiting value that setOperateEvent gives to events whose relation is not
	 * yet due. Only "operatetype" is loaded, which is the one field updateReportRelEvent changes.
	 */
	public static DynamicObject[] queryWaitEffectEventBySourceBo(List<Long> idList, String eventPageKey) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(eventPageKey);
		QFilter boFilter = new QFilter("sourcebo", "in", idList);
		QFilter filter = new QFilter("status", "=", "0");
		return helper.query("operatetype", new QFilter[] { boFilter, filter });
	}

	/**
	 * Routes each relation into one of four lists. With no last-version row, it goes to a "Bo"
	 * list (new object); otherwise it goes to a plain list (new version of an existing object).
	 * Within each, effective relations are split from pending ones. Example: relation 7 with no
	 * history and enabledate in the past lands in effectBohisObjList.
	 */
	public static void changeReportRelHis(DynamicObject[] reportRelDys, String operatetype, String eventPageKey,
			String hisPageKey, String handlderName, String sourceApp) {
		List<HistoryObjectInfoMdoel> hisObjList = new ArrayList<HistoryObjectInfoMdoel>();
		List<HistoryObjectInfoMdoel> newBohisObjList = new ArrayList<HistoryObjectInfoMdoel>();
		List<HistoryObjectInfoMdoel> effectHisObjList = new ArrayList<HistoryObjectInfoMdoel>();
		List<HistoryObjectInfoMdoel> effectBohisObjList = new ArrayList<HistoryObjectInfoMdoel>();
		// Looked up once for the whole batch, so the loop does no per-row queries.
		Map<Long, DynamicObject> reportRelHisMap = queryLastVersionReporeRel(reportRelDys, hisPageKey);
		for (DynamicObject reportRelDy : reportRelDys) {
			Long reportRelId = reportRelDy.getLong("id");
			Date effectDate = reportRelDy.getDate("enabledate");
			boolean isEffect = isEffect(effectDate);
			DynamicObject eventDy = setOperateEvent(reportRelId, isEffect, eventPageKey, operatetype, sourceApp);
			HistoryObjectInfoMdoel hisObjInfoModel = new HistoryObjectInfoMdoel(eventDy, reportRelDy, "enabledate");
			if (null == reportRelHisMap.get(reportRelId)) {
				if (isEffect) {
					effectBohisObjList.add(hisObjInfoModel);
				} else {
					newBohisObjList.add(hisObjInfoModel);
				}

			} else {
				if (isEffect) {
					effectHisObjList.add(hisObjInfoModel);
				} else if (!isEffect) {
					hisObjList.add(hisObjInfoModel);
				}
			}
		}

		HistoryEntityModel hisEntryModel = setHistoryEntityModel(hisPageKey, handlderName);
		SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(hisEntryModel, "id");
		setFacadeList(hisObjList, newBohisObjList, effectHisObjList, effectBohisObjList, facade);
	}

	/**
	 * Returns false only when adminorg, role and reportingtype ids all equal those of the history
	 * row; any one difference makes it true.
	 */
	private static boolean isNewReportRelBo(DynamicObject reportRelHisDy, DynamicObject reportRelDy) {
		boolean isNewBo = true;
		Long hisAdminOrgId = reportRelHisDy.getLong("adminorg.id");
		Long adminOrgId = reportRelDy.getLong("adminorg.id");
		Long hisRoleId = reportRelHisDy.getLong("role.id");
		Long roleId = reportRelDy.getLong("role.id");
		Long hisReportingTypeId = reportRelHisDy.getLong("reportingtype.id");
		Long reportingTypeId = reportRelDy.getLong("reportingtype.id");
		if (Long.compare(adminOrgId, hisAdminOrgId) == 0 && Long.compare(roleId, hisRoleId) == 0
				&& Long.compare(reportingTypeId, hisReportingTypeId) == 0) {
			isNewBo = false;
		}
		return isNewBo;
	}

	/**
	 * Calls run in a fixed order: effective existing objects, effective new objects, pending
	 * existing objects, then pending new objects. Each call is skipped when its list is empty.
	 */
	private static void setFacadeList(List<HistoryObjectInfoMdoel> hisObjList,
			List<HistoryObjectInfoMdoel> newBohisObjList, List<HistoryObjectInfoMdoel> effectHisObjList,
			List<HistoryObjectInfoMdoel> effectBohisObjList, SingleEntityHistoryFacade facade) {
		if (effectHisObjList.size() != 0) {
			facade.batchSaveAndEffectDataHis(effectHisObjList);
		}
		if (effectBohisObjList.size() != 0) {
			facade.batchSaveAndEffectBoDataHis(effectBohisObjList);
		}
		if (hisObjList.size() != 0) {
			facade.batchAddNewDataHis(hisObjList);
		}
		if (newBohisObjList.size() != 0) {
			facade.batchAddNewBoDataHis(newBohisObjList);
		}
	}

	/**
	 * Binds the facade to the history entity and its handler. The range fields are "bred"/"brled"
	 * and the version field is "vid".
	 */
	private static HistoryEntityModel setHistoryEntityModel(String hisPageKey, String handlderName) {
		HistoryEntityModel hisEntryModel = new HistoryEntityModel();
		hisEntryModel.setHisEntityNumber(hisPageKey);
		hisEntryModel.setBsedFieldName("bred");
		hisEntryModel.setBsledFieldName("brled");
		hisEntryModel.setHisHandlerName(handlderName);
		hisEntryModel.setHisVerFieldName("vid");
		return hisEntryModel;
	}

	/**
	 * The current time is truncated to the start of today before comparing, so the time of day is
	 * not part of the check.
	 */
	private static boolean isEffect(Date effectDate) {
		boolean isEffect = true;
		Date nowDate = new Date();
		nowDate = HRDateTimeUtils.getTrancateDateFromDate(nowDate);

		// Returns false only when dateDiff from the start of today to the effect date is positive;
		// those records take the pending add paths instead of the save-and-effect paths.
		if (HRDateTimeUtils.dateDiff(nowDate, effectDate) > 0) {
			isEffect = false;
		} else {
			isEffect = true;
		}
		return isEffect;
	}

	/**
	 * Builds an unsaved event object of the given entity type. The current user and a single
	 * timestamp are written into the creator, modifier and operator fields. "sourceentity"
	 * receives the event entity key itself, and "sourcebo" links the event back to the relation
	 * id.
	 */
	public static DynamicObject setOperateEvent(Long pkId, boolean isEffect, String pageEntity, String operatetype,
			String sourceApp) {
		DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(pageEntity));
		String userId = RequestContext.get().getUserId();
		Date curDate = new Date();
		dyn.set("creator", userId);
		dyn.set("createtime", curDate);
		dyn.set("modifier", userId);
		dyn.set("modifytime", curDate);
		dyn.set("operateuser", userId);
		dyn.set("operatedate", curDate);
		dyn.set("sourceapp", sourceApp);
		dyn.set("sourceentity", pageEntity);
		dyn.set("sourcebo", pkId);
		dyn.set("operatetype", operatetype);
		dyn.set("eventcls", "1");
		// Status "1" marks the event as already effective; "0" marks it waiting, which is what
		// queryWaitEffectEventBySourceBo later filters on.
		if (isEffect) {
			dyn.set("status", "1");
		} else {
			dyn.set("status", "0");
		}

		return dyn;
	}

	/**
	 * Finds the effective history row of one relation whose start date "bsed" is the calendar day
	 * of effectTime. Only rows with datastatus "1" or "2" are matched, and queryOne returns a
	 * single row.
	 */
	public static DynamicObject queryReportRelHisByEffectTime(Date effectTime, Object pkId) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Formatting to "yyyy-MM-dd" and parsing back drops the time of day. For example, 14:30 on
        // some day becomes midnight of that day in the default zone, which matches a date-only
        // "bsed".
        String s= sdf.format(effectTime);

        Date date = sdf.parse(s);

		HRBaseServiceHelper hisHelper = new HRBaseServiceHelper("hbos_reportrelhis");
		QFilter boFilter = new QFilter("bo", "=", pkId);
		QFilter filter = new QFilter("bsed", "=", date);
		QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
		return hisHelper.queryOne(new QFilter[] { boFilter, filter, statusFilter });
	}

	/**
	 * Writes one operation record per relation in a single save. Ids are pre-generated for the
	 * whole batch, and all fields named by pageNumber's entity are copied except "billno" and
	 * "id".
	 */
	public static void saveRelaitionRed(String opType, DynamicObject[] dys, String pageNumber) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_reportrelred");
		// Ids are reserved in one call, and longIds[i] is paired with dys[i].
		long[] longIds = DBServiceHelper.genLongIds("hbos_reportrelred", dys.length);
		List<DynamicObject> records = Lists.newArrayListWithCapacity(dys.length);
		DynamicObject empty = serviceHelper.generateEmptyDynamicObject();
		List<String> fieldsNames = HistoryEntityUtils.getFieldsNameList(pageNumber);
		for (int i = 0; i < dys.length; i++) {
			DynamicObject dy = dys[i];
			DynamicObject red = new DynamicObject(empty.getDynamicObjectType());
			copyFieldsValue(dy, red, fieldsNames);
			// Unlike isEffect, this compares against the exact current instant. A relation enabled
			// later today is therefore stored with datastatus "0".
			if (dy.getDate("enabledate").after(new Date())) {
				red.set("datastatus", "0");
			} else {
				red.set("datastatus", "1");
			}
			red.set("operatetype", opType);
			// "relation" holds the source relation id, which is the key deleteReportRelHis uses to
			// remove these records.
			red.set("relation", dy.get("id"));
			red.set("operator", RequestContext.get().getUserId());
			red.set("operatedate", new Date());
			red.set("id", longIds[i]);
			records.add(red);
		}
		serviceHelper.save(records.stream().toArray(size -> {
			return new DynamicObject[size];
		}));
	}

	/**
	 * Loads full reporting relation objects for the given ids; ids with no match are simply
	 * missing from the result.
	 */
	public static DynamicObject[] queryReportRelsById(List<Long> ids) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_reportingrelation");
		QFilter idFilter = new QFilter("id", "in", ids);
		return serviceHelper.query(new QFilter[] { idFilter });
	}

	/**
	 * Fields in the ignore set are skipped, so the target keeps its own id and billno. Every other
	 * listed field is copied from the source by name.
	 */
	private static void copyFieldsValue(DynamicObject fromObj, DynamicObject toObj, List<String> fieldsNames) {
		Set<String> ignoreKeySet = getIgnoreKeysSet();

		fieldsNames.forEach(fieldsName -> {
			if (!ignoreKeySet.contains(fieldsName)) {
				toObj.set(fieldsName, fromObj.get(fieldsName));
			}

		});
	}

	/**
	 * Builds a new mutable set on each call, so a caller changing it does not affect other
	 * callers.
	 */
	public static Set<String> getIgnoreKeysSet() {
		Set<String> set = new HashSet<String>();
		set.add("billno");
		set.add("id");
		return set;
	}
}
