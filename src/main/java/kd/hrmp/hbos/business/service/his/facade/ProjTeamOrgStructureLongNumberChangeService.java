/*
 * Long-number attach service for project-team structure history, flagged as not the main part.
 * Every entity lookup returns the structure page number, and the structure-history and
 * main-history page numbers come from a ProjectTeamPageInfoModel built with the service. A fixed
 * set of six structure fields is supplied as the special ignore keys.
 */
package kd.hrmp.hbos.business.service.his.facade;

import java.util.HashSet;
import java.util.Set;

import kd.hr.hbp.business.history.service.OrgLongNumberTimeSeqAttachService;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * @Description 项目团队结构信息发生变化后的历史数据变化逻辑
 */
public class ProjTeamOrgStructureLongNumberChangeService extends OrgLongNumberTimeSeqAttachService {

	protected ProjectTeamPageInfoModel projectTeamPageInfoModel = getProjectTeamPageInfo();

	protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
		return new ProjectTeamPageInfoModel();
	}

	public ProjTeamOrgStructureLongNumberChangeService() {
		this.isMainPart = false;
	}

	/**
	 * The argument is ignored.
	 */
	protected String getEntityNumber(String hisEntityNumber) {
		return this.projectTeamPageInfoModel.getProjectTeamStructPageNumber();
	}

	protected String getStructHisPageNumber() {
		return this.projectTeamPageInfoModel.getProjectTeamStructHisNumber();
	}

	protected String getMainHisPageNumber() {
		return this.projectTeamPageInfoModel.getProjectTeamBaseHisNumber();
	}

	protected Set<String> getSpecialIgnoreKeySet() {
		Set<String> keySet = new HashSet<>();
		keySet.add("fullname");
		keySet.add("sortcode");
		keySet.add("parent");
		keySet.add("parent_id");
		keySet.add("isleaf");
		keySet.add("structlongnumber");
		return keySet;
	}

}
