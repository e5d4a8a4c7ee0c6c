/*
 * Configures a composition attach service for project-team data that is not time-sequenced and is
 * flagged as not the main part. It answers every entity lookup with the project-team base page
 * number, taken from a ProjectTeamPageInfoModel built with the service, whatever history entity is
 * asked about. It also supplies a fixed set of field keys as its special ignore set.
 */
package kd.hrmp.hbos.business.service.his.facade;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.hr.hbp.business.history.service.CompositionNonTimeSeqAttachService;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * @Description 项目团队的组合赋值的非时态子页面
 */
public class ProjTeamCompositionNonTimeSeqAttachService extends CompositionNonTimeSeqAttachService{
    /**
     * Source of the page numbers, assigned from getProjectTeamPageInfo when the service is
     * created.
     */
    protected ProjectTeamPageInfoModel projectTeamPageInfoModel = getProjectTeamPageInfo();

    /**
     * Runs from the field initializer, before the constructor body, so any override runs before a
     * subclass's own fields are set.
     */
    protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
        return new ProjectTeamPageInfoModel();
    }

    public ProjTeamCompositionNonTimeSeqAttachService() {
        this.isMainPart = false;
    }

    /**
     * The argument is not used; each call returns the same base page number.
     */
    protected String getEntityNumber(String hisEntityNumber) {
        return this.projectTeamPageInfoModel.getProjectTeamBasePageNumber();
    }

    protected Set<String> getSpecialIgnoreKeySet() {
        // Builds a new set of 31 keys on each call, so a caller may change the returned set
        // without affecting later calls.
        Set<String> keySet = Sets.newHashSetWithExpectedSize(30);
        keySet.add("number");
        keySet.add("simplename");
        keySet.add("name");
        keySet.add("parent");
        keySet.add("project");
        keySet.add("belongadminorg");
        keySet.add("startdate");
        keySet.add("city");
        keySet.add("country");
        keySet.add("disbanddate");
        keySet.add("index");
        keySet.add("description");
        keySet.add("contact");
        keySet.add("contactnumber");
        keySet.add("contactaddress");
        keySet.add("contactemail");
        keySet.add("creator");
        keySet.add("createtime");
        keySet.add("modifytime");
        keySet.add("modifier");
        keySet.add("status");
        keySet.add("disabler");
        keySet.add("disabledate");
        keySet.add("enable");
        keySet.add("issyspreset");
        keySet.add("masterid");
         
        keySet.add("structnumber");
        keySet.add("discardcourse");
        keySet.add("projteam");

        keySet.add("event");
        keySet.add("vid");
        return keySet;
    }
}
