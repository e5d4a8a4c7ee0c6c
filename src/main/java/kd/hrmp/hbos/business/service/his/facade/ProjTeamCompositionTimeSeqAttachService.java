/*
 * Time-sequenced composition attach service for project-team data, flagged as the main part, that
 * answers every entity lookup with the project-team base page number and supplies only
 * "establishmentdate" as its special ignore key. Its beforeAddNewBoDataHis hook stamps each
 * history row with a freshly generated struct number and fills a blank "enable" with "2".
 */
package kd.hrmp.hbos.business.service.his.facade;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.history.service.CompositionTimeSeqAttachService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * @Description 项目团队的组合赋值的时态子页面
 */
public class ProjTeamCompositionTimeSeqAttachService extends CompositionTimeSeqAttachService{

    protected ProjectTeamPageInfoModel projectTeamPageInfoModel = getProjectTeamPageInfo();

    protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
        return new ProjectTeamPageInfoModel();
    }

    public ProjTeamCompositionTimeSeqAttachService() {
        this.isMainPart = true;
    }

    protected String getEntityNumber(String hisEntityNumber) {
        return this.projectTeamPageInfoModel.getProjectTeamBasePageNumber();
    }

    @Override
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        hisDyList.forEach(hisDyn -> {
            // Overwrites any struct number the row already has; each row gets its own id from
            // ORM.genStringId, keyed by the structure page number.
            hisDyn.set("structnumber", this.genStructNumber());
            String enable = hisDyn.getString("enable");
            if (HRStringUtils.isEmpty(enable)) {
                hisDyn.set("enable", "2");
            }

        });
    }

    private String genStructNumber() {
        return ORM.create().genStringId(this.projectTeamPageInfoModel.getProjectTeamStructPageNumber());
    }

    protected Set<String> getSpecialIgnoreKeySet() {
        Set<String> set = new HashSet<>();
        set.add("establishmentdate");
        return set;
    }
}
