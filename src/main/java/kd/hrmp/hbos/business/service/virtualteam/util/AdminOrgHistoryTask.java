/*
 * Scheduled task that puts today's pending org change bills into effect within one transaction. It
 * selects bills by effect date, finds the change events raised from them, has the admin-org
 * history facade put those events' history into effect, and then marks the bills effective. A
 * failure anywhere rolls back the whole transaction, so bill status and event history are never
 * committed separately.
 */
package kd.hrmp.hbos.business.service.virtualteam.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgHistoryTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(AdminOrgHistoryTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> hashMap) throws KDException {

        // The handle is closed in the finally block on every path; rollback is marked only in the
        // catch block.
        TXHandle tx = TX.required();
        try {
            HRBaseServiceHelper billServiceHelper = new HRBaseServiceHelper(HRAdminOrgConstants.HAOS_ORGCHANGEBILL);

            LocalDate today = LocalDate.now();
            ZonedDateTime zonedDateTime = today.atStartOfDay(ZoneId.systemDefault());
            // The filter compares for equality with midnight of today in the server's default
            // zone, so a bill matches only when its stored effect date is that exact instant.
            QFilter effectdateQFilter = new QFilter("effectdate", "=", Date.from(zonedDateTime.toInstant()));
            // Only pending bills (effectstatus "0") are processed. The save below sets them to "1", so a
            // second run on the same day finds nothing.
            QFilter dataStatusQFilter = new QFilter("effectstatus", "=", "0");
            QFilter[] billFilters = new QFilter[] {effectdateQFilter, dataStatusQFilter};
            String billSelectProperties = "id,effectstatus";
            DynamicObject[] billArr = billServiceHelper.query(billSelectProperties, billFilters);
            // The checks guard only against null arrays; bills are marked effective only when the
            // event query also returns an array.
            if (Objects.nonNull(billArr)) {
                // 组织变动单id,
                List<Long> billIdList = Arrays.stream(billArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());

                HRBaseServiceHelper eventServiceHelper = new HRBaseServiceHelper("haos_orgbillchgevent");
                QFilter sourcebillQFilter = new QFilter("sourcebill", "in", billIdList);
                QFilter[] eventFilters = new QFilter[] {sourcebillQFilter};
                String eventSelectProperties = "id";
                DynamicObject[] eventArr = eventServiceHelper.query(eventSelectProperties, eventFilters);
                if (Objects.nonNull(eventArr)) {
                    List<Long> eventIdList =
                        Arrays.stream(eventArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                    EntityHistoryFacade facade = new EntityHistoryFacade("adminorg", "adminorg");
                    facade.batchEffectDataHis(eventIdList);

                    // Status is set on the rows loaded with only id and effectstatus, and save
                    // writes those rows back.
                    Arrays.stream(billArr).forEach(dy -> dy.set("effectstatus", "1"));
                    billServiceHelper.save(billArr);
                }
            }
        } catch (Exception e) {
            // Any exception is logged, marks the transaction for rollback and is rethrown, so the
            // scheduler sees the failure.
            logger.error(e);
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }
}
