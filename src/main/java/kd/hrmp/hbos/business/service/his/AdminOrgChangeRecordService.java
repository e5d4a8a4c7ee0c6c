/*
 * Creates and discards the records in "haos_orgchangered" that link admin-org bills to their org
 * events. The OpInvocationParams given to the constructor supply the bill and event entity numbers
 * for every record, and its isFromService flag makes the add step do nothing. addBatchNewRecord
 * builds one record per bill through generateRecord and saves them all in one call.
 * discardBatchRecord marks the records of the given bills with data status "-1" and returns their
 * event ids.
 */
package kd.hrmp.hbos.business.service.his;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.service.his.utils.AdminOrgSettings;
import kd.hrmp.hbos.business.service.his.utils.OpInvocationParams;

/**
 * （组织事件列表记录表数据 的新增与作废）
 */
public class AdminOrgChangeRecordService implements AdminOrgSettings{

    private static final String ORG_CHANGE_RECORD = "haos_orgchangered";

    private OpInvocationParams opParam;

    public AdminOrgChangeRecordService(OpInvocationParams opParam) {
        this.opParam = opParam;
    }


    /**
     * 生成 批量的事件列表数据
     *
     * @param dataStatus 数据状态
     * @param billIdAndEventIdMap 单据id 和组织事件对象对应的map
     * @param billDyList 单据对象
     */
    public DynamicObject[] addBatchNewRecord(String dataStatus, Map<Long,DynamicObject> billIdAndEventIdMap, DynamicObject... billDyList){
        // Calls flagged as coming from a service create no records and return an empty array, so
        // callers must not expect saved rows then.
        if (opParam.isFromService()) {
            return new DynamicObject[0];
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ORG_CHANGE_RECORD);
        DynamicObject[] dobjs = Arrays.stream(billDyList).map(billDy -> {
            // The map must hold an event for every bill id passed in, because the event's id is
            // read with no null check.
            DynamicObject event = billIdAndEventIdMap.get(billDy.getLong("id"));
            return generateRecord(billDy, dataStatus, event.getLong("id"), helper);
        }).toArray(value -> new DynamicObject[value]);
        // All generated records are saved in a single batch, and the saved objects are returned in
        // bill order.
        return  (DynamicObject[]) helper.save(dobjs);

    }

    /**
     * 作废单据对应的事件列表数据，返回对应的组织事件id
     *
     * @param billDyList 单据对象
     */
    public List<Long> discardBatchRecord(DynamicObject... billDyList){
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ORG_CHANGE_RECORD);
        // Records are matched by their "bill" reference, so every record of each bill is
        // discarded, not just one.
        List<Long> billIdList = Arrays.stream(billDyList).map(billDy -> billDy.getLong("id")).collect(Collectors.toList());
        QFilter billFilter = new QFilter("bill","in", billIdList);
        DynamicObject[] recordDyArr = helper.query("id,event,datastatus", new QFilter[]{billFilter});
        List<Long> eventIdList = Lists.newArrayList();
        if(Objects.nonNull(recordDyArr) && recordDyArr.length > 0){
            Arrays.stream(recordDyArr).forEach(record->{
                // "-1" is the status this class writes for discarded records, and the event ids
                // are collected in record order, duplicates included.
                record.set("datastatus", "-1");
                eventIdList.add(record.getLong("event"));
            });
        }
        // The update is issued even when no records matched.
        helper.update(recordDyArr);
        return eventIdList;
    }

    /**
     *
     * @param billDy 单据对象
     * @param dataStatus 数据状态
     * @param eventId 组织事件id
     */
    private DynamicObject generateRecord(DynamicObject billDy, String dataStatus, Long eventId, HRBaseServiceHelper helper) {
        long billId = billDy.getLong("id");
        String number = billDy.getString("billno");
        DynamicObject changedRecord = helper.generateEmptyDynamicObject();
        changedRecord.set("billnumber", number);
        changedRecord.set("bill", billId);
        changedRecord.set("event", eventId);
        changedRecord.set("billsource", opParam.getBillEntityNumber());
        changedRecord.set("evententity", opParam.getEventEntityNumber());
        // The bill creator is stored as the record's person.
        changedRecord.set("person", billDy.get("creator.id"));
        changedRecord.set("datastatus", dataStatus);
        // The current time is handed to setSysField from AdminOrgSettings.
        setSysField(changedRecord, new Date());
        return changedRecord;
    }

}
