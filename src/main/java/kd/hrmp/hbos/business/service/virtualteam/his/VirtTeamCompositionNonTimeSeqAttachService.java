/*
 * Configures the inherited composition non-time-sequence attach service for virtual teams. It
 * marks itself as not the main part and always targets the base entity, whatever history entity is
 * passed. It also hands the base class a fixed set of field keys through getSpecialIgnoreKeySet.
 */
package kd.hrmp.hbos.business.service.virtualteam.his;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.hr.hbp.business.history.service.CompositionNonTimeSeqAttachService;

public class VirtTeamCompositionNonTimeSeqAttachService extends CompositionNonTimeSeqAttachService {
    public VirtTeamCompositionNonTimeSeqAttachService() {
        // The flag is an inherited field, set here before any base-class method runs; the
        // time-sequence composition service sets it to TRUE instead.
        isMainPart = Boolean.FALSE;
    }

    /**
     * The argument is ignored, so every history entity maps to the same base entity.
     */
    protected String getEntityNumber(String hisEntityNumber) {
        return "haos_virtteambase";
    }

    protected Set<String> getSpecialIgnoreKeySet() {
        // Thirty keys are added below, matching the expected size, so the set never needs to grow;
        // a new set is built on each call.
        Set<String> keySet = Sets.newHashSetWithExpectedSize(30);
        keySet.add("number");
        keySet.add("simplename");
        keySet.add("name");
        keySet.add("parent");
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
        keySet.add("virtteam");
        keySet.add("event");
        keySet.add("vid");
        return keySet;
    }
}
