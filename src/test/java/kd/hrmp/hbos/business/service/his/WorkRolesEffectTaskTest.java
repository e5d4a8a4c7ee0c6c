/*
 * Checks that the scheduled work-role effect task takes a pending history version whose start date
 * has passed, sets its status from 0 to 1, and leaves its values on the work-role entity. History
 * is added through the single-entity history facade, using the model from WorkRolesHisService. The
 * status is read before the task runs, and the task then runs with an empty parameter map.
 */
package kd.hrmp.hbos.business.service.his;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

/** WR8: the scheduled effect of pending work-role history. */
class WorkRolesEffectTaskTest {

    @Test
    void effectsPendingRoleVersionsThatHaveStarted() {
        MemoryStore.clear();
        DynamicObject role = new HRBaseServiceHelper("hbos_workroles").generateEmptyDynamicObject();
        role.set("id", 21L);
        role.set("name", "Manager");
        // Starts one day ago (24 × 3600 × 1000 ms), so the version is already due when the task
        // runs.
        role.set("startdate", new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        DynamicObject event = new HRBaseServiceHelper("hbos_workroles_opevent").generateEmptyDynamicObject();
        // Adds the role as new business data keyed on id, with startdate as the effective-date
        // field; the event row is only generated, not filled.
        new SingleEntityHistoryFacade(WorkRolesHisService.genHisModel("hbos_workroleshis"), "id")
            .batchAddNewBoDataHis(Collections.singletonList(new HistoryObjectInfoMdoel(event, role, "startdate")));
        HRBaseServiceHelper his = new HRBaseServiceHelper("hbos_workroleshis");
        // Status 0 before the run is the baseline for the later check of 1.
        assertEquals("0", his.queryOne("", new QFilter[] {new QFilter("bo", "=", 21L)}).getString("datastatus"));

        new WorkRolesEffectTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("1", his.queryOne("", new QFilter[] {new QFilter("bo", "=", 21L)}).getString("datastatus"));
        assertEquals("Manager", new HRBaseServiceHelper("hbos_workroles").queryOne(21L).getString("name"));
    }
}
