/*
 * Runs a caller's query function against a service helper bound to the org change bill entity and
 * returns whatever the function yields.
 */
package kd.hrmp.hbos.business.service.his.utils;

import com.google.common.base.Preconditions;

import java.util.function.Function;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织发展数据操作辅助类
 */
public final class AdminOrgDBHelper {

    private AdminOrgDBHelper() {
    }

    /**
     * 以组织变更单业务对象执行查询
     * @param funcQuery 执行查询操作的业务逻辑函数，{@link HRBaseServiceHelper} 是执行查询的基础对象
     */
    public static <R> R query(Function<HRBaseServiceHelper, R> funcQuery) {
        Preconditions.checkNotNull(funcQuery);
        // A new helper is built on every call; a null function fails before it is built.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HRAdminOrgConstants.HBOS_ORGCHANGEBILL);
        return funcQuery.apply(serviceHelper);
    }
}
