/*
 * Specializes the org-structure time-sequence history service for virtual-team structures: the
 * short overrides name the structure, history, long-number and sort-code entities and the virtteam
 * main field, and the rest fills each history row's structlongnumber before a new version is
 * saved. Both save hooks read team and parent ids from the rows, load each team's structure number
 * from the team history, and resolve each parent's long number from stored structure history or by
 * walking parent links inside the batch. They then write the parent's long number and the team's
 * number joined by "!". After history takes effect, the current structure rows receive the rows'
 * parents.
 */
package kd.hrmp.hbos.business.service.virtualteam.his;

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
import kd.hr.hbp.business.history.service.OrgStructureTimeSeqAttachService;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class VirtTeamStructureTimeSeqAttachService extends OrgStructureTimeSeqAttachService {
	
    protected static Log logger = LogFactory.getLog(VirtTeamStructureTimeSeqAttachService.class);
    
    @Override
	protected String getEntityNumber(String hisEntityNumber) {
		// The history entity number argument is ignored; both overloads return the same structure
		// entity.
		return "haos_virtteamstruct";
	}
	
    @Override
	protected String getEntityNumber() {
		return "haos_virtteamstruct";

	}

	@Override
	protected String getMainEntityField() {
		return "virtteam";

	}

	@Override
	protected String getOrgBaseInfoHisEntitNumber() {
		return "haos_virtteamstructhis";

	}

	@Override
	protected String getLongNumberHisEntitNumber() {
		return "haos_virtlongnumhis";

	}

	@Override
	protected String getSortCodeHisEntitNumber() {
		return "haos_virtsortcodehis";

	}

	/**
	 * A new set is built on every call, so changes a caller makes to it do not carry over to later
	 * calls.
	 */
	@Override
    protected Set<String>  getSpecialIgnoreKeySet() {
        Set<String>  keySet = new HashSet<String>();
        keySet.add("sortcode");
        keySet.add("fullname");
        keySet.add("longnumber");
        keySet.add("level");
        return keySet;
    }
    
    /**
     * 	新版本保存前，设置虚拟团队结构长码
     */
    @Override
	protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
    	// Structure numbers are loaded first because the parent lookup needs them for parents that
    	// have no stored long number.
    	List<Long>  virtteamIdList = hisDyList.stream()
				.map(hisDyn -> HistoryEntityUtils.
						getDynamicObjectFieldId(hisDyn, getMainEntityField()))
				.collect(Collectors.toList());
		//查询出虚拟团队id对应的结构编号
		Map<Long,String> currentStructNumberMap = getVirtTeamStructNumberMap(virtteamIdList);
		//查询出父级节点的结构长编码
		Map<Long,String> parentStructNumberMap = getParentStructNumberMap(hisDyList, currentStructNumberMap);
		//设置结构长码
		setStructLongNumberToHisDyn(hisDyList,parentStructNumberMap,currentStructNumberMap);
	}

    
    
	@Override
	protected void setStructLongNumberToHisDyn(List<Long> orgIdList, List<Long> parentIdList, List<DynamicObject> hisDynList) {
		// Runs the same three steps as beforeAddNewBoDataHis, taking team and parent ids from each
		// history row.
		List<Long>  virtteamIdList = hisDynList.stream()
				.map(hisDyn -> HistoryEntityUtils.
						getDynamicObjectFieldId(hisDyn, getMainEntityField()))
				.collect(Collectors.toList());
		//查询出虚拟团队id对应的结构编号
		Map<Long,String> currentStructNumberMap = getVirtTeamStructNumberMap(virtteamIdList);
		//查询出父级节点的结构长编码
		Map<Long,String> parentStructNumberMap = getParentStructNumberMap(hisDynList, currentStructNumberMap);
		//设置结构长码
		setStructLongNumberToHisDyn(hisDynList,parentStructNumberMap,currentStructNumberMap);
	}

	/**
     * 在提交收集到新的时间轴之后，需要针对组织的架构变化同步长码历史
     * @param oldHisDyList 旧的时间轴,可能出现新增历史检查时导致的旧时间轴变化
     * @param hisDyList 新的时间轴
     */
	@Override
	protected void afterAddNewDataHis(List<DynamicObject> oldHisDyList, List<DynamicObject> hisDyList) {
		// 组织架构长码发生变动后的facade
		VirtTeamStructureLongNumberChangeFacade facade = new VirtTeamStructureLongNumberChangeFacade(
				hisServiceHelper.getEntityName(), "structlongnumber",
				"kd.hr.hbp.business.history.service.OrgStructureLongNumberChangeService");
		// 传入更新后的时间轴数据，进行处理组织架构变动后的需要同步更新架构信息的历史信息
		facade.batchAddNewDataHis(oldHisDyList, hisDyList);
    }
    
    /**
     * 	添加结构长码
     * @param hisDyList
     * @param parentStructLongNumberMap
     * @param virtteamStructNumberMap
     */
    private void setStructLongNumberToHisDyn(List<DynamicObject> hisDyList, Map<Long, String> parentStructLongNumberMap, Map<Long, String> virtteamStructNumberMap) {
		for(DynamicObject hisDyn : hisDyList){
			Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField());
			Long virtteamId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getMainEntityField());
			String structLongNumber;
			// With no parent long number, the team's own structure number is the whole long
			// number; otherwise the two are joined, e.g. parent "01!02" and own "05" give
			// "01!02!05".
			if(parentStructLongNumberMap.get(parentId)==null) {
				structLongNumber = virtteamStructNumberMap.get(virtteamId);
			}else {
				structLongNumber = parentStructLongNumberMap.get(parentId)+"!"+virtteamStructNumberMap.get(virtteamId);
			}
			hisDyn.set("structlongnumber", structLongNumber);
		}
    }
    
    /**
     * 	1. 给定parentId，取其上级虚拟团队id，即parentvirtteamId
     * 	2. 取parentId对应的结构编号，即structNumber
     * 	3. 如果parentvirtteamId的结构长编码为空，则对parentvirtteamId递归继续获取，再把结构编号拼到其后
     * 	4. 如果parentvirtteamId为空，且为递归开始调用的层级（即level=0），则返回null
     * 	5. 递归层级超过15或结构编号为空时，抛出上下级关系有误的异常
     * @param parentId
     * @param virtteamParentIdMap	子节点对应的上级节点map
     * @param parentStructLongNumberMap
     * @param virtteamStructNumberMap
     * @param level		递归调用层级
     * @return
     */
    private String getParentStructLongNumber(Long parentId, Map<Long, Long> virtteamParentIdMap, Map<Long, String> parentStructLongNumberMap, Map<Long, String> virtteamStructNumberMap, int level) {
    	// The depth limit stops a cycle in the batch's parent links, such as two teams naming each
    	// other as parent, from recursing without end: each pass adds one level until the
    	// exception is thrown.
    	if(level>15) {
    		throw new KDBizException(ResManager.loadKDString("上下级关系有误！", "virtteamStructureTimeSeqAttachService_1", "hrmp-hbos-business", new Object[0]));
    	}else {
    		Long parentvirtteamId = virtteamParentIdMap.get(parentId);
    		// Only the first call treats a missing batch parent as top level and returns null; at
    		// deeper levels the next call looks up a structure number for a null id and throws
    		// when none is found.
    		if(level==0 && parentvirtteamId == null) {
    			return null;
    		}
    		// Structure numbers were loaded only for the batch's own teams, so a parent without a
    		// stored long number must itself be in the batch or this throws.
    		String structNumber = virtteamStructNumberMap.get(parentId);
    		if(structNumber == null) {
    			throw new KDBizException(ResManager.loadKDString("上下级关系有误！", "virtteamStructureTimeSeqAttachService_1", "hrmp-hbos-business", new Object[0]));
    		}else {
    			// Example: parent P has batch parent Q whose stored long number is "01", and P's
    			// number is "02", giving "01!02"; had Q no stored value, Q would be resolved one
    			// level deeper first.
    			String parentStructLongNumber = parentStructLongNumberMap.get(parentvirtteamId);
        		if(HRStringUtils.isEmpty(parentStructLongNumber)) {
        			parentStructLongNumber = getParentStructLongNumber(parentvirtteamId, virtteamParentIdMap, parentStructLongNumberMap, virtteamStructNumberMap, level+1);
        		}
        		return parentStructLongNumber + "!" + structNumber;
    		}
    	}
    }
    
    /**
     * 	根据虚拟团队id查询结构编号
     * @param virtteamIdList
     * @return
     */
    protected Map<Long, String> getVirtTeamStructNumberMap(List<Long> virtteamIdList) {
    	// Only team history rows with datastatus 1 are read, keyed by bo; two such rows for one bo
    	// make toMap throw IllegalStateException.
    	QFilter idFilter = new QFilter("bo", "in", virtteamIdList);
    	QFilter statusFilter = new QFilter("datastatus", "=", "1");
    	HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_virtteamhis");
    	String selectProperties = "structnumber, bo, number";
    	DynamicObject[] virtteamArr = serviceHelper.query(selectProperties, new QFilter[] { idFilter, statusFilter });
    	Map<Long, String> virtteamStructNumberMap = 
    			Arrays.stream(virtteamArr).collect(Collectors.toMap(virtteam->virtteam.getLong("bo"), 
    					virtteam->virtteam.getString("structnumber")));
    	return virtteamStructNumberMap;
    }
    
    /**
     * 	查询父级长码
     * @param hisDyList
     * @param currentStructNumberMap
     * @return
     */
    private Map<Long, String> getParentStructNumberMap(List<DynamicObject> hisDyList, Map<Long, String> currentStructNumberMap) {
    	// Null or empty input returns an empty map, so every parent then counts as having no long
    	// number.
    	if(hisDyList != null && !hisDyList.isEmpty()) {
    		//查询出父级节点的结构长编码
        	String structLongNumber = "structlongnumber";
        	String selectProperties = structLongNumber + "," + getMainEntityField();
        	String queryProperty = getMainEntityField();
        	// Parent ids follow row order and may repeat when teams share a parent.
        	List<Long> parentIdList = new ArrayList<>(hisDyList.size());
        	for(DynamicObject hisDyn : hisDyList){
        		Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField());
    			parentIdList.add(parentId);
    		}
        	HRBaseServiceHelper parentHelper = new HRBaseServiceHelper(getOrgBaseInfoHisEntitNumber());
        	QFilter idFilter = new QFilter(queryProperty, "in", parentIdList);
        	QFilter statusFilter = new QFilter("datastatus", "=", "1");
        	// Stored long numbers come from structure history rows with datastatus 1 whose team is
        	// one of the parents.
        	DynamicObject[] virtteamArr = parentHelper.query(selectProperties, new QFilter[] { idFilter, statusFilter });
        	Map<Long, String> parentStructLongNumberMap = new HashMap<>(virtteamArr.length);
        	//组装父级节点的结构长编码
    		for(DynamicObject virtteam : virtteamArr) {
    			Long mainEntityId = HistoryEntityUtils.getDynamicObjectFieldId(virtteam, queryProperty);
    			parentStructLongNumberMap.put(mainEntityId, virtteam.getString(structLongNumber));
    		}
    		
    		//获取org的父组织map
    		Map<Long,Long> orgParentIdMap = hisDyList.stream()
    				.collect(Collectors.toMap(hisDyn -> HistoryEntityUtils.
    						getDynamicObjectFieldId(hisDyn, getMainEntityField()), 
    						hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField())));
    		// Each parent without a stored value is resolved through the batch's child-to-parent
    		// map (one entry per team; a repeated team id makes toMap throw). The result is stored
    		// so that rows sharing that parent, and later recursion, reuse it.
    		parentIdList.forEach(parentId->{
    			if(parentStructLongNumberMap.get(parentId)==null) {
					String parentStructLongNumber = getParentStructLongNumber(parentId, orgParentIdMap, parentStructLongNumberMap, currentStructNumberMap, 0);
					parentStructLongNumberMap.put(parentId, parentStructLongNumber);
				}
    		});
    		return parentStructLongNumberMap;
    	}else {
    		return new HashMap<>(0);
    	}
    }

    /**
	 * 组织架构历史时间轴生效后，更新现版表相关信息
	 * @param hisDyList
	 */
	@Override
	protected void afterSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {
		// The base handling runs before the current rows are changed; a team listed twice keeps
		// the parent of its last row.
		super.afterSaveAndEffectBoDataHis(hisDyList);
		List<Long> structIdList = new ArrayList<>();
		//设置组织架构
		Map<Long, Long> structParentIdMap = new HashMap<>();
		hisDyList.forEach(hisDyn -> {
			Long structId = HistoryEntityUtils.
					getDynamicObjectFieldId(hisDyn, getMainEntityField());
			Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField());
			structIdList.add(structId);
			structParentIdMap.put(structId, parentId);
		});
		
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityNumber());
    	// Only virtteam, parent and id are loaded, and those same objects are written back by
    	// update.
    	QFilter idFilter = new QFilter(getMainEntityField() + ".id", "in", structIdList);
    	DynamicObject[] structDys = serviceHelper.query("virtteam,parent,id", new QFilter[] { idFilter });
    	Arrays.stream(structDys).forEach(structDyn ->{
    		Long structId = structDyn.getLong(getMainEntityField() + ".id");
    		// Each current row takes the parent recorded for its team in this batch.
    		structDyn.set("parent", structParentIdMap.get(structId));
    	});
    	serviceHelper.update(structDys);
	}
}
