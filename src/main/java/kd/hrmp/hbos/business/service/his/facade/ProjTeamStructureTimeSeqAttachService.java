/*
 * Computes the structure long number ("structlongnumber") of each project team structure history
 * record before it is saved, and passes long-number changes on to related history pages. Both
 * beforeAddNewBoDataHis and the three-list setStructLongNumberToHisDyn follow the same path. They
 * read each team's struct number from the base history entity, find each parent's stored long
 * number in the structure history entity, and fill parents that are missing by walking the parent
 * chain inside the batch. Each record then gets "parentLongNumber!ownStructNumber". After a save,
 * the change hooks run the long-number facades, and afterSaveAndEffectBoDataHis copies parent ids
 * back to the structure page records. All entity numbers come from the shared
 * projectTeamPageInfoModel.
 */
package kd.hrmp.hbos.business.service.his.facade;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.OrgStructureLongNumberChangeFacade;
import kd.hr.hbp.business.history.service.OrgStructureTimeSeqAttachService;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryLongNumberChangeModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

public class ProjTeamStructureTimeSeqAttachService extends OrgStructureTimeSeqAttachService {

	private static Log logger = LogFactory.getLog(ProjTeamStructureTimeSeqAttachService.class);
	/**
	 * Read by most overrides below; it is assigned from getProjectTeamPageInfo when the service is
	 * created.
	 */
	protected ProjectTeamPageInfoModel projectTeamPageInfoModel = getProjectTeamPageInfo();

