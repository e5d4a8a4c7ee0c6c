/*
 * Collects the outcome of a sync batch: ids that succeeded, ids that failed, error text per id,
 * and sync record ids. Callers fill it through the add methods and read it back through the
 * getters, which return the live lists and map, so changes made through a getter change this
 * object.
 */
package kd.hrmp.hbos.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 行政组织同步到[基础服务-行政组织]的操作结果集
 */
public class AdminOrgOperationResultModel {

    /** 同步成功的组织id */
    private List<Long> successOrgIdList = new ArrayList<>();

    /** 同步失败的组织id */
    private List<Long> faildOrgIdList = new ArrayList<>();

    /** 错误信息，key 为组织id，0L 表示整批错误 */
    private Map<Long, String> errorMessageMap = new HashMap<>();

    /** 同步记录表id */
    private List<Long> recLogIdList = new ArrayList<>();

    public void addSuccessId(Long orgId) {
        successOrgIdList.add(orgId);
    }

    /**
     * Duplicates are kept, so an id added twice appears twice.
     */
    public void addFaildOrgId(Long orgId) {
        faildOrgIdList.add(orgId);
    }

    /**
     * A second message for the same id replaces the first, since this is a plain map put.
     */
    public void addErrorMessage(Long orgId, String msg) {
        errorMessageMap.put(orgId, msg);
    }

    public void addAllSuccessIdList(List<Long> orgIds) {
        successOrgIdList.addAll(orgIds);
    }

    public void addAllFaildOrgIdList(List<Long> orgIds) {
        faildOrgIdList.addAll(orgIds);
    }

    /**
     * Ids already present have their messages overwritten by the incoming ones.
     */
    public void addAllErrorMessage(Map<Long, String> errorMessages) {
        errorMessageMap.putAll(errorMessages);
    }

    public List<Long> getSuccessOrgIdList() {
        return successOrgIdList;
    }

    public List<Long> getFaildOrgIdList() {
        return faildOrgIdList;
    }

    public Map<Long, String> getErrorMessageMap() {
        return errorMessageMap;
    }

    public List<Long> getRecLogIdList() {
        return recLogIdList;
    }

    /**
     * Stores the given list itself rather than a copy; passing null makes getRecLogIdList return
     * null.
     */
    public void setRecLogIdList(List<Long> recLogIdList) {
        this.recLogIdList = recLogIdList;
    }
}
