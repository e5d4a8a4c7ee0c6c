/*
 * Extends the common time-sequence attach service with a beforeAddNewBoDataHis hook that visits
 * each history row but changes nothing.
 */
package kd.hrmp.hbos.business.service.virtualteam.his;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.history.service.CommonTimeSeqAttachService;

public class VirtTeamInfoTimeSeqAttachService extends CommonTimeSeqAttachService {

    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        hisDyList.forEach(hisDyn -> {
        });

    }
}
