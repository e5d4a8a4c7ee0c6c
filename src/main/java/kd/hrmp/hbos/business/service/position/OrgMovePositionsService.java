/*
 * Carries out an organization move for positions: it loads the positions of the source orgs in
 * enable state "1" or "2", moves state "2" positions to the destination org in place, and copies
 * state "1" positions onto the destination org, linking each copy to its original. The entry
 * method sorts the loaded positions by state, then calls the build steps and the save steps in a
 * fixed order inside one transaction. The copies pass between those steps in a map keyed by the
 * original position id.
 */
package kd.hrmp.hbos.business.service.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.model.OrgMoveParamModel;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * 组织调动 职务综合处理
 */
public class OrgMovePositionsService {

    private static final Log LOGGER = LogFactory.getLog(OrgMovePositionsService.class);

    /**
     * Moves the positions of each source org to its destination org in one transaction. Positions
     * in state "2" are re-pointed in place; positions in state "1" are copied to new positions,
     * and the originals are set to "0". An exception raised inside is logged, marks the transaction
     * for rollback and is rethrown.
     */
    public static void handlePositionCrossCom(PositionPageInfoModel model, OrgMoveParamModel... params) {
        // Source org ids drive the position query; their order follows the params array.
        List<Long> orgIds = Arrays.asList(params).stream().map(OrgMoveParamModel::getSourceId).collect(Collectors.toList());
        // Maps each source org id to its move request, which every build step uses to find the
        // destination and effect date; Collectors.toMap throws IllegalStateException if two params
        // share a source id.
        Map<Long, OrgMoveParamModel> changeOrgMap = Arrays.stream(params).collect(Collectors.toMap(OrgMoveParamModel::getSourceId, v -> v));

        //根据组织id + 状态 查询职务
        DynamicObject[] positionDys = queryOldOrgPosition(orgIds);
        //没有职务直接返回
        if (positionDys == null || positionDys.length == 0) {
            return;
        }

        List<DynamicObject> enablePosDyList = Lists.newArrayListWithExpectedSize(16);
        List<DynamicObject> toEnablePosDyList = Lists.newArrayListWithExpectedSize(16);

        // The query returns only states "1" and "2", so each loaded position lands in exactly one
        // of the two lists.
        for (DynamicObject dyObj : positionDys) {
            String enable = dyObj.getString("enable");
            if (HRStringUtils.equals("1", enable)) {
                enablePosDyList.add(dyObj);
            } else if (HRStringUtils.equals("2", enable)) {
                toEnablePosDyList.add(dyObj);
            }
        }

        //复制生效职务时返回的信息，最后组织父岗位方便查询
        Map<Long, DynamicObject> enableAlreadys = Maps.newHashMapWithExpectedSize(enablePosDyList.size());
        //保存
        TXHandle txHandle = TX.required();
        try {

            //处理待生效职务
            buildWaitEnablePositions(toEnablePosDyList, changeOrgMap);
            //处理已生效职务
            //处理复制数据
            buildEnablePositionDy(enablePosDyList, changeOrgMap, enableAlreadys);
            //处理组织结构 新构建的岗位 上级岗位
            buildParentPosition(enableAlreadys);
            //处理已生效的原始数据
            buildOldPosition(enablePosDyList, changeOrgMap);
            //保存岗位 快照
            savePosition(toEnablePosDyList, Lists.newArrayList(enableAlreadys.values()), enablePosDyList, model);
            //保存岗位重组记录
            savePositionRefRed(enableAlreadys);
            
        } catch (Exception e) {
            LOGGER.error("OrgMovePositionsService.handlePositionCrossCom() exception:" + e.getMessage());
            txHandle.markRollback();
            throw e;
        } finally {
            // Closing in finally ends the transaction on both the normal path and the rethrown
            // path.
            txHandle.close();
        }
    }

