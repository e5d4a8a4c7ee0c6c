/*
 * Sort-code attach service for project-team structure history, flagged as not the main part, that
 * takes its entity and history page numbers from a ProjectTeamPageInfoModel. Before new history
 * rows are added, beforeAddNewBoDataHis rebuilds each row's sortcode. It reads the row's structure
 * long number from structure history and splits it on "!". It looks up the index of each segment's
 * team in base history, pads each index to three digits with changeNumberToThree, and joins them
 * with "!".
 */
package kd.hrmp.hbos.business.service.his.facade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.OrgSortCodeTimeSeqAttachService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * @Description 项目团队上级发生变更后的历史数据变化逻辑
 */
public class ProjTeamSortCodeTimeSeqAttachService extends OrgSortCodeTimeSeqAttachService{
    protected ProjectTeamPageInfoModel projectTeamPageInfoModel = getProjectTeamPageInfo();

    protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
        return new ProjectTeamPageInfoModel();
    }

    public ProjTeamSortCodeTimeSeqAttachService() {
        this.isMainPart = false;
    }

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
        keySet.add("longnumber");
        keySet.add("parent");
        keySet.add("parent_id");
        keySet.add("level");
        keySet.add("isleaf");
        keySet.add("structlongnumber");
        return keySet;
    }

    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        List<Long> boList = new ArrayList<>();
        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            boList.add(bo);
        });
        // Both queries run once for the whole list rather than once per row.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamStructHisNumber());
        QFilter boFilter = new QFilter("bo", "in", boList);
        // If several structure-history rows share a bo, whichever is read last supplies that bo's
        // long number.
        DynamicObject[] projTeamStructDys = serviceHelper.query("bo, structlongnumber", new QFilter[]{boFilter});
        Set<String> structNumberSet = new HashSet<>();
        Map<Long, String> boStructLongNumberMap = new HashMap<>();
        Arrays.stream(projTeamStructDys).forEach(projTeamStructDyn -> {
            Long bo = projTeamStructDyn.getLong("bo");
            String structLongNumber = projTeamStructDyn.getString("structlongnumber");
            boStructLongNumberMap.put(bo, structLongNumber);
            // Every segment of every long number is collected so one query can fetch all the
            // indexes needed.
            String[] structNumbers = HRStringUtils.split(structLongNumber, "!");
            Arrays.stream(structNumbers).forEach(structNumber -> {
                structNumberSet.add(structNumber);
            });
        });
        serviceHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamBaseHisNumber());
        QFilter structNumberFilter = new QFilter("structnumber", "in", structNumberSet);
        DynamicObject[] orgHisDys = serviceHelper.query("index, structnumber", new QFilter[]{structNumberFilter});
        Map<String, String> structNumberIndexMap = new HashMap<>();
        // If several base-history rows share a struct number, the last one read wins.
        Arrays.stream(orgHisDys).forEach(orgHisDyn -> {
            String structNumber = orgHisDyn.getString("structnumber");
            String index = this.changeNumberToThree(orgHisDyn.getString("index"));
            structNumberIndexMap.put(structNumber, index);
        });
        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            String structLongNumber = boStructLongNumberMap.get(bo);
            String[] structNumbers = HRStringUtils.split(structLongNumber, "!");
            // Example: long number "s1!s2", with index "1" for s1 and "12" for s2, gives sortcode
            // "001!012".
            String sortCode = "";

            for (String structNumber : structNumbers) {
                // The first segment starts the code; each later one is appended after a "!".
                if (HRStringUtils.isEmpty(sortCode)) {
                    sortCode = structNumberIndexMap.get(structNumber);
                } else {
                    sortCode = sortCode + "!" + structNumberIndexMap.get(structNumber);
                }
            }

            hisDyn.set("sortcode", sortCode);
        });
    }

    /**
     * Left-pads a one- or two-character value with zeros, so "7" becomes "007" and "42" becomes
     * "042"; empty values and values of three or more characters come back unchanged.
     */
    private String changeNumberToThree(String number) {
        int length = number.length();
        if (length == 1) {
            number = "00" + number;
        } else if (number.length() == 2) {
            number = "0" + number;
        }

        return number;
    }
}
