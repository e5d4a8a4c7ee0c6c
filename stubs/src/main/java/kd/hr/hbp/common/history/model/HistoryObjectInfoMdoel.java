/*
 * Stand-in for the host platform class kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel: a plain replacement
 * with only the members that this project calls.
 */
package kd.hr.hbp.common.history.model;

import kd.bos.dataentity.entity.DynamicObject;

/** One change to write into history: the event, the changed business object and its start-date field. */
public class HistoryObjectInfoMdoel {

    private DynamicObject eventDynObj;

    private DynamicObject modifiedDynObj;

    private String startDateField;

    private String eventEntityNumber;

    private long eventId;

    private long sourceBillId;

    private String eventStatus;

    public HistoryObjectInfoMdoel(DynamicObject eventDynObj, DynamicObject modifiedDynObj, String startDateField) {
        this.eventDynObj = eventDynObj;
        this.modifiedDynObj = modifiedDynObj;
        this.startDateField = startDateField;
    }

    /** A change without an event object of its own: the event is named by its entity, id and status. */
    public HistoryObjectInfoMdoel(String eventEntityNumber, long eventId, long sourceBillId, String eventStatus,
            DynamicObject modifiedDynObj, String startDateField) {
        this.eventEntityNumber = eventEntityNumber;
        this.eventId = eventId;
        this.sourceBillId = sourceBillId;
        this.eventStatus = eventStatus;
        this.modifiedDynObj = modifiedDynObj;
        this.startDateField = startDateField;
    }

    public DynamicObject getEventDynObj() {
        return eventDynObj;
    }

    public void setEventDynObj(DynamicObject eventDynObj) {
        this.eventDynObj = eventDynObj;
    }

    public DynamicObject getModifiedDynObj() {
        return modifiedDynObj;
    }

    public void setModifiedDynObj(DynamicObject modifiedDynObj) {
        this.modifiedDynObj = modifiedDynObj;
    }

    public String getStartDateField() {
        return startDateField;
    }

    public String getEventEntityNumber() {
        return eventEntityNumber;
    }

    public long getEventId() {
        return eventId;
    }

    public long getSourceBillId() {
        return sourceBillId;
    }

    public String getEventStatus() {
        return eventStatus;
    }
}