	/**
	 * Called from the field initializer, so an override in a subclass runs before that subclass's
	 * own fields are assigned.
	 */
	protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
		return new ProjectTeamPageInfoModel();
	}

	/**
	 * Every history entity number maps to the same project team structure page number from the
	 * page-info model.
	 */
	@Override
	protected String getEntityNumber(String hisEntityNumber) {
		return projectTeamPageInfoModel.getProjectTeamStructPageNumber();
	}

	/**
	 * Field on each history record that holds the project team id; it is used to collect team ids
	 * and as the key field when querying the structure history entity.
	 */
	@Override
	protected String getMainEntityField() {
		return "projteam";
	}

	/**
	 * Structure history entity that getParentStructNumberMap queries for the long numbers already
	 * stored for parent teams.
	 */
	protected String getOrgBaseInfoHisEntitNumber() {
		return projectTeamPageInfoModel.getProjectTeamStructHisNumber();
	}

	/**
	 * A new set is built on each call, so a caller that changes the returned set does not affect
	 * later calls.
	 */
	@Override
	protected Set<String> getSpecialIgnoreKeySet() {
		Set<String> keySet = new HashSet<>();

		keySet.add("sortcode");
		keySet.add("fullname");
		keySet.add("longnumber");
		keySet.add("level");

		return keySet;
	}

	/**
	 * The order matters: parent long numbers are resolved against the current struct numbers, and
	 * only then is each record's own long number written.
	 */
	@Override
	protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        @SuppressWarnings("unchecked")
		List<Long> projTeamIdList = Arrays.stream(hisDyList.toArray(new DynamicObject[0]))
                .map(hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getMainEntityField()))
                .collect(Collectors.toList());
        // Team id to structnumber, taken from rows of the base history entity; it supplies each
        // record's own segment and the segments of parents inside the batch.
        Map<Long, String> currentStructNumberMap = getProjTeamStructNumberMap(projTeamIdList);
        Map<Long, String> parentStructNumberMap = getParentStructNumberMap(hisDyList, currentStructNumberMap);
        setStructLongNumberToHisDyn(hisDyList, parentStructNumberMap, currentStructNumberMap);
	}

	/**
	 * Recomputes the long numbers from the history records themselves, with the same three steps
	 * as beforeAddNewBoDataHis.
	 */
	@Override
	protected void setStructLongNumberToHisDyn(List<Long> orgIdList, List<Long> parentIdList, List<DynamicObject> hisDynList) {
		List<Long> projTeamIdList = Arrays.stream(hisDynList.toArray(new DynamicObject[0]))
                .map(hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getMainEntityField()))
                .collect(Collectors.toList());
        Map<Long, String> currentStructNumberMap = getProjTeamStructNumberMap(projTeamIdList);
        Map<Long, String> parentStructNumberMap = getParentStructNumberMap(hisDynList, currentStructNumberMap);
        setStructLongNumberToHisDyn(hisDynList, parentStructNumberMap, currentStructNumberMap);
	}

	/**
	 * Sets up OrgStructureLongNumberChangeFacade so that a changed structlongnumber is saved on
	 * the structure history entity and is also passed to the project long-number and sort-code
	 * history pages.
	 */
	@Override
	protected void afterStructLongNumberChanged(List<DynamicObject> updateOldHisDyList, List<DynamicObject> newHisDyList,
			List<DynamicObject> hisDyList) {
		HistoryLongNumberChangeModel model = new HistoryLongNumberChangeModel();
		model.setHandleService("kd.hr.hbp.business.history.service.OrgStructureLongNumberChangeService");
		model.setHisEntityNumber(hisServiceHelper.getEntityName());
		model.setLongNumberField("structlongnumber");
		model.setMainEntityField(getMainEntityField());
		// Both maps are keyed by the page number of each dependent history page: one gives the
		// service class that handles it, the other the field on it that holds the version id.
		Map<String, String> otherServiceMap = Maps.newHashMapWithExpectedSize(3);
		Map<String, String> otherServiceVidField = Maps.newHashMapWithExpectedSize(3);
		otherServiceMap.put(projectTeamPageInfoModel.getProjLongNumHisPageNumber(),
				projectTeamPageInfoModel.getProjTeamOrgStructureServiceClassName());
		otherServiceVidField.put(projectTeamPageInfoModel.getProjLongNumHisPageNumber(), "longnumbervid");
		otherServiceMap.put(projectTeamPageInfoModel.getProjSortCodeHisPageNumber(),
				projectTeamPageInfoModel.getProjTeamSortCodeServiceClassName());
		otherServiceVidField.put(projectTeamPageInfoModel.getProjSortCodeHisPageNumber(), "sortcodevid");
		model.setOtherServiceMap(otherServiceMap);
		model.setOtherServiceVidField(otherServiceVidField);
		logger.debug("*************** afterAddNewDataHis-begin ********");
		
		// The updated old records and the new records are saved and made effective first; only
		// then are the dependent pages updated from hisDyList.
		OrgStructureLongNumberChangeFacade facade = new OrgStructureLongNumberChangeFacade(model);
		facade.batchSaveAndEffectDataHis(updateOldHisDyList, newHisDyList);
		facade.batchSaveAndEffectOtherDataHis(hisDyList);
		logger.debug("*************** afterAddNewDataHis-end ********");
	}

	/**
	 * For plain additions, the project-team facade is built with the history entity name, the
	 * long-number field and the handling service class, and it receives both the old and the new
	 * record lists.
	 */
	@Override
	protected void afterAddNewDataHis(List<DynamicObject> oldHisDyList, List<DynamicObject> hisDyList) {
		ProjTeamStructureLongNumberChangeFacade facade = new ProjTeamStructureLongNumberChangeFacade(
				hisServiceHelper.getEntityName(), "structlongnumber",
				"kd.hr.hbp.business.history.service.OrgStructureLongNumberChangeService");
		facade.batchAddNewDataHis(oldHisDyList, hisDyList);
	}

	/**
	 * Example: parent long number "01!02" and team struct number "03" give "01!02!03"; a parent
	 * with no long number in the map makes the record a root that carries only "03".
	 */
	private void setStructLongNumberToHisDyn(List<DynamicObject> hisDyList,
            Map<Long, String> parentStructLongNumberMap, Map<Long, String> projTeamStructNumberMap) {
		for (DynamicObject hisDyn : hisDyList) {
            Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField());
            Long projTeamId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getMainEntityField());
            String structLongNumber = "";
            // The parent map is null only when the record list is empty, and then no record is
            // written; any non-null map goes through the branches below.
            if (parentStructLongNumberMap != null) {
                if (parentStructLongNumberMap.get(parentId) == null) {
                    structLongNumber = projTeamStructNumberMap.get(projTeamId);
                } else {
                    structLongNumber = parentStructLongNumberMap.get(parentId) + "!"
                            + projTeamStructNumberMap.get(projTeamId);
                }
            }
			hisDyn.set("structlongnumber", structLongNumber);
        }
	}

	/**
	 * Builds a parent's long number by walking up the parent links between records in the batch.
	 * Example: A's parent is B and B's parent is C, with C in the batch and having no parent.
	 * Resolving B takes B's parent C, finds no stored long number for C, and recurses at level 1.
	 * There C has no parent but does have a struct number, so "c" is returned, and the result for
	 * B is "c!b".
	 */
	private String getParentStructLongNumber(Long parentId, Map<Long, Long> projTeamParentIdMap,
            Map<Long, String> parentStructLongNumberMap, Map<Long, String> projTeamStructNumberMap, int level) {
        // The recursion depth is capped, so a parent cycle inside the batch ends in a
        // KDBizException instead of a stack overflow; deeper than 16 levels is rejected the same
        // way.
        if (level > 15) {
			throw new KDBizException(ResManager.loadKDString("上下级关系有误！", "ProjTeamStructureTimeSeqAttachService_1",
					"hrmp-hbos-business", new Object[0]));
        }
        Long parentProjTeamId = projTeamParentIdMap.get(parentId);
        // A parent in the batch with no parent of its own is a root: its long number is its struct
        // number. At the top call, a parent outside the batch yields null, and the caller stores
        // that null.
        if (parentProjTeamId == null && (level == 0 || projTeamStructNumberMap.get(parentId) != null)) {
            return projTeamStructNumberMap.get(parentId);
        }
        // A team in the middle of the chain with no struct number cannot add a segment, so the
        // relationship is rejected with the same localized KDBizException.
        String structNumber = projTeamStructNumberMap.get(parentId);
        if (structNumber == null) {
			throw new KDBizException(ResManager.loadKDString("上下级关系有误！", "ProjTeamStructureTimeSeqAttachService_1",
					"hrmp-hbos-business", new Object[0]));
        }
        // A long number already stored, or already computed at the top level, ends the walk; an
        // empty or missing one continues it one level higher.
        String parentStructLongNumber = parentStructLongNumberMap.get(parentProjTeamId);
        if (HRStringUtils.isEmpty(parentStructLongNumber)) {
            parentStructLongNumber = getParentStructLongNumber(parentProjTeamId, projTeamParentIdMap, parentStructLongNumberMap,
                    projTeamStructNumberMap, level + 1);
        }
		return parentStructLongNumber + "!" + structNumber;
    }

	/**
	 * Returns team id to structnumber for rows whose bo is in the list and whose own datastatus
	 * and referenced structlongnumberv datastatus are both "1".
	 */
	private Map<Long, String> getProjTeamStructNumberMap(List<Long> projTeamIdList) {
		QFilter idFilter = new QFilter("bo", "in", projTeamIdList);
		QFilter statusFilter = new QFilter("datastatus", "=", "1");
		QFilter structFilter = new QFilter("structlongnumberv.datastatus", "=", "1");
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBaseHisNumber());
		String selectProperties = "structnumber, bo, number";
		DynamicObject[] projTeamArr = serviceHelper.query(selectProperties,
				new QFilter[] { idFilter, statusFilter, structFilter });
		// Collectors.toMap throws IllegalStateException if two rows share a bo and
		// NullPointerException if a structnumber is null.
		Map<Long, String> projTeamStructNumberMap = Arrays.stream(projTeamArr)
				.collect(Collectors.toMap(projTeam -> projTeam.getLong("bo"),
						projTeam -> projTeam.getString("structnumber")));

		return projTeamStructNumberMap;
	}

	/**
	 * Returns parent team id to long number. Stored values come from the structure history entity,
	 * and the gaps are filled by getParentStructLongNumber; a null or empty record list returns
	 * null.
	 */
	private Map<Long, String> getParentStructNumberMap(List<DynamicObject> hisDyList,
            Map<Long, String> currentStructNumberMap) {
        if (hisDyList == null || hisDyList.isEmpty()) {
            return null;
        }
        String structLongNumber = "structlongnumber";
        String selectProperties = "structlongnumber," + getMainEntityField();
        String queryProperty = getMainEntityField();

		// One entry per record in list order, so duplicate parents and null parents of root
		// records are included.
		List<Long> parentIdList = new ArrayList<>(hisDyList.size());
		for (DynamicObject hisDyn : hisDyList) {
            Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField());

			parentIdList.add(parentId);
		}

		HRBaseServiceHelper parentHelper = new HRBaseServiceHelper(getOrgBaseInfoHisEntitNumber());
		QFilter idFilter = new QFilter(queryProperty, "in", parentIdList);
		QFilter statusFilter = new QFilter("datastatus", "=", "1");
		DynamicObject[] projTeamArr = parentHelper.query(selectProperties, new QFilter[] { idFilter, statusFilter });
		Map<Long, String> parentStructLongNumberMap = new HashMap<>(projTeamArr.length);
		Long mainEntityId;
        for (DynamicObject projTeam : projTeamArr) {
            mainEntityId = HistoryEntityUtils.getDynamicObjectFieldId(projTeam, queryProperty);
			parentStructLongNumberMap.put(mainEntityId, projTeam.getString(structLongNumber));
        }
        @SuppressWarnings("unchecked")
		Map<Long, Long> orgParentIdMap = Arrays.stream(hisDyList.toArray(new DynamicObject[0]))
				.filter(hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField()) != null).collect(Collectors
                .toMap(hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getMainEntityField()),
                        hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField())));

		// Each computed value is stored before the next parent is handled, so later parents in the
		// list can reuse earlier results instead of recursing again.
		parentIdList.forEach(parentId -> {
            if (parentStructLongNumberMap.get(parentId) == null) {
                String parentStructLongNumber = getParentStructLongNumber(parentId, orgParentIdMap,
                        parentStructLongNumberMap, currentStructNumberMap, 0);
				parentStructLongNumberMap.put(parentId, parentStructLongNumber);
            }
        });

		return parentStructLongNumberMap;
	}

	// Writes the parent of each history record back to the project team structure records
	@Override
	protected void afterSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {
		// The base class handling runs first, then the parent links are copied onto the structure
		// page records.
		super.afterSaveAndEffectBoDataHis(hisDyList);
		List<Long> structIdList = new ArrayList<>();
		Map<Long, Long> structParentIdMap = new HashMap<>();
		// If a team appears twice in the list, the parent of the later record overwrites the
		// earlier one in the map.
		hisDyList.forEach(hisDyn -> {
            Long structId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getMainEntityField());
            Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField());
			structIdList.add(structId);
			structParentIdMap.put(structId, parentId);
		});
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamStructPageNumber());
		// Only structure rows whose projteam is in the list are loaded; their parent is replaced
		// by the id from the map, which is null for root records, and the rows are then saved with
		// update.
		QFilter idFilter = new QFilter("projteam.id", "in", structIdList);
		DynamicObject[] structDys = serviceHelper.query("projteam,parent,id", new QFilter[] { idFilter });
		Arrays.stream(structDys).forEach(structDyn -> {
			Long structId = structDyn.getLong("projteam.id");
			structDyn.set("parent", structParentIdMap.get(structId));
		});
		serviceHelper.update(structDys);
	}

}
