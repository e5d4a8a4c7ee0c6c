/*
 * Gives static query, delete and status-change helpers for work groups, the person-to-group
 * relations under them, and their time-point history, all backed by HRBaseServiceHelper. The
 * entity numbers for the work group and relation pages come from one shared defaultModel, so every
 * query here hits the same pair of entities. Enable and disable run through handleWorkGroupByType.
 * It loads the groups, changes their fields, builds one operation-event object per row with
 * operateEvent, and hands each row and its event to SingleEntityHistoryFacade together with a
 * history model from the struct methods. Disabling also closes every effective relation of each
 * group. Deletes remove the history rows first and then the main rows.
 */
package kd.hrmp.hbos.business.service;

import com.google.common.collect.ImmutableList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.common.model.WorkGroupPageInfoModel;

import org.apache.commons.lang3.tuple.Pair;

public class WorkGroupHelper {

    private static Log logger = LogFactory.getLog(WorkGroupHelper.class);
    public static final int DEFAULTINDEX = 999;
    private static final int LIST_DEFAULT_CAPACITY = 10;
    /**
     * Set while the class initialises, through getDefaultModel. Every helper below reads the work
     * group and relation entity numbers from this one instance.
     */
    private static WorkGroupPageInfoModel defaultModel = getDefaultModel();
    public static final ImmutableList<String> entityTypes = ImmutableList.of("1170",
            "1180", "1190",
            "1200");
	/**
	 * 查询WorkGroup获取小组信息
	 */
	public static DynamicObject getGroupByGroupId(Long groupId) {
		// The query targets whatever work group entity number the shared model supplies, not a
		// fixed name.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(defaultModel.getWorkgroupPageNumber());
		String selectFields = "id,number,name,enable,adminorg,startdate,description";
		QFilter idFilter = new QFilter("id", "=", groupId);
		return serviceHelper.queryOne(selectFields, new QFilter[] { idFilter });
	}
	
	/**
	 * 查询OrgTeam获取币别组织
	 */
	public static DynamicObject getCurrencyOrgIdByOrgTeamId(Long orgTeamId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_orgteam");
		String selectFields = "id,orgtype.number";
		QFilter idFilter = new QFilter("id", "=", orgTeamId);
		return serviceHelper.queryOne(selectFields, new QFilter[] { idFilter });
	}

    /**
     * 批量查询Workgroup获取部分公共信息。
     */
    public static DynamicObject[] getAllGroupByGroupIds(List<Long> wpIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(defaultModel.getWorkgroupPageNumber());
        String selectFields = "number,name,enable,adminorg,startdate";
        QFilter idFilter = new QFilter("id", "in", wpIds);
        return serviceHelper.query(selectFields, new QFilter[] { idFilter });
    }

	/**
	 * Workgroup获取adminorg
	 */	
	public static Long getDepEmpIdsByGroupId(Long groupId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(defaultModel.getWorkgroupPageNumber());
		QFilter teamFilter =  new QFilter("id", "=", groupId);			
		DynamicObject group = serviceHelper.queryOne("adminorg", teamFilter);
		return group.getLong("adminorg.id");
	}

	/**
	 * 根据GroupId查询WorkGroupPerson获取人员信息
	 */
	public static List<Long> getPersonIdByGroupId(Long groupId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(defaultModel.getGrouppersonPageNumber());
		QFilter groupFilter = new QFilter("workgroup", "=", groupId);
		QFilter effectivedateFilter = new QFilter("groperstatus", "=", "1");
		DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("person", new QFilter[] { groupFilter,effectivedateFilter });
		List<Long> personIds = new ArrayList<Long>(dynamicObjects.size());
		for(DynamicObject obj:dynamicObjects){
			personIds.add(obj.getLong("person"));
		}
		return personIds;
	}
	
