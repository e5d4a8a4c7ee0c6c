/*
 * Extends the generic entity-history facade for virtual teams. Before a new version is saved, and
 * after the base has filled the per-entity objects, it copies the team id (the bo of the team
 * history object) into the virtteam field of every other object, using the page names held by the
 * given model.
 */
package kd.hrmp.hbos.business.service.virtualteam.his;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

public class VirtualTeamEntityHistoryFacade extends EntityHistoryFacade {
	private VirtTeamInfoModel model;

	public VirtualTeamEntityHistoryFacade(String entityType, String mainEntityField,VirtTeamInfoModel model) {
		super(entityType, mainEntityField);
		this.model = model;
	}

	@Override
	protected void replenishHistoryDynamicObjectInfoBeforeAddNewBoData(Map<String, DynamicObject> dynMap, DynamicObject modifiedDynObj, HistoryObjectInfoMdoel historyOrgInfoModel) {
		super.replenishHistoryDynamicObjectInfoBeforeAddNewBoData(dynMap,modifiedDynObj,historyOrgInfoModel);
        //虚拟团队历史中包含虚拟团队id，需在保存前进行设置
        dynMap.forEach((entityNumber,dyn)->{
			String virtTeamHisPage = model.getVirtTeamHisPage();
			if(!HRStringUtils.equals(virtTeamHisPage,entityNumber)&&
					!HRStringUtils.equals(model.getVirtTeamNonHisPage(),entityNumber)){
				// Requires dynMap to hold an entry for the team history page.
				dyn.set("virtteam",dynMap.get(virtTeamHisPage).getLong("bo"));
			}
        });
	}
}
