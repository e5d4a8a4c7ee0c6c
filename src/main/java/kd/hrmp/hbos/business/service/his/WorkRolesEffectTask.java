/*
 * Scheduled task that puts work-role history into effect. Inside one required transaction it loads
 * records whose bsed has passed, whose bsled is still ahead and whose datastatus is "0". It splits
 * their ce event ids by isnewbo and passes each non-empty list to the matching batch call on a
 * history facade. Any exception is logged and marks the transaction for rollback instead of
 * propagating.
 */
package kd.hrmp.hbos.business.service.his;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WorkRolesEffectTask extends AbstractTask {

    private Log logger = LogFactory.getLog(WorkRolesEffectTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The handle is closed in the finally block on every path; rollback is marked only on
        // error.
        TXHandle txHandle = TX.required();
        try {
            DynamicObject[] schedules = getSchedules();
            // When no record matches, the task does nothing and simply closes the transaction.
            if (schedules != null && schedules.length > 0) {
                List<Long> newEventIds = Lists.newArrayListWithExpectedSize(schedules.length);
                List<Long> updateEventIds = Lists.newArrayListWithExpectedSize(schedules.length);
                Arrays.stream(schedules).forEach(dy -> {
                    // Records for new business objects go to batchEffectBoDataHis and all others
                    // go to batchEffectDataHis. Duplicate ce values are kept as they are.
                    if (dy.getBoolean("isnewbo")) {
                        newEventIds.add(dy.getLong("ce"));
                    } else {
                        updateEventIds.add(dy.getLong("ce"));
                    }
                });

                SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(
                        WorkRolesHisService.genHisModel("hbos_workroleshis"), "id");

                notEmptyExecute(newEventIds, facade::batchEffectBoDataHis);
                notEmptyExecute(updateEventIds, facade::batchEffectDataHis);
            }
        } catch (Exception error) {
            logger.error("WorkRolesEffectTask.execute(..) error:" + error);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    private DynamicObject[] getSchedules() {
        HRBaseServiceHelper wrServiceHelper = new HRBaseServiceHelper("hbos_workroleshis");

        Date today = new Date();
        //bsed <= now
        QFilter dateFilter = new QFilter("bsed", "<=", today);
        // A record with bsed yesterday and bsled tomorrow is selected. One whose bsled is at or
        // before the current moment is not, because the comparison is strict.
        QFilter endDateFilter = new QFilter("bsled", ">", today);
        QFilter statusFilter = new QFilter("datastatus", "=", "0");
        return wrServiceHelper.query("bo,ce,isnewbo", new QFilter[]{dateFilter, endDateFilter, statusFilter});
    }

    /**
     * Skips the consumer for a null or empty list, so an empty group never triggers a batch call.
     */
    private <T> void notEmptyExecute(List<T> coll, Consumer<List<T>> consumer) {
        if (!CollectionUtils.isEmpty(coll)) {
            consumer.accept(coll);
        }
    }
}
