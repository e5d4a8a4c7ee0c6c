/*
 * Directs common time-sequence attachment for every history entity number to the
 * "hbos_reportingrelation" entity.
 */
package kd.hrmp.hbos.business.service.his.facade;

import kd.hr.hbp.business.history.service.CommonTimeSeqAttachService;

public class ReportRelCommonTimeSeqAttachService extends CommonTimeSeqAttachService {


    @Override
    protected String getEntityNumber(String hisEntityNumber) {
        return "hbos_reportingrelation";
    }
}
