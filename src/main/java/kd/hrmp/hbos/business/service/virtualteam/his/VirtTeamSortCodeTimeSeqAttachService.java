/*
 * Fills in the sort code of each structure history row before the base class adds it, built from
 * the stored long number of the row's bo. beforeAddNewBoDataHis runs two queries. The first reads
 * the structure history rows for the given bo values, giving each bo's long number and every
 * structure number in it. The second reads the main history rows for those structure numbers,
 * giving each number's index padded to three characters. The padded indexes are joined with "!" in
 * the same order as the segments of the long number.
 */
package kd.hrmp.hbos.business.service.virtualteam.his;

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

public class VirtTeamSortCodeTimeSeqAttachService extends OrgSortCodeTimeSeqAttachService {
    public VirtTeamSortCodeTimeSeqAttachService() {
        isMainPart = Boolean.FALSE;
    }

    protected String getEntityNumber(String hisEntityNumber) {
        return "haos_virtteamstruct";
    }

    @Override
    protected String getStructHisPageNumber() {
        return "haos_virtteamstructhis";
    }

    @Override
    protected String getMainHisPageNumber() {
        return "haos_virtteamhis";
    }

    @Override
    protected Set<String> getSpecialIgnoreKeySet() {
        Set<String> keySet = new HashSet<String>();
        keySet.add("fullname");
        keySet.add("longnumber");
        keySet.add("parent");
        keySet.add("parent_id");
        keySet.add("level");
        keySet.add("isleaf");
        keySet.add("structlongnumber");
        return keySet;
    }

    @Override
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        List<Long> boList = new ArrayList<>();
        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            boList.add(bo);
        });

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getStructHisPageNumber());
        QFilter boFilter = new QFilter("bo", "in", boList);
        // No datastatus filter is used, so every structure history row of these bo values is read.
        DynamicObject[] structHisDys = serviceHelper.query("bo, structlongnumber", new QFilter[]{boFilter});
        //查询所有结构id集合
        Set<String> structNumberSet = new HashSet<>();
        //key:bo  value：structlongnumber
        Map<Long, String> boStructLongNumberMap = new HashMap<>();
        Arrays.stream(structHisDys).forEach(structHisDyn -> {
            Long bo = structHisDyn.getLong("bo");
            String structLongNumber = structHisDyn.getString("structlongnumber");
            // If a bo has several structure history rows, the one read last sets its entry.
            boStructLongNumberMap.put(bo, structLongNumber);

            // Example: "A!B!C" adds A, B and C to the set, each only once.
            String[] structNumbers = HRStringUtils.split(structLongNumber, "!");
            Arrays.stream(structNumbers).forEach(structNumber -> {
                structNumberSet.add(structNumber);
            });
        });

        serviceHelper = new HRBaseServiceHelper(getMainHisPageNumber());
        QFilter structNumberFilter = new QFilter("structnumber", "in", structNumberSet);
        DynamicObject[] orgHisDys = serviceHelper.query("index, structnumber", new QFilter[]{structNumberFilter});
        //key：structnumer  value:index
        Map<String, String> structNumberIndexMap = new HashMap<>();
        Arrays.stream(orgHisDys).forEach(orgHisDyn -> {
            String structNumber = orgHisDyn.getString("structnumber");
            // Padded so that each segment of the sort code has at least three characters.
            String index = changeNumberToThree(orgHisDyn.getString("index"));
            // If several main history rows share a structure number, the one read last wins.
            structNumberIndexMap.put(structNumber, index);
        });


        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            String structLongNumber = boStructLongNumberMap.get(bo);
            // Example: long number "A!B", with index "3" for A and "12" for B, gives the sort code
            // "003!012".
            String[] structNumbers = HRStringUtils.split(structLongNumber, "!");
            String sortCode = "";
            for (String structNumber : structNumbers) {
                // The first segment starts the code, and each later one is appended after a "!".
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
     * Left-pads to three characters, so "7" becomes "007" and "42" becomes "042"; a value of three
     * or more characters is returned as it is.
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
