/*
 * Part of the host platform stand-in: the work that SingleEntityHistoryFacade and EntityHistoryFacade
 * share. It stores the event of each change in its own entity, builds one version row per history
 * entity and has each entity's handler store them.
 */
package kd.hr.hbp.business.history.facade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.AbstractAttachService;
import kd.hr.hbp.business.history.service.OrgStructureTimeSeqAttachService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRTypesContainer;

final class HistoryWriter {

    /** Fills the rows of a new bo's versions (one per history entity) before they are stored. */
    interface Replenisher {
        void replenish(Map<String, DynamicObject> dynMap, DynamicObject modifiedDynObj, HistoryObjectInfoMdoel model);
    }

    private final List<AbstractAttachService> handlers = new ArrayList<>();

    private final String mainEntityField;

    HistoryWriter(List<HistoryEntityModel> models, String mainEntityField) {
        this.mainEntityField = mainEntityField;
        for (HistoryEntityModel model : models) {
            String handlerName = model.getHisHandlerName() == null || model.getHisHandlerName().isEmpty()
                ? "kd.hr.hbp.business.history.service.CommonTimeSeqAttachService" : model.getHisHandlerName();
            AbstractAttachService handler = HRTypesContainer.createInstance(handlerName);
            handler.init(model, mainEntityField);
            handlers.add(handler);
        }
    }

    /** New versions of the changes: effective ones are copied into the business entities. */
    void save(List<HistoryObjectInfoMdoel> models, boolean effective, boolean newBo, Replenisher replenisher) {
        Map<AbstractAttachService, List<DynamicObject>> rows = build(models, effective, newBo, replenisher);
        rows.forEach((handler, list) -> handler.saveVersions(list, effective, newBo));
    }

    void modify(List<HistoryObjectInfoMdoel> models) {
        Map<AbstractAttachService, List<DynamicObject>> rows = build(models, true, false, null);
        rows.forEach(AbstractAttachService::modifyVersions);
    }

    void effect(List<Long> eventIds) {
        handlers.forEach(handler -> handler.effectVersions(eventIds));
    }

    void discard(List<Long> eventIds) {
        handlers.forEach(handler -> handler.markVersions(
            new QFilter("ce", "in", eventIds).and(new QFilter("datastatus", "=", "0")), "-1"));
    }

    void logicDelete(List<Long> boIds) {
        handlers.forEach(handler -> handler.markVersions(new QFilter("bo", "in", boIds), "-2"));
    }

    void physicalDelete(List<Long> boIds) {
        handlers.forEach(handler -> handler.deleteVersions(boIds));
    }

    private Map<AbstractAttachService, List<DynamicObject>> build(List<HistoryObjectInfoMdoel> models, boolean effective,
            boolean newBo, Replenisher replenisher) {
        Map<AbstractAttachService, List<DynamicObject>> rows = new LinkedHashMap<>();
        handlers.forEach(handler -> rows.put(handler, new ArrayList<>()));
        for (HistoryObjectInfoMdoel model : models) {
            long eventId = storeEvent(model);
            DynamicObject modified = model.getModifiedDynObj();
            if (newBo && modified.getLong(mainEntityField) == 0L) {
                modified.set(mainEntityField, MemoryStore.nextId());
            }
            Map<String, DynamicObject> dynMap = new LinkedHashMap<>();
            for (AbstractAttachService handler : handlers) {
                DynamicObject row = handler.buildVersion(model, eventId, effective, newBo);
                dynMap.put(handler.getHisEntityNumber(), row);
                rows.get(handler).add(row);
                if (handler instanceof OrgStructureTimeSeqAttachService && handler != handlers.get(0)) {
                    // the main version points at the structure version written with it
                    dynMap.values().iterator().next().set("structlongnumberv", row);
                }
            }
            if (newBo && replenisher != null) {
                replenisher.replenish(dynMap, modified, model);
            }
        }
        return rows;
    }

    /** Stores the change's event in its own entity and gives its id (0 when the change has no event object). */
    private static long storeEvent(HistoryObjectInfoMdoel model) {
        DynamicObject event = model.getEventDynObj();
        if (event == null) {
            return model.getEventId();
        }
        new HRBaseServiceHelper(event.getDataEntityType().getName()).saveOne(event);
        return event.getLong("id");
    }
}
