/*
 * Configures the org long-number attach service for virtual-team structures. It is not the main
 * part and always targets the structure entity. It names the structure and main history pages and
 * lists the structure fields to ignore.
 */
package kd.hrmp.hbos.business.service.virtualteam.his;

import java.util.HashSet;
import java.util.Set;

import kd.hr.hbp.business.history.service.OrgLongNumberTimeSeqAttachService;

public class VirtTeamOrgStructureLongNumberChangeService extends OrgLongNumberTimeSeqAttachService {
    public VirtTeamOrgStructureLongNumberChangeService() {
        isMainPart = Boolean.FALSE;
    }

    protected String getEntityNumber(String hisEntityNumber) {
        return "haos_virtteamstruct";
    }

    protected String getStructHisPageNumber() {
        return "haos_virtteamstructhis";
    }

    protected String getMainHisPageNumber() {
        return "haos_virtteamhis";
    }

    protected Set<String> getSpecialIgnoreKeySet() {
        // Here sortcode is ignored and longnumber is not; the sort-code service does the reverse.
        Set<String> keySet = new HashSet<String>();
        keySet.add("fullname");
        keySet.add("sortcode");
        keySet.add("parent");
        keySet.add("parent_id");
        keySet.add("isleaf");
        keySet.add("structlongnumber");
        return keySet;
    }
}