	/**
	 * 操作入库管理事件
	 * 
	 * @param pkId
	 * @param pageEntity
	 * @param operatetype
	 * @return
	 */
	public static DynamicObject operateEvent(String pkId, String evtstatus, String pageEntity, String operatetype) {
		DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_orgrelopevent"));
		// 创建入库处理事件
		String userId = RequestContext.get().getUserId();
		Date curDate = new Date();
		dyn.set("creator", userId);
		dyn.set("createtime", curDate);

		dyn.set("modifier", userId);
		dyn.set("modifytime", curDate);

		dyn.set("operateuser", userId);
		dyn.set("operatedate", curDate);

		dyn.set("sourceapp", "odaom");
		dyn.set("sourceentity", pageEntity);
		dyn.set("sourcebo", pkId);
		dyn.set("operatetype", operatetype);
		dyn.set("eventcls", "1");
		dyn.set("status", evtstatus);	
		return dyn;
	}

	/**
	 * 删除历史时点信息
	 */
	public static void delHisInfo(DynamicObject[] dys) {
		List<Long> ids = new ArrayList<Long>(dys.length);
		for (DynamicObject dyc : dys) {
			long id = dyc.getLong("id");
			ids.add(id);
		}
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workgrouphis");
		QFilter boFilter = new QFilter("bo", "in", ids);
		serviceHelper.deleteByFilter(new QFilter[] { boFilter });

		serviceHelper = new HRBaseServiceHelper(defaultModel.getWorkgroupPageNumber());
		QFilter idFilter = new QFilter("id", "in", ids);
		serviceHelper.deleteByFilter(new QFilter[] { idFilter });
	}

