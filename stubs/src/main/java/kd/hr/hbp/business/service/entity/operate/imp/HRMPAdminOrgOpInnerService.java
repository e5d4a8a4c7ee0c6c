/*
 * Stand-in for the host platform class kd.hr.hbp.business.service.entity.operate.imp.HRMPAdminOrgOpInnerService: a plain replacement
 * with only the members that this project calls. The admin org operations run from inside the
 * service layer, for a bill entity, an event entity and a history entity type.
 */
package kd.hr.hbp.business.service.entity.operate.imp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class HRMPAdminOrgOpInnerService {

    private final String billEntityNumber;

    private final String eventEntityNumber;

    private final String hisEntityTypeId;

    private String fromService;

    public HRMPAdminOrgOpInnerService(String billEntityNumber, String eventEntityNumber, String hisEntityTypeId) {
        this.billEntityNumber = billEntityNumber;
        this.eventEntityNumber = eventEntityNumber;
        this.hisEntityTypeId = hisEntityTypeId;
    }

    public void setFromService(String fromService) {
        this.fromService = fromService;
    }

    /** Adds the admin orgs with their history: not done yet. */
    public OperationResult addNew(DynamicObject[] adminOrgs) {
        throw new UnsupportedOperationException("next issue");
    }
}
