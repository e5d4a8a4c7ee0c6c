/*
 * Configures the composition time-sequence attach service as the main part for the virtual-team
 * base entity. It also prepares history rows before the base class adds them: each row gets a
 * newly generated structure number and a default enable value.
 */
package kd.hrmp.hbos.business.service.virtualteam.his;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.history.service.CompositionTimeSeqAttachService;
import kd.hr.hbp.common.util.HRStringUtils;

public class VirtTeamCompositionTimeSeqAttachService extends CompositionTimeSeqAttachService {
    public VirtTeamCompositionTimeSeqAttachService() {
        isMainPart = Boolean.TRUE;
    }

    protected String getEntityNumber(String hisEntityNumber) {
        return "haos_virtteambase";
    }

    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        hisDyList.forEach(hisDyn -> {
            // Overwrites any existing value, giving each row its own generated id.
            hisDyn.set("structnumber", this.genStructNumber());
            String enable = hisDyn.getString("enable");
            if(HRStringUtils.isEmpty(enable)) {
                // Only an empty value is replaced; a value that is already set is kept.
                hisDyn.set("enable", "2");
            }
        });
    }

    protected String genStructNumber() {
        // 生成主数据是生成结构版本的唯一标识
        return ORM.create().genStringId("haos_virtteamstruct");
    }

    protected Set<String> getSpecialIgnoreKeySet(){
        Set<String> set = new HashSet<String>();
        // 虚拟团队没有下列字段
        set.add("establishmentdate");
        return set;
    }

}
