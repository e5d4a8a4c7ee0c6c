/*
 * Carries out the position and work-role handling for an organization moved across companies.
 * moveOrg gathers the work-role move parameters from every aggregator into one array. It hands
 * that array, together with the position and work-role page models given to the constructor, to
 * OrgMovePosAndRoleService.handPosAndRoleCrossCom.
 */
package kd.hrmp.hbos.business.service.his.impl;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hbos.business.service.OrgMovePosAndRoleService;
import kd.hrmp.hbos.business.service.his.OrgMoveStrategy;
import kd.hrmp.hbos.business.service.his.model.CrossMoveParamAggregator;
import kd.hrmp.hbos.business.service.model.OrgMoveParamModel;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

/**
 * @Description 跨公司迁移
 */
public class CrossCompanyMoveStrategy implements OrgMoveStrategy {

    private List<CrossMoveParamAggregator> aggregatorList;

    private WorkRolesPageInfoModel workRolesPageInfoModel;

    private PositionPageInfoModel positionPageInfoModel;
    /**
     * Stores the given list and models by reference; no copy is made.
     */
    public CrossCompanyMoveStrategy(List<CrossMoveParamAggregator> aggregatorList,WorkRolesPageInfoModel workRolesPageInfoModel,PositionPageInfoModel positionPageInfoModel) {
        this.aggregatorList = aggregatorList;
        this.workRolesPageInfoModel = workRolesPageInfoModel;
        this.positionPageInfoModel = positionPageInfoModel;
    }

    @Override
    public void moveOrg(){
        handleWorkRoleAndPosition();
    }

    private void handleWorkRoleAndPosition(){
        // Nothing is done when aggregatorList is empty. Aggregators whose work-role list is null
        // are skipped, and the remaining lists are concatenated in aggregator order.
        if (!CollectionUtils.isEmpty(aggregatorList)) {
            OrgMoveParamModel[] workRolesArr = aggregatorList
                    .stream()
                    .map(CrossMoveParamAggregator::getWorkRolesParamList)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .toArray(OrgMoveParamModel[]::new);
            OrgMovePosAndRoleService.handPosAndRoleCrossCom(positionPageInfoModel,workRolesPageInfoModel, workRolesArr);
        }
    }


}
