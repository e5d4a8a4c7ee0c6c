/*
 * Turns one organisation change bill and the history snapshots of the orgs it touches into bill
 * records, merge-restructure rows and move parameters. The caller sets billDy, childrenList and
 * adminOrgPageInfoModel, then calls initializeChildren. That method groups the children by their
 * enable value and asks OrgBillConvertHelper to build the before, after and move record lists. The
 * after step also hands back the old-to-new org id map kept in orgChangeMap. getOrgRefRecords,
 * getMovedAdminOrgStatus and buildCrossMoveParamAggregator all read orgChangeMap, which
 * initializeChildren fills unless setOrgChangeMap was used instead.
 */
package kd.hrmp.hbos.business.service.his.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.EntityHisDynamicObjectModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.utils.DynamicOjectValueHelper;
import kd.hrmp.hbos.business.service.his.utils.OrgBillConvertHelper;
import kd.hrmp.hbos.business.service.model.OrgMoveParamModel;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

/**
 * 异动单与子业务实体的映射关系模型
 */
public class BillHisEntityMapping {

    /**
     * Field key for the effective date, read from the bill and written into each hbos_orgrefred
     * record.
     */
    private static final String EFFECT_DATE = "effectdate";
    /**
     * 异动单
     */
    private DynamicObject billDy;
    /**
     * 子业务数据集合
     */
    private List<EntityHisDynamicObjectModel> childrenList;
    /**
     * 异动单下的异动前记录
     */
    private List<DynamicObject> beforeBillOfOrgList;

    /**
     * 异动单下的异动后记录
     */
    private List<DynamicObject> afterBillOfOrgList;
    /**
     * 部门对照关系
     */
    private Map<Long, Long> orgChangeMap;

    /**
     * 移动单下的记录
     */
    private List<DynamicObject> moveBillOfOrgList;

    /**
     * Status per org id, looked up by the old (source) org id of each orgChangeMap entry; it must
     * be non-null whenever orgChangeMap is, or getMovedAdminOrgStatus fails.
     */
    private Map<Long, String> orgAndStatusMap;

    /**
     * Supplies the page numbers used as keys into each child's history map: the admin-org page for
     * the enable value and the admin-structure page for parent links.
     */
    private AdminOrgPageInfoModel adminOrgPageInfoModel;

    /**
     * 将查询到的可以生成历史记录的组织生成历史对象
     *
     * @param eventDynObj               异动单数据
     * @param prepareEffectDateFieldName 准备生效日期的字段名称
     */
    public List<HistoryObjectInfoMdoel> convetToMoveHistoryObjectInfoMdoel(DynamicObject eventDynObj, String prepareEffectDateFieldName) {
        // A null move list yields an empty result; each move record is wrapped with the same event
        // object and effect-date field name.
        return Optional.ofNullable(this.moveBillOfOrgList)
                .orElseGet(() -> Lists.newArrayListWithExpectedSize(0))
                .stream()
                .map((dy) -> new HistoryObjectInfoMdoel(eventDynObj, dy, prepareEffectDateFieldName))
                .collect(Collectors.toList());
    }

    /**
     * 生成行政组织合并重构记录
     */
    public List<DynamicObject> getOrgRefRecords() {
        // Builds one record per orgChangeMap entry, with the key as oldorg and the value as
        // neworg; for example, {101→201} gives one row with oldorg 101 and neworg 201 and the
        // bill's effect date. A null map gives an empty list.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_orgrefred");
        //调转换成hbos_orgrefred的合并重构表，并返回结果
        return Objects.isNull(this.orgChangeMap) ? Lists.newArrayListWithExpectedSize(0) :
                this.orgChangeMap.entrySet().stream()
                        .map((entry) -> {
                            DynamicObject record = serviceHelper.generateEmptyDynamicObject();
                            //生成记录id
                            record.set("id", this.genRecordId());
                            record.set("neworg", entry.getValue());
                            record.set("oldorg", entry.getKey());
                            record.set(EFFECT_DATE, this.billDy.get(EFFECT_DATE));
                            return record;
                        }).collect(Collectors.toList());
    }

    /**
     * Each call draws a fresh long id from the ORM for the hbos_orgrefred entity, so records in
     * one batch never share an id.
     */
    private Long genRecordId() {
        return ORM.create().genLongId("hbos_orgrefred");
    }

