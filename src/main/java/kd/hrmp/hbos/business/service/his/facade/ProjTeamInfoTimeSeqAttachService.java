/*
 * Common time-sequenced attach service for project-team info whose beforeAddNewBoDataHis override
 * walks the history rows without changing any of them.
 */
package kd.hrmp.hbos.business.service.his.facade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.history.service.CommonTimeSeqAttachService;

/**
 * @Description 项目团队的相关信息页面
 */
public class ProjTeamInfoTimeSeqAttachService extends CommonTimeSeqAttachService{

    @Override
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        hisDyList.forEach(hisDyn -> {
        });
    }
}