	/**
	 *调用插件外可使用的参数 删除人员小组关系时，同时删除人员小组关系的历史数据
	 */
	public static void delGroupPerson(List<Long> ids) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_grouppersonhis");
		QFilter boFilter = new QFilter("bo", "in", ids);
		serviceHelper.deleteByFilter(new QFilter[] { boFilter });
		serviceHelper = new HRBaseServiceHelper(defaultModel.getGrouppersonPageNumber());
		QFilter idFilter = new QFilter("id", "in", ids);
		serviceHelper.deleteByFilter(new QFilter[] { idFilter });
	}
	
	/**
	 * 该类用于，查到小组id之后，查询小组下有效数据
	 * 
	 * @param groupId
	 * @return
	 */
	public static DynamicObject[] getEffectRelByGroupId(Long groupId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(defaultModel.getGrouppersonPageNumber());
		QFilter groupFilter = new QFilter("workgroup", "=", groupId);
		QFilter effectiveFilter = new QFilter("groperstatus", "=", "1");
		return serviceHelper.loadDynamicObjectArray(new QFilter[] { groupFilter, effectiveFilter });
	}

	/**
	 * 该类用于，查到小组id之后，查询小组全部人员关系数据
	 */
	public static DynamicObject[] getAllRelByGroupId(Long groupId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(defaultModel.getGrouppersonPageNumber());
		QFilter groupFilter = new QFilter("workgroup", "=", groupId);
		String selectProperties = "id,person,task,groupleader,startdate,enddate,groperstatus,empposorgrel,pernontsprop,percontact";
		return serviceHelper.query(selectProperties, new QFilter[] { groupFilter }, "groperstatus desc");
	}

	/**
	 * 该类用于，查询多个小组下指定数据状态的人员关系数据
	 */
	public static DynamicObject[] getAllRelByGroupId(List<Long> groupIds,String groperstatus) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(defaultModel.getGrouppersonPageNumber());
		QFilter groupFilter = new QFilter("workgroup", "in", groupIds);
		QFilter statusFilter = new QFilter("groperstatus", "=", groperstatus);
		String selectProperties = "id,person,task,groupleader,startdate,enddate,groperstatus,empposorgrel,pernontsprop,percontact,workgroup";
		return serviceHelper.query(selectProperties, new QFilter[] { groupFilter, statusFilter }, "groperstatus desc");
	}
	
	/**
	 * 根据行政组织，查询该行政组织下全部小组
	 */
	public static DynamicObject[] getAllWorkGroupByOrgId(Long orgId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(defaultModel.getWorkgroupPageNumber());
		String selectFields = "id,name";
		QFilter orgFilter = new QFilter("adminorg","=", orgId);
		return serviceHelper.query(selectFields, new QFilter[] { orgFilter });
	}

	/**
	 * 根据组织id，查询该组织的组织类型
	 */
	public static DynamicObject getOrgTypeByOrgId(Long orgId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_orgteam");
		String selectFields = "id,orgtype.number";
		QFilter orgFilter = new QFilter("id","=", orgId);
		return serviceHelper.queryOne(selectFields, orgFilter);
	}

	/**
	 * 查询人员小组关系信息
	 */
	public static DynamicObject[] getGroupPerson(List<Long> ids) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(defaultModel.getGrouppersonPageNumber());
        QFilter idFilter = new QFilter("id", "in", ids);
		return  serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
	}

	/**
	 * 时点转换 时间戳取消.
	 *
	 * @param date date
	 * @return java.util.Date
	 */
	public static Date dateTran(Date date) {
		// Formatting to yyyy-MM-dd and parsing back drops the time of day. An input at 14:35 comes
		// back as midnight of the same day in the JVM default time zone. If parsing fails, the
		// original date is returned unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String strDate = sdf.format(date);
		Date returnDate = date;
		try {
			returnDate = sdf.parse(strDate);
		} catch (ParseException e) {
			logger.error(e.toString());
		}
		return returnDate;
	}

    /**
     * 字符串时间转date.
     *
     * @param date date
     * @return java.util.Date
     */
    public static Date dateTran(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date returnDate = null;
        try {
            returnDate = sdf.parse(date);
        } catch (ParseException e) {
            logger.error(e.toString());
        }
        return returnDate;
    }

	/**
     * 检查工作小组删除、启用和禁用，是否可操作
     *
     * @param selectedRows selectedRows
     * @param operateType  operateType
     * @return org.apache.commons.lang3.tuple.Pair<java.util.ArrayList<kd.bos.dataentity.entity.DynamicObject>,java.util.ArrayList<kd.bos.dataentity.entity.DynamicObject>>
     */
    public static Pair<ArrayList<DynamicObject>, ArrayList<DynamicObject>> checkSatus(DynamicObjectCollection selectedRows, String operateType) {
        ArrayList<DynamicObject> canList = new ArrayList<>(LIST_DEFAULT_CAPACITY);
        ArrayList<DynamicObject> notCanList = new ArrayList<>(LIST_DEFAULT_CAPACITY);
        for (DynamicObject currentRow : selectedRows) {
            String currentRowStatus = currentRow.getString("enable");
            if (HRStringUtils.equals("delete", operateType)) {
                if (!HRStringUtils.equals(currentRowStatus, "2")) {
                    notCanList.add(currentRow);
                } else {
                    canList.add(currentRow);
                }
            } else if (HRStringUtils.equals("enable", operateType)) {
                if (HRStringUtils.equals(currentRowStatus, "1")) {
                    notCanList.add(currentRow);
                } else {
                    canList.add(currentRow);
                }
            } else if (HRStringUtils.equals("disable", operateType)) {
                if (!HRStringUtils.equals(currentRowStatus, "1")) {
                    notCanList.add(currentRow);
                } else {
                    canList.add(currentRow);
                }
            } else {
                canList.add(currentRow);
            }
        }
        return Pair.of(canList, notCanList);
    }

    /**
     * 物理删除工作小组及其历史数据
     * @param ids ids
     */
    public static void deleteWorkGroupByIds(List<Long> ids) {
        HistoryEntityModel hem = structWorkGroupHistoryEntityModel();
        SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(hem, "id");
        facade.batchPhysicalDeletionDataHis(ids);
    }

    /**
     * 工作小组启用、禁用时修改状态并生成历史。
     *
     * @param ids ids
     * @param operateType operateType
     */
    public static void handleWorkGroupByType(List<Long> ids, String operateType) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(defaultModel.getWorkgroupPageNumber());
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] wpInfos = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
        if (HRStringUtils.equals("enable", operateType)) {
            handleWorkGroupHis(wpInfos, "enable", "1");
        }
        if (HRStringUtils.equals("disable", operateType)) {
            handleWorkGroupHis(wpInfos, "disable", "2");  //对工作小组做数据状态0的历史
            handleGroupPersonHis(ids, "2");  // 禁用时要注意，需要给所有的人员小组数据关系 ---> 做一份数据状态0的历史
        }
    }

    /**
     * 以下是两块历史相关的操作
     * 工作小组的历史处理.
     *
     * @param wpInfos wpInfos
     * @param item item
     * @param evtStatus evtStatus
     */
    private static void handleWorkGroupHis(DynamicObject[] wpInfos, String item, String evtStatus) {
        List<HistoryObjectInfoMdoel> modelList = new ArrayList<>(wpInfos.length);
        Arrays.stream(wpInfos).forEach(wpInfo -> {
            if (HRStringUtils.equals("enable", item)) {
                wpInfo.set("enable", "1");
                wpInfo.set("startdate", new Date());
                wpInfo.set("disabledate", null);
            } else {
                wpInfo.set("enable", "0");
                wpInfo.set("disabledate", new Date());
            }
            DynamicObject dyn = WorkGroupHelper.operateEvent(String.valueOf(wpInfo.getPkValue()), evtStatus, "hbos_workgroup", "3");
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(dyn, wpInfo, "startdate");
            modelList.add(model);
        });
        HistoryEntityModel hem = WorkGroupHelper.structWorkGroupHistoryEntityModel();
        SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(hem, "id");
        facade.batchSaveAndEffectDataHis(modelList);
    }

    /**
     * 人员小组关系的历史处理.
     *
     * @param wpIds wpIds
     * @param evtStatus evtStatus
     */
    private static void handleGroupPersonHis(List<Long> wpIds, String evtStatus) {
        wpIds.stream().forEach(wpId -> {
            DynamicObject[] dys = WorkGroupHelper.getEffectRelByGroupId(wpId);
            List<HistoryObjectInfoMdoel> modelList = new ArrayList<>(wpIds.size());
            if (null != dys && dys.length > 0) {
                Arrays.stream(dys).forEach(dyc -> {
                    dyc.set("groperstatus", "0");
                    dyc.set("enddate", new Date());
                    DynamicObject dyn = WorkGroupHelper.operateEvent(String.valueOf(dyc.getPkValue()), evtStatus, "hbos_groupperson", "3");
                    HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(dyn, dyc, "startdate");
                    modelList.add(model);
                });
                HistoryEntityModel hem = WorkGroupHelper.structGroupPersonHistoryEntityModel();
                SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(hem, "id");
                facade.batchSaveAndEffectDataHis(modelList);
            }
        });
    }

    /**
     * 构建人员小组关系的历史模型.
     *
     * @return kd.hr.hbp.common.history.model.HistoryEntityModel
     */
    public static HistoryEntityModel structGroupPersonHistoryEntityModel() {
        HistoryEntityModel hem = new HistoryEntityModel();
        hem.setEntityType("groupperson");
        // The name is loaded as a localised resource from the hrmp-hbos-business project under key
        // WorkGroupHelper_0.
        hem.setHisInfoName(ResManager.loadKDString("小组人员关系", "WorkGroupHelper_0", "hrmp-hbos-business", new Object[0]));
        hem.setHisEntityNumber("hbos_grouppersonhis");
        hem.setBsedFieldName("startdate");
        hem.setBsledFieldName("enddate");
        hem.setModeType("1");
        hem.setHistoryType("1");
        hem.setHisHandlerName("kd.hr.hbp.business.history.service.CommonTimeSeqAttachService");
        hem.setIndex(null);
        hem.setHisVerFieldName("vid");
        return hem;
    }

    /**
     * 构建工作小组的历史模型.
     *
     * @return kd.hr.hbp.common.history.model.HistoryEntityModel
     */
    public static HistoryEntityModel structWorkGroupHistoryEntityModel() {
        HistoryEntityModel hem = new HistoryEntityModel();
        hem.setEntityType("workgroup");
        hem.setHisInfoName(ResManager.loadKDString("工作小组", "WorkGroupHelper_1", "hrmp-hbos-business", new Object[0]));
        hem.setHisEntityNumber("hbos_workgrouphis");
        hem.setBsedFieldName("startdate");
        hem.setBsledFieldName(null);
        hem.setModeType("1");
        hem.setHistoryType("1");
        hem.setHisHandlerName("kd.hr.hbp.business.history.service.CommonTimeSeqAttachService");
        hem.setIndex(null);
        hem.setHisVerFieldName("vid");
        return hem;
    }
    
    /**
     * 该方法用于停用行政组织的同时，对应停用工作小组
     * @param currentObjectIdList 参数说明：行政组织的id
     */
    public static Boolean disableWorkGroup(List<Long> currentObjectIdList) {
   	 if(null == currentObjectIdList || currentObjectIdList.size() == 0) {
   		 return Boolean.FALSE;
   	 }		

	QFilter idFilter = new QFilter("adminorg","in", currentObjectIdList);
	QFilter enableFilter = new QFilter("enable","=", "1");
	HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(defaultModel.getWorkgroupPageNumber());
	// Filled inside the lambda below, so the list must be created before the stream runs.
	List<Long> ids = new ArrayList<Long>(LIST_DEFAULT_CAPACITY);
	DynamicObject[] dys = serviceHelper.query("id", new QFilter[] {idFilter,enableFilter});
	 if (null == dys || dys.length == 0) {
		 return Boolean.FALSE;
	}		
	Arrays.stream(dys).forEach(dyc -> {
			Long id = dyc.getLong("id");
			ids.add(id);
		});
	WorkGroupHelper.handleWorkGroupByType(ids, "disable");
	return Boolean.TRUE;
     }
    
	
	/**
	 * 获取工作小组人员关系默认分页ID
	 * @return WorkGroupPageInfoModel 返回类型
	 */
	public static WorkGroupPageInfoModel getDefaultModel() {
		synchronized (WorkRoleServiceHelper.class) {
			if (WorkGroupHelper.defaultModel == null) {
				WorkGroupHelper.defaultModel = new WorkGroupPageInfoModel();
			}
		}
		return WorkGroupHelper.defaultModel;
	}
	
	/**
	 * 当前时点获取工作小组状态
	 */
	public static String getWorkGroupDyEnable(String selectFields, QFilter idFilter, String entityName) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
  	 	DynamicObject dyn = serviceHelper.queryOne(selectFields, new QFilter[] { idFilter });
  	 	return dyn.getString("enable");
	}
	
	/**
	 * 根据工作小组人员id处理数据状态，若数据状态是1（生效），返回1；若数据状态是0（失效），返回0；若人员小组关系被删除，返回null
	 * @param personId 工作小组人员id
	 * @return String 工作小组人员状态的值
	 */
	public static String getWorkPersonGroperstatus(Long personId) {
		// Stays null unless the id is greater than 1, so ids of 0 or 1 skip the query. It also
		// stays null when no relation row exists for the id.
		String groperstatus = null;
		if(personId > 1L) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(defaultModel.getGrouppersonPageNumber());
		DynamicObject groupPerson = serviceHelper.queryOne(personId);
		if (groupPerson != null) {
			groperstatus = groupPerson.getString("groperstatus");
		}
		}
		return groperstatus;
	}
}