    /**
     * 新岗位--原岗位--重组记录
     */
    private static void savePositionRefRed(Map<Long, DynamicObject> enableAlreadys) {
        // With no copies there are no records to save, so an empty map skips the helper entirely.
        if (enableAlreadys.size() > 0) {
            List<DynamicObject> positionRefredList = Lists.newArrayListWithCapacity(enableAlreadys.size());
            HRBaseServiceHelper positionRefredHelper = new HRBaseServiceHelper("hbos_positionrefred");
            // The empty object only serves as a template for its type; each record below is a
            // fresh object of that type.
            DynamicObject refredDy = positionRefredHelper.generateEmptyDynamicObject();
            enableAlreadys.forEach((oldId, newPo) -> {
                DynamicObject positionRefredDy = new DynamicObject(refredDy.getDynamicObjectType());
                positionRefredDy.set("creator",RequestContext.get().getUserId());
                positionRefredDy.set("createtime",new Date());
                positionRefredDy.set("modifier",RequestContext.get().getUserId());
                positionRefredDy.set("modifytime",new Date());
                positionRefredDy.set("newposition", newPo.getLong("id"));
                positionRefredDy.set("oldposition", oldId);
                // The record starts on the copy's effect date, which buildEnablePositionDy set to
                // the move's effect date.
                positionRefredDy.set("startdate", newPo.get("effdt"));
                positionRefredList.add(positionRefredDy);
            });
            positionRefredHelper.save(list2Array(positionRefredList));
        }
    }

    /**
     * 待生效岗位直接改为目标组织、公司及生效日期
     */
    private static void buildWaitEnablePositions(List<DynamicObject> toEnablePosDyList, Map<Long, OrgMoveParamModel> changeOrgMap) {
        for (DynamicObject dyn : toEnablePosDyList) {
            Long posOrgId = dyn.getLong("adminorg.id");
            // Every loaded position came from an org in orgIds, so the map holds an entry for its
            // current adminorg.
            DynamicObject dest = changeOrgMap.get(posOrgId).getDest();

            // Only adminorg, effdt and company change and the id stays the same, so the position
            // is moved rather than copied.
            dyn.set("adminorg", dest.getLong("adminorg"));
            dyn.set("effdt", changeOrgMap.get(posOrgId).getEffectDate());
            dyn.set("company", dest.get("company"));
        }
    }

    /**
     * 复制已生效的岗位到目标组织，结果以原岗位ID为键放入 enableAlreadys
     */
    private static void buildEnablePositionDy(List<DynamicObject> enablePosDyList, Map<Long, OrgMoveParamModel> changeOrgMap, Map<Long, DynamicObject> enableAlreadys) {
        for (DynamicObject oldDyn : enablePosDyList) {
            //复制一条最新数据
            DynamicObject newDyn = new DynamicObject(oldDyn.getDynamicObjectType());
            HRDynamicObjectUtils.copy(oldDyn, newDyn);

            //设置组织
            OrgMoveParamModel orgMoveParam = changeOrgMap.get(oldDyn.getLong("adminorg.id"));
            //生成新岗位ID
            Long newPositionId = createId();
            // A fresh id makes the copy a separate position, while the original keeps its id and
            // is later marked "0".
            newDyn.set("id", newPositionId);
            newDyn.set("adminorg", orgMoveParam.getDest().getLong("adminorg"));
            // The formatted effect date is appended to the old number, so a position numbered P001
            // gets P001 followed by that date text.
            newDyn.set("number", oldDyn.getString("number") + HRDateTimeUtils.formatDate(orgMoveParam.getEffectDate()));
            newDyn.set("effdt", orgMoveParam.getEffectDate());
            newDyn.set("company", orgMoveParam.getDest().get("company"));
            // Keyed by the original id so that buildParentPosition and savePositionRefRed can map
            // old positions to their copies.
            enableAlreadys.put(oldDyn.getLong("id"), newDyn);
        }
    }

    /**
     * Points each copy's parent to the copy of its old parent when that parent was moved in the
     * same call; otherwise the parent stays as copied. For example, if old position 10 has parent
     * 20 and both are copied, the copy of 10 gets the copy of 20 as its parent.
     */
    private static void buildParentPosition(Map<Long, DynamicObject> enableAlreadys) {
        if (enableAlreadys.size() > 0) {
            enableAlreadys.forEach((k, newPo) -> {
                long parentId = newPo.getLong("parent.id");
                DynamicObject newParent = enableAlreadys.get(parentId);
                if (newParent != null) {
                    newPo.set("parent", newParent);
                }
            });
        }
    }

