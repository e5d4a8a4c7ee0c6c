/*
 * Builds change-event records for org bills and marks existing events with status "-1".
 * addBatchNewEvent builds one event per bill through generateBillEvent and keys the events by
 * source bill id; the static generateEventDynamicObject overloads build an event from values
 * passed in directly. Every builder takes its id from the ORM generator for
 * "hbos_orgbillchgevent", and no builder here saves the event it returns.
 */
package kd.hrmp.hbos.business.service.his;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.service.his.utils.AdminOrgSettings;
import kd.hrmp.hbos.business.service.his.utils.OpInvocationParams;

/**
 * 行政组织-事件消息处理
 */
public class AdminOrgEventService implements AdminOrgSettings {

    private static final String SOURCE_BILL = "sourcebill";
    private OpInvocationParams opParams;

    public AdminOrgEventService(OpInvocationParams opParams) {
        this.opParams = opParams;
    }

    /**
     * 根据单据的操作发起事件消息
     * @param billDyList
     * @return
     */
    public Map<Long, DynamicObject> addBatchNewEvent(String entityName, String datastatus, DynamicObject ... billDyList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(this.opParams.getEventEntityNumber());
        // The event entity comes from opParams, while the id below always comes from the fixed
        // event entity.
        DynamicObject[] eventArr = Arrays.stream(billDyList).map(billDy -> generateBillEvent(helper, datastatus, entityName, billDy)).toArray(DynamicObject[]::new);
        Map<Long, DynamicObject> billIdAndEventIdMap = Maps.newHashMapWithExpectedSize(16);
        // Two bills with the same id leave only the later event in the map.
        Arrays.stream(eventArr).forEach(event->billIdAndEventIdMap.put(event.getLong(SOURCE_BILL), event));
        return billIdAndEventIdMap;
    }

    /**
     * 丢弃事件
     * @param eventIdList
     */
    public void discardBatchEvent(List<Long> eventIdList) {
        // Uses the fixed event entity rather than the one in opParams.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_orgbillchgevent");
        QFilter eventFilter = new QFilter("id", "in", eventIdList);
        DynamicObject[] eventDyArr = helper.query("id,status", new QFilter[]{eventFilter});
        if(Objects.nonNull(eventDyArr) && eventDyArr.length > 0) {
            // The changed status is written back by the update below.
            Arrays.stream(eventDyArr).forEach(event -> event.set("status", "-1"));
        }
        helper.update(eventDyArr);
    }

    public static DynamicObject generateEventDynamicObject(String sourceEntity, Long sourceBillId, Long sourceBillEntryId, String status , Long changeOperId) {
        return generateEventDynamicObject("hbos_orgbillchgevent", sourceEntity, sourceBillId, sourceBillEntryId, status, changeOperId);
    }

    /**
     * Unlike generateBillEvent, it sets no strategy and no system fields, and takes its entity
     * type from metadata.
     */
    public static DynamicObject generateEventDynamicObject(String eventNumber, String sourceEntity, Long sourceBillId, Long sourceBillEntryId, String status, Long changeOperId) {
        DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(eventNumber));
        dyn.set("sourceapp", "haos");
        dyn.set("sourceentity", sourceEntity);
        dyn.set("sourcebill", sourceBillId);
        dyn.set("sourcebillentry", sourceBillEntryId);
        dyn.set("eventcls", "A");
        dyn.set("status", status);
        dyn.set("id", genEventId());
        dyn.set("changeoper", changeOperId);
        return dyn;
    }

    private DynamicObject generateBillEvent(HRBaseServiceHelper helper, String datastatus, String entityName, DynamicObject billDy) {
        long sourceBillId = billDy.getLong("id");
        DynamicObject eventDy = helper.generateEmptyDynamicObject();
        eventDy.set("sourceapp", "haos");
        eventDy.set("sourceentity", entityName);
        eventDy.set("sourcebill", sourceBillId);
        eventDy.set("eventcls","A");
        eventDy.set("status", datastatus);
        eventDy.set("strategy", 1020L);
        eventDy.set("id", genEventId());
        eventDy.set("changeoper",billDy.get("changeoper"));
        // Hands the current time to setSysField from AdminOrgSettings.
        setSysField(eventDy, new Date());
        return eventDy;
    }

    private static Long genEventId() {
        return ORM.create().genLongId("hbos_orgbillchgevent");
    }
}
