/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.service.AbstractAttachService: the
 * handler of one history entity. It writes the version rows of that entity and keeps the business
 * entity (getEntityNumber) in step, and calls the hooks that this project's subclasses override at the
 * points their names give. A version row is a copy of the business fields plus bo, ce (creating
 * event), lme (last modifying event), datastatus ("1" effective, "2" ended by a later version, "0"
 * pending, "-1" discarded, "-2" deleted), iscurrentversion, islastversion, isnewbo, bsed/bsled (and
 * the date fields that the model names), the version field and, on a composition's main version,
 * structlongnumberv (the structure version written with it).
 */
package kd.hr.hbp.business.history.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public abstract class AbstractAttachService {

    /** The end date of a version that nothing follows. */
    public static final Date END_OF_TIME = date(2999, 12, 31);

    /** The fields that a version row adds to the business fields. */
    private static final Set<String> VERSION_FIELDS = new HashSet<>(Arrays.asList("id", "bo", "ce", "lme", "datastatus",
        "iscurrentversion", "islastversion", "isnewbo", "bsed", "bsled", "structlongnumberv"));

    /** Whether this handler writes the main part of a composition: its business row has the bo as id. */
    protected Boolean isMainPart = Boolean.TRUE;

    /** Reads and writes the rows of the history entity. */
    protected HRBaseServiceHelper hisServiceHelper;

    protected String bsedFieldName = "bsed";

    protected String bsledFieldName = "bsled";

    protected String hisVerFieldName = "vid";

    /** The field of a changed object that holds the business id ("id" for the entity's own rows). */
    protected String mainEntityField = "id";

    /** The entity type that the history entity is registered for (null when the handler was bound by initHistoryProp). */
    String entityType;

    public void initHistoryProp(String hisEntityNumber, String bsedFieldName, String bsledFieldName, String hisVerFieldName) {
        this.hisServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
        this.bsedFieldName = isBlank(bsedFieldName) ? "bsed" : bsedFieldName;
        this.bsledFieldName = isBlank(bsledFieldName) ? "bsled" : bsledFieldName;
        this.hisVerFieldName = isBlank(hisVerFieldName) ? "vid" : hisVerFieldName;
    }

    /** Binds the handler to a registered history entity; the facades call it after creating the handler by name. */
    public void init(HistoryEntityModel model, String mainEntityField) {
        initHistoryProp(model.getHisEntityNumber(), model.getBsedFieldName(), model.getBsledFieldName(), model.getHisVerFieldName());
        this.mainEntityField = isBlank(mainEntityField) ? "id" : mainEntityField;
        this.entityType = model.getEntityType();
    }

    public String getHisEntityNumber() {
        return hisServiceHelper.getEntityName();
    }

    /** Stores the given version rows as pending versions, with new versions (rows not stored yet get new ids; stored rows are updated). */
    public void batchAddNewDataHis(List<DynamicObject> hisDyList) {
        for (DynamicObject row : hisDyList) {
            row.set("datastatus", "0");
            row.set("iscurrentversion", Boolean.FALSE);
            row.set(hisVerFieldName, MemoryStore.nextId());
        }
        hisServiceHelper.save(hisDyList.toArray(new DynamicObject[0]));
    }

    /** Stores new version rows of business objects as they are, after the handler's hook has filled them. */
    public void batchAddNewBoDataHis(List<DynamicObject> hisDyList) {
        beforeAddNewBoDataHis(hisDyList);
        batchAddNewDataHis(hisDyList);
    }

    /** The business entity that the history entity keeps in step: the history number without "his". */
    protected String getEntityNumber(String hisEntityNumber) {
        return hisEntityNumber.endsWith("his") ? hisEntityNumber.substring(0, hisEntityNumber.length() - 3) : hisEntityNumber;
    }

    /** Fields that are not copied back into the business entity. */
    protected Set<String> getSpecialIgnoreKeySet() {
        return Collections.emptySet();
    }

    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
    }

    protected void afterAddNewDataHis(List<DynamicObject> oldHisDyList, List<DynamicObject> hisDyList) {
    }

    protected void afterSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {
    }

    /** The business id that a change is about. */
    public long boOf(HistoryObjectInfoMdoel model) {
        return model.getModifiedDynObj().getLong(mainEntityField);
    }

    /** A new version row of this entity for the change (not stored), with the given event as its creator. */
    public DynamicObject buildVersion(HistoryObjectInfoMdoel model, long eventId, boolean effective, boolean newBo) {
        DynamicObject source = model.getModifiedDynObj();
        DynamicObject row = hisServiceHelper.generateEmptyDynamicObject();
        source.getValues().forEach((key, value) -> {
            if (!"id".equals(key)) {
                row.set(key, value);
            }
        });
        Date start = dayOf(model.getStartDateField() == null ? null : source.getDate(model.getStartDateField()));
        row.set("bo", boOf(model));
        row.set("ce", eventId);
        row.set("lme", 0L);
        row.set("datastatus", effective ? "1" : "0");
        row.set("iscurrentversion", effective);
        row.set("islastversion", Boolean.TRUE);
        row.set("isnewbo", newBo);
        setDates(row, start == null ? dayOf(new Date()) : start, END_OF_TIME);
        return row;
    }

    /**
     * Stores new versions: pending ones wait for an effect call; effective ones end the bo's previous
     * effective version the day before and are copied into the business entity. Structure versions
     * whose parent differs from the current version's get their long numbers through the handler.
     */
    public void saveVersions(List<DynamicObject> rows, boolean effective, boolean newBo) {
        if (rows.isEmpty()) {
            return;
        }
        if (newBo) {
            beforeAddNewBoDataHis(rows);
        }
        OrgStructureTimeSeqAttachService structure = this instanceof OrgStructureTimeSeqAttachService
            ? (OrgStructureTimeSeqAttachService) this : null;
        Map<Object, DynamicObject> changedOld = new LinkedHashMap<>();
        List<Long> movedOrgs = new ArrayList<>();
        List<Long> newParents = new ArrayList<>();
        List<DynamicObject> movedRows = new ArrayList<>();
        for (DynamicObject row : rows) {
            long bo = row.getLong("bo");
            DynamicObject previous = currentVersion(bo);
            if (previous != null) {
                // a new version keeps the values of the current one that the change does not hold
                previous.getValues().forEach((key, value) -> {
                    if (!row.containsProperty(key) && !"id".equals(key)) {
                        row.set(key, value);
                    }
                });
            }
            if (structure != null && previous != null
                    && previous.getLong(structure.getParentField()) != row.getLong(structure.getParentField())) {
                movedOrgs.add(bo);
                newParents.add(row.getLong(structure.getParentField()));
                movedRows.add(row);
            }
            if (effective && previous != null) {
                endVersion(previous, row.getDate("bsed"), row.getLong("ce"));
                changedOld.put(previous.getPkValue(), previous);
            }
            for (DynamicObject old : versionsOf(bo, "islastversion", Boolean.TRUE)) {
                changedOld.computeIfAbsent(old.getPkValue(), key -> old).set("islastversion", Boolean.FALSE);
            }
            row.set(hisVerFieldName, MemoryStore.nextId());
        }
        if (!movedRows.isEmpty()) {
            structure.setStructLongNumberToHisDyn(movedOrgs, newParents, movedRows);
        }
        List<DynamicObject> oldRows = new ArrayList<>(changedOld.values());
        hisServiceHelper.update(oldRows.toArray(new DynamicObject[0]));
        hisServiceHelper.save(rows.toArray(new DynamicObject[0]));
        if (effective) {
            rows.forEach(this::writeBusiness);
            if (!movedRows.isEmpty()) {
                structure.afterStructLongNumberChanged(oldRows, movedRows, rows);
            }
            afterSaveAndEffectBoDataHis(rows);
        } else {
            afterAddNewDataHis(oldRows, rows);
        }
    }

    /** Overwrites the bo's current effective version with the change, or adds one when it has none. */
    public void modifyVersions(List<DynamicObject> rows) {
        List<DynamicObject> fresh = new ArrayList<>();
        List<DynamicObject> modified = new ArrayList<>();
        Set<String> keep = new HashSet<>(Arrays.asList("id", "ce", "lme", "isnewbo", hisVerFieldName, "bsed", "bsled", bsedFieldName, bsledFieldName));
        for (DynamicObject row : rows) {
            DynamicObject current = currentVersion(row.getLong("bo"));
            if (current == null) {
                fresh.add(row);
                continue;
            }
            row.getValues().forEach((key, value) -> {
                if (!keep.contains(key)) {
                    current.set(key, value);
                }
            });
            hisServiceHelper.updateOne(current);
            writeBusiness(current);
            modified.add(current);
        }
        saveVersions(fresh, true, true);
        if (!modified.isEmpty()) {
            afterSaveAndEffectBoDataHis(modified);
        }
    }

    /** Makes effective the pending versions that the events created. */
    public void effectVersions(List<Long> eventIds) {
        DynamicObject[] pending = hisServiceHelper.query("", new QFilter[] {new QFilter("ce", "in", eventIds), new QFilter("datastatus", "=", "0")});
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : pending) {
            DynamicObject current = currentVersion(row.getLong("bo"));
            if (current != null) {
                endVersion(current, row.getDate("bsed"), row.getLong("ce"));
                hisServiceHelper.updateOne(current);
            }
            row.set("datastatus", "1");
            row.set("iscurrentversion", Boolean.TRUE);
            hisServiceHelper.updateOne(row);
            writeBusiness(row);
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            afterSaveAndEffectBoDataHis(rows);
        }
    }

    /** Sets the status of the versions that meet the filter. */
    public void markVersions(QFilter filter, String dataStatus) {
        DynamicObject[] rows = hisServiceHelper.query("", new QFilter[] {filter});
        for (DynamicObject row : rows) {
            row.set("datastatus", dataStatus);
            row.set("iscurrentversion", Boolean.FALSE);
        }
        hisServiceHelper.update(rows);
    }

    /** Removes the bos' versions and the business rows that they keep in step. */
    public void deleteVersions(List<Long> boIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntityNumber(getHisEntityNumber()));
        for (DynamicObject version : hisServiceHelper.query("", new QFilter[] {new QFilter("bo", "in", boIds)})) {
            helper.deleteByFilter(new QFilter[] {new QFilter(businessKeyField(version), "=", version.getLong("bo"))});
        }
        hisServiceHelper.deleteByFilter(new QFilter[] {new QFilter("bo", "in", boIds)});
    }

    /** The versions of the bo whose field has the value. */
    protected List<DynamicObject> versionsOf(long bo, String field, Object value) {
        return Arrays.asList(hisServiceHelper.query("", new QFilter[] {new QFilter("bo", "=", bo), new QFilter(field, "=", value)}));
    }

    /** The bo's current effective version, or null. */
    public DynamicObject currentVersion(long bo) {
        DynamicObject[] rows = hisServiceHelper.query("", new QFilter[] {new QFilter("bo", "=", bo),
            new QFilter("datastatus", "=", "1"), new QFilter("iscurrentversion", "=", Boolean.TRUE)}, "bsed desc", 1);
        return rows.length == 0 ? null : rows[0];
    }

    private void endVersion(DynamicObject version, Date nextStart, long eventId) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nextStart == null ? dayOf(new Date()) : nextStart);
        calendar.add(Calendar.DATE, -1);
        Date end = calendar.getTime();
        setDates(version, version.getDate("bsed"), end.before(version.getDate("bsed")) ? version.getDate("bsed") : end);
        version.set("iscurrentversion", Boolean.FALSE);
        version.set("datastatus", "2");
        version.set("lme", eventId);
    }

    private void setDates(DynamicObject row, Date start, Date end) {
        row.set("bsed", start);
        row.set("bsled", end);
        row.set(bsedFieldName, start);
        row.set(bsledFieldName, end);
    }

    /** Copies the effective version into the business entity, leaving out the version fields and the ignore set. */
    protected void writeBusiness(DynamicObject version) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntityNumber(getHisEntityNumber()));
        long bo = version.getLong("bo");
        String keyField = businessKeyField(version);
        DynamicObject business = helper.queryOne("", new QFilter[] {new QFilter(keyField, "=", bo)});
        if (business == null) {
            business = helper.generateEmptyDynamicObject();
            business.set(keyField, bo);
        }
        Set<String> ignore = new HashSet<>(VERSION_FIELDS);
        ignore.add(hisVerFieldName);
        for (String dateField : new String[] {bsedFieldName, bsledFieldName}) {
            // a date field that the model names is copied back only where the business entity has it
            if (business.getDataEntityType().getProperty(dateField) == null) {
                ignore.add(dateField);
            }
        }
        ignore.addAll(getSpecialIgnoreKeySet());
        DynamicObject target = business;
        version.getValues().forEach((key, value) -> {
            if (!ignore.contains(key) && !key.equals(keyField)) {
                target.set(key, value);
            }
        });
        helper.saveOne(target);
    }

    /**
     * The field of the business row that holds the bo: the structure's own main field, the id for
     * the main part, the facade's main field, or else the field of the version that holds the bo.
     */
    private String businessKeyField(DynamicObject version) {
        if (this instanceof OrgStructureTimeSeqAttachService) {
            return ((OrgStructureTimeSeqAttachService) this).getMainEntityField();
        }
        if (Boolean.TRUE.equals(isMainPart)) {
            return "id";
        }
        if (!"id".equals(mainEntityField)) {
            return mainEntityField;
        }
        long bo = version.getLong("bo");
        for (Map.Entry<String, Object> entry : version.getValues().entrySet()) {
            Object value = entry.getValue();
            if (!VERSION_FIELDS.contains(entry.getKey()) && (value instanceof Number || value instanceof DynamicObject)
                    && version.getLong(entry.getKey()) == bo) {
                return entry.getKey();
            }
        }
        return "id";
    }

    /** The day of the date, without its time. */
    public static Date dayOf(Date value) {
        return HRDateTimeUtils.getTrancateDateFromDate(value);
    }

    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    private static boolean isBlank(String value) {
        return value == null || value.isEmpty();
    }
}
