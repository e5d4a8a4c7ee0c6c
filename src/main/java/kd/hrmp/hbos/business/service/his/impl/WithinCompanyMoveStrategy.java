/*
 * Carries out work-role handling for an organization moved within its company by passing the
 * stored move parameters, as an array, with the work-role page model to
 * OrgMovePosAndRoleService.handleWorkRolesInCom.
 */
package kd.hrmp.hbos.business.service.his.impl;

import java.util.List;

import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hbos.business.service.OrgMovePosAndRoleService;
import kd.hrmp.hbos.business.service.his.OrgMoveStrategy;
import kd.hrmp.hbos.business.service.model.OrgMoveParamModel;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

/**
 * @Description 公司内迁移策略
 */
public class WithinCompanyMoveStrategy implements OrgMoveStrategy {

    private List<OrgMoveParamModel> paramList;
    private WorkRolesPageInfoModel workRolesPageInfoModel;

    public WithinCompanyMoveStrategy(List<OrgMoveParamModel> paramList, WorkRolesPageInfoModel workRolesPageInfoModel) {
        this.paramList = paramList;
        this.workRolesPageInfoModel = workRolesPageInfoModel;
    }

    @Override
    public void moveOrg(){
        // With an empty parameter list the service is not called; otherwise the array keeps the
        // list's order.
        if(!CollectionUtils.isEmpty(paramList)){
            OrgMoveParamModel[] workRolesArr = paramList
                    .stream()
                    .toArray(OrgMoveParamModel[]::new);
            OrgMovePosAndRoleService.handleWorkRolesInCom(workRolesPageInfoModel,workRolesArr);
        }

    }

}