    /**
     * Returns null when the page info is unset, the model or its map is null, or no object sits
     * under the admin-org history page; initializeChildren filters those children out.
     */
    private String getEnable(EntityHisDynamicObjectModel model) {
        if (Objects.isNull(this.adminOrgPageInfoModel)) {
            return null;
        }
        return Optional.ofNullable(model)
                .map(EntityHisDynamicObjectModel::getEntityHisDynMap)
                .map(map -> map.get(this.adminOrgPageInfoModel.getAdminorgHisPageNumber()))
                .map(dy -> dy.getString("enable")).orElse(null);
    }

    /**
     * childrenList must be non-null. Children with enable "1" feed both the before and the after
     * lists, and those with "2" feed the move list; other values are dropped. A group with no
     * children is passed to the helper as null.
     */
    public BillHisEntityMapping initializeChildren(OrgBillConvertHelper helper) {
        Map<String, List<EntityHisDynamicObjectModel>> enableGroup = this.childrenList.stream()
                .filter(model -> Objects.nonNull(this.getEnable(model)))
                .collect(Collectors.groupingBy(this::getEnable));
        // Before records take the bill's effect date and have enable set to "0".
        this.beforeBillOfOrgList = helper.convertHisEntityModelToBill(enableGroup.get("1"), (dy) -> {
            dy.set("effectdate", this.billDy.get("effectdate"));
            dy.set("enable", "0");
            return dy;
        });
        // Unlike the other two callbacks, this one returns whether the record is the changed root
        // org rather than the record itself.
        this.afterBillOfOrgList = helper.convertHisEntityModelToBill(enableGroup.get("1"), (dy) -> {
            //判断需要重构的行政组织是否是当前重构的行政组织
            boolean isChangeRoot = Objects.equals(HistoryEntityUtils.getDynamicObjectFieldId(dy, "adminorg"),
                    HistoryEntityUtils.getDynamicObjectFieldId(this.billDy, "adminorg"));
            //若查出的父组织为自己，则此节点的父组织为部门合并后的节点
            if (isChangeRoot) {
                // Only when the bill's org type has adminorgtypest id "1040" are bill values
                // copied onto the root record and its company replaced.
                String adminTypeId = this.billDy.getString("adminorgtype.adminorgtypest.id");
                if (HRStringUtils.equals(adminTypeId, "1040")) {
                    HRDynamicObjectUtils.copy(this.billDy, dy, Sets.newHashSet("adminorg"));
                    dy.set("company", this.billDy.get("company.id"));
                }
                // The root record always takes the bill's parent, whatever its type.
                dy.set("parent", this.billDy.get("parent"));
            } else {
                //若查出的父组织不为自己，则为不需要合并的部门，更新为合并后的公司
                dy.set("company", this.billDy.get("company.id"));
            }
            // The bill's effect date is set on every after record, root or not.
            dy.set("effectdate", this.billDy.get("effectdate"));
            //编码拼接生效日期
            dy.set("number", dy.getString("number") + HRDateTimeUtils.format(this.billDy.getDate("effectdate"), "yyyy-MM-dd"));
            return isChangeRoot;
        }, (map) -> this.orgChangeMap = map);
        //生成移动单下的记录
        this.moveBillOfOrgList = helper.convertHisEntityModelToBill(enableGroup.get("2"), (dy) -> {
            dy.set("company", this.billDy.get("company.id"));
            dy.set("effectdate", this.billDy.get("effectdate"));
            return dy;
        }, Maps.newHashMap(Optional.ofNullable(this.orgChangeMap).orElseGet(() -> Maps.newHashMapWithExpectedSize(0))));
        return this;
    }

    /**
     * Re-keys statuses from old to new org ids. For example, orgChangeMap {101→201} and
     * orgAndStatusMap {101→s} give {201→s}; entries whose old id has no status are skipped.
     */
    public Map<Long, String> getMovedAdminOrgStatus() {
        Map<Long, String> movedAdminOrgStatusMap = Maps.newHashMapWithExpectedSize(Objects.isNull(this.getOrgChangeMap()) ?
                0 : this.getOrgChangeMap().size());
        if (Objects.nonNull(this.getOrgChangeMap())) {
            this.getOrgChangeMap().entrySet().stream().forEach((entry) -> {
                String status = this.getOrgAndStatusMap().get(entry.getKey());
                if (Objects.nonNull(status)) {
                    movedAdminOrgStatusMap.put(entry.getValue(), status);
                }
            });
        }

        return movedAdminOrgStatusMap;
    }

