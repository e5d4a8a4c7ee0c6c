/*
 * Builds work-role event records in memory, one per input object, and returns them keyed by that
 * object's id; it can also void stored bill events by id. Operation events
 * (hbos_workroles_opevent) carry an operation type, the current user and the current time, while
 * bill events (hbos_workroles_blevent) carry the source object's changeoper. Each event gets a
 * fresh id from the ORM sequence of its own entity. None of the build methods saves the events it
 * returns.
 */
package kd.hrmp.hbos.business.service.his;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WorkRolesEventService {

    private static final String SOURCE_BILL = "sourcebill";
    private static final String SOURCE_BO = "sourcebo";

    /**
     * Builds one operation event per object through generateOpEvent and indexes it by sourcebo,
     * which is the object's own id, so the objects need ids before this call. If two objects share
     * an id, the later event replaces the earlier one in the map. The map values are the event
     * objects themselves, not only their ids.
     */
    public Map<Long, DynamicObject> addBatchOpEvent(String entityName, String datastatus, String opType, String sourceApp, DynamicObject... opDyList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_workroles_opevent");
        DynamicObject[] eventArr = Arrays.stream(opDyList).map(billDy -> generateOpEvent(helper, datastatus, entityName, opType, billDy, sourceApp))
                .toArray(DynamicObject[]::new);
        Map<Long, DynamicObject> opIdAndEventIdMap = Maps.newHashMapWithExpectedSize(eventArr.length);
        Arrays.stream(eventArr).forEach(event -> opIdAndEventIdMap.put(event.getLong(SOURCE_BO), event));
        return opIdAndEventIdMap;
    }

    /**
     * Works like addBatchOpEvent but builds bill events and keys them by sourcebill; an empty
     * argument list gives an empty map.
     */
    public Map<Long, DynamicObject> addBatchNewEvent(String entityName, String datastatus, DynamicObject... billDyList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_workroles_blevent");
        DynamicObject[] eventArr = Arrays.stream(billDyList).map(billDy -> generateBillEvent(helper, datastatus, entityName, billDy))
                .toArray(DynamicObject[]::new);
        Map<Long, DynamicObject> billIdAndEventIdMap = Maps.newHashMap();
        Arrays.stream(eventArr).forEach(event -> billIdAndEventIdMap.put(event.getLong(SOURCE_BILL), event));
        return billIdAndEventIdMap;
    }

    /**
     * Loads only id and status of the listed bill events, sets each status to -1 and writes them
     * back with update; ids that do not exist are simply absent from the query result.
     */
    public void discardBatchEvent(List<Long> eventIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_workroles_blevent");
        QFilter eventFilter = new QFilter("id", "in", eventIdList);
        DynamicObject[] eventDyArr = helper.query("id,status", new QFilter[]{eventFilter});
        if (Objects.nonNull(eventDyArr) && eventDyArr.length > 0) {
            Arrays.stream(eventDyArr).forEach(event -> event.set("status", "-1"));
        }
        helper.update(eventDyArr);
    }


    /**
     * Sets the same fixed source app and event class as generateBillEvent, but no id or strategy,
     * and takes status and changeoper as arguments instead of reading them from a source object.
     */
    public static DynamicObject generateEventDynamicObject(String sourceEntity, Long sourceBillId, Long sourceBillEntryId, String status, Long changeOperId) {
        DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_workroles_blevent"));
        dyn.set("sourceapp", "haos");
        dyn.set("sourceentity", sourceEntity);
        dyn.set("sourcebill", (sourceBillId));
        dyn.set("sourcebillentry", sourceBillEntryId);
        dyn.set("eventcls", "A");
        dyn.set("status", status);
        dyn.set("changeoper",changeOperId);
        return dyn;
    }

    /**
     * sourceapp is always haos and eventcls always A here, whatever the entity; only status,
     * entity name, source id and changeoper vary between calls.
     */
    private DynamicObject generateBillEvent(HRBaseServiceHelper helper, String datastatus, String entityName, DynamicObject billDy) {
        long sourceBillId = billDy.getLong("id");
        DynamicObject eventDy = helper.generateEmptyDynamicObject();
        eventDy.set("sourceapp", "haos");
        eventDy.set("sourceentity", entityName);
        eventDy.set(SOURCE_BILL, sourceBillId);
        eventDy.set("eventcls", "A");
        eventDy.set("status", datastatus);
        eventDy.set("strategy", 1020L);
        eventDy.set("id", genBillEventId());
        eventDy.set("changeoper", billDy.get("changeoper"));
        return eventDy;
    }

    /**
     * Operation events differ from bill events in class 1 instead of A, in a source app supplied
     * by the caller, and in the operate user and date read when each event is built, so events in
     * one batch share the user but each takes its own timestamp.
     */
    private DynamicObject generateOpEvent(HRBaseServiceHelper helper, String datastatus, String entityName, String opType, DynamicObject dy, String sourceApp) {
        long sourceBoId = dy.getLong("id");
        DynamicObject eventDy = helper.generateEmptyDynamicObject();
        eventDy.set("sourceapp", sourceApp);
        eventDy.set("sourceentity", entityName);
        eventDy.set(SOURCE_BO, sourceBoId);
        eventDy.set("operatetype", opType);
        eventDy.set("operateuser", RequestContext.get().getUserId());
        eventDy.set("operatedate", new Date());
        eventDy.set("eventcls", "1");
        eventDy.set("status", datastatus);
        eventDy.set("id", genOpEventId());
        return eventDy;
    }


    /**
     * Op-event and bill-event ids come from separate sequences, one per entity.
     */
    private Long genOpEventId() {
        return ORM.create().genLongId("hbos_workroles_opevent");
    }

    private Long genBillEventId() {
        return ORM.create().genLongId("hbos_workroles_blevent");
    }

}