    /**
     * 处理已生效的原始数据（调动组织数据）
     */
    private static void buildOldPosition(List<DynamicObject> oldPositionList, Map<Long, OrgMoveParamModel> changeOrgMap) {
        // 设置原岗位 enable 为 "0"
        for (DynamicObject dyn : oldPositionList) {
            // The original is marked "0" with the move's effect date; savePosition then decides
            // from its persons whether it is disabled.
            dyn.set("enable", "0");
            dyn.set("effdt", changeOrgMap.get(dyn.getLong("adminorg.id")).getEffectDate());
        }
    }

    /**
     * 保存岗位
     */
    private static void savePosition(List<DynamicObject> toEnablePosDyList, List<DynamicObject> enableCopyList,
                                     List<DynamicObject> enablePosDyList, PositionPageInfoModel model) {
        // A null model falls back to the fixed position configuration.
        if (model == null) {
            model = PositionModelService.getPositionPageInfo();
        }
        // 待生效岗位
        if (!CollectionUtils.isEmpty(toEnablePosDyList)) {
            PositionServiceHelper.updatePositionHis(toEnablePosDyList, "3", model);
        }
        if (!CollectionUtils.isEmpty(enableCopyList)) {
            PositionServiceHelper.savePositionHis(enableCopyList, "2", model);
        }
        // 已生效岗位中无在岗人员的予以禁用
        if (!CollectionUtils.isEmpty(enablePosDyList)) {
            // Looks up the ids of all originals at once for persons with businessstatus "1".
            Map<Long, List<DynamicObject>> persons = getPersonByPosition(enablePosDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
            // Only originals with no such person are disabled; if every original has one, an empty
            // array is passed.
            DynamicObject[] disables = enablePosDyList.stream().filter(dy -> !isExistPerson(dy, persons)).toArray(DynamicObject[]::new);
            PositionServiceHelper.disablePositionHis(disables, "7", model);
        }
    }

    /**
     * Loads full position objects whose adminorg is one of the given ids and whose enable is "1"
     * or "2".
     */
    public static DynamicObject[] queryOldOrgPosition(List<Long> adminOrgIdList) {
        HRBaseServiceHelper positionHelper = new HRBaseServiceHelper("hbos_position");
        QFilter adminOrgFilter = new QFilter("adminorg.id", "in", adminOrgIdList);
        QFilter enableFilter = new QFilter("enable", "in", new String[]{"1", "2"});
        return positionHelper.loadDynamicObjectArray(new QFilter[]{adminOrgFilter, enableFilter});
    }

    /**
     * Each call draws a new long id from the ORM for the hbos_position entity.
     */
    private static Long createId() {
        return ORM.create().genLongId("hbos_position");
    }

    /**
     * Groups person rows with businessstatus "1" by position id; positions without rows are absent
     * from the map, and no rows at all gives an empty map.
     */
    private static Map<Long, List<DynamicObject>> getPersonByPosition(List<Long> positionIds) {
        Map<Long, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_positionemplist");
        QFilter statusFilter = new QFilter("businessstatus", "=", "1");
        QFilter positionFilter = new QFilter("position.id", "in", positionIds);
        DynamicObjectCollection personColl = serviceHelper.queryOriginalCollection("person.id,position.id", new QFilter[]{statusFilter, positionFilter});
        if (personColl != null && personColl.size() > 0) {
            result = personColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("position.id")));
        }
        return result;
    }

    /**
     * True only when the position id maps to at least one person row.
     */
    private static boolean isExistPerson(DynamicObject dy, Map<Long, List<DynamicObject>> persons) {
        long id = dy.getLong("id");
        if (persons.get(id) != null && persons.get(id).size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Converts the list to an array for the helper save calls that take arrays.
     */
    public static DynamicObject[] list2Array(List<DynamicObject> list) {
        return list.stream().toArray(DynamicObject[]::new);
    }
}