    /**
     * Returns empty when orgChangeMap is null or empty. Otherwise it builds one move parameter per
     * old-to-new entry, and needs afterBillOfOrgList and adminOrgPageInfoModel to be set.
     */
    public Optional<CrossMoveParamAggregator> buildCrossMoveParamAggregator() {
        if (CollectionUtils.isEmpty(this.orgChangeMap)) {
            return Optional.empty();
        }

        // Maps each child's org id to its parent id taken from the admin-structure history page; a
        // repeated org id keeps the last parent.
        Map<Long, Long> orgAndParentMap = Maps.newHashMapWithExpectedSize(this.childrenList.size());
        this.childrenList.stream().forEach((model) -> {
            DynamicObject structDy = model.getEntityHisDynMap().get(this.adminOrgPageInfoModel.getAdminstructhisPageNumber());
            Long orgId = DynamicOjectValueHelper.getIDValue(structDy, "adminorg");
            Long parentId = DynamicOjectValueHelper.getIDValue(structDy, "parent");
            orgAndParentMap.put(orgId, parentId);
        });

        Date effectDate = this.billDy.getDate("effectdate");
        Long changedOrgId = DynamicOjectValueHelper.getIDValue(this.billDy, "adminorg");
        // Keys after records by their adminorg long id; Collectors.toMap throws
        // IllegalStateException if two records share one.
        Map<Long, DynamicObject> afterOrgMap = this.afterBillOfOrgList.stream()
                .collect(Collectors.toMap((dy) -> dy.getLong("adminorg"), (dy) -> dy));
        List<OrgMoveParamModel> workRolesParamList = Lists.newArrayListWithExpectedSize(this.orgChangeMap.size());
        OrgMoveParamModel param = null;
        for (Map.Entry<Long, Long> entry : this.orgChangeMap.entrySet()) {
            param = new OrgMoveParamModel();
            param.setSourceId(entry.getKey().longValue());
            param.setDestId(entry.getValue().longValue());
            param.setDest(afterOrgMap.get(entry.getValue()));

            // The entry for the bill's own org is the top of the move: its destination parent is
            // the parent already written on its after record.
            if (Objects.equals(entry.getKey(), changedOrgId)) {
                param.setTopChange(true);
                param.setDestParentId(HistoryEntityUtils.getDynamicObjectFieldId(afterOrgMap.get(entry.getValue()), "parent"));
            } else {
                // Any other org moves under the new id of its old parent. With {101→201, 102→202},
                // bill org 101 and 102's parent 101, org 102 gets destParentId 201; the parent
                // must be an orgChangeMap key or unboxing fails.
                param.setDestParentId(this.orgChangeMap.get(orgAndParentMap.get(entry.getKey())).longValue());
            }

            param.setEffectDate(effectDate);
            workRolesParamList.add(param);
        }

        CrossMoveParamAggregator aggregator = new CrossMoveParamAggregator();
        aggregator.setWorkRolesParamList(workRolesParamList);
        return Optional.of(aggregator);
    }

    /**
     * Null until initializeChildren or the setter fills it.
     */
    public List<DynamicObject> getBeforeBillOfOrgList() {
        return beforeBillOfOrgList;
    }

    public void setBeforeBillOfOrgList(List<DynamicObject> beforeBillOfOrgList) {
        this.beforeBillOfOrgList = beforeBillOfOrgList;
    }

    /**
     * Null until initializeChildren runs; there is no setter.
     */
    public List<DynamicObject> getMoveBillOfOrgList() {
        return moveBillOfOrgList;
    }

    public List<DynamicObject> getAfterBillOfOrgList() {
        return afterBillOfOrgList;
    }

    public void setAfterBillOfOrgList(List<DynamicObject> afterBillOfOrgList) {
        this.afterBillOfOrgList = afterBillOfOrgList;
    }

    public Map<Long, String> getOrgAndStatusMap() {
        return orgAndStatusMap;
    }

    public void setOrgAndStatusMap(Map<Long, String> orgAndStatusMap) {
        this.orgAndStatusMap = orgAndStatusMap;
    }

    /**
     * Holds the old-to-new org id map, supplied through the helper callback in initializeChildren
     * or through the setter below.
     */
    public Map<Long, Long> getOrgChangeMap() {
        return orgChangeMap;
    }

    public void setOrgChangeMap(Map<Long, Long> orgChangeMap) {
        this.orgChangeMap = orgChangeMap;
    }

    public DynamicObject getBillDy() {
        return billDy;
    }

    public void setBillDy(DynamicObject billDy) {
        this.billDy = billDy;
    }

    public List<EntityHisDynamicObjectModel> getChildrenList() {
        return childrenList;
    }

    public void setChildrenList(List<EntityHisDynamicObjectModel> childrenList) {
        this.childrenList = childrenList;
    }

    public void setAdminOrgPageInfoModel(AdminOrgPageInfoModel adminOrgPageInfoModel) {
        this.adminOrgPageInfoModel = adminOrgPageInfoModel;
    }
}
