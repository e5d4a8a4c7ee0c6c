/*
 * Stand-in for the host platform class kd.hr.hbp.business.service.entity.operate.imp.HRMPAdminOrgOpInnerService: a plain replacement
 * with only the members that this project calls. The admin org operations run from inside the
 * service layer, for a bill entity, an event entity and a history entity type.
 */
package kd.hr.hbp.business.service.entity.operate.imp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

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

    /**
     * Adds new admin orgs from bills (each names its org in "adminorg"): stores the bills unless the
     * call comes from a service ("yes"), one effective event per bill, and the orgs' first history
     * versions, which write the org and its structure rows.
     */
    public OperationResult addNew(DynamicObject[] adminOrgs) {
        OperationResult result = new OperationResult();
        List<HistoryObjectInfoMdoel> models = new ArrayList<>(adminOrgs.length);
        for (DynamicObject bill : adminOrgs) {
            if (!"yes".equals(fromService)) {
                new HRBaseServiceHelper(billEntityNumber).saveOne(bill);
            }
            DynamicObject event = new HRBaseServiceHelper(eventEntityNumber).generateEmptyDynamicObject();
            event.set("sourcebill", bill.getPkValue());
            event.set("status", "1");
            event.set("effectdate", bill.get("effdt"));
            models.add(new HistoryObjectInfoMdoel(event, bill, "effdt"));
            result.getSuccessPkIds().add(bill.getLong("adminorg"));
        }
        new EntityHistoryFacade(hisEntityTypeId, "adminorg").batchSaveAndEffectBoDataHis(models);
        return result;
    }
}
