/*
 * Carries the org move parameters that buildCrossMoveParamAggregator fills, one per old-to-new org
 * pair.
 */
package kd.hrmp.hbos.business.service.his.model;

import java.util.List;

import kd.hrmp.hbos.business.service.model.OrgMoveParamModel;

public class CrossMoveParamAggregator {

    private List<OrgMoveParamModel> workRolesParamList;


    public List<OrgMoveParamModel> getWorkRolesParamList() {
        return workRolesParamList;
    }

    public void setWorkRolesParamList(List<OrgMoveParamModel> workRolesParamList) {
        this.workRolesParamList = workRolesParamList;
    }
}
