/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.service.HistoryEntityRegister: the
 * history entities registered for an entity type.
 */
package kd.hr.hbp.business.history.service;

import java.util.List;

import kd.hr.hbp.common.history.model.HistoryEntityModel;

public class HistoryEntityRegister {

    public static List<HistoryEntityModel> getEntityHistoryList(String entityType) {
        throw pending();
    }

    private static UnsupportedOperationException pending() {
        return new UnsupportedOperationException("history engine stand-in: given its behaviour in the next issue");
    }
}
