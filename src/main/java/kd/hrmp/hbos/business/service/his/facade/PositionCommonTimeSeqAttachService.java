package kd.hrmp.hbos.business.service.his.facade;

import kd.hr.hbp.business.history.service.CommonTimeSeqAttachService;

/**
 * @Description 岗位的普通时态子页面
 */
public class PositionCommonTimeSeqAttachService extends CommonTimeSeqAttachService{

}
