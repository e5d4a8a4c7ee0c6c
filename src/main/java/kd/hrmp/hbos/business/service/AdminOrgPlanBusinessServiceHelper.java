/*
 * Counts organization plans. One method uses raw SQL on the haos tables to count plan rows under
 * every enabled descendant organization. The other reads the plan number recorded for a single
 * organization. The descendant count takes the organization's long number from
 * AdminOrgBusinesServiceHelper.
 */
package kd.hrmp.hbos.business.service;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hrmp.hbos.common.constants.HBOSAdminOrgConstants;

public class AdminOrgPlanBusinessServiceHelper {

    public static Integer getSubAdminOrgPlanCount(Long orgId){
        //获取当前组织的长编码
        String longNumber = AdminOrgBusinesServiceHelper.getAdminOrgLongNumber(orgId);
        Integer subOrgPlanCount = 0;
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select count(orgstruct.fadminorgid) as \"planCount\"")
                     .append(" from t_haos_adminstruct orgstruct ")
                     .append(" inner join t_haos_adminorg adminOrg on adminOrg.fid=orgstruct.fadminorgid")
                     .append(" inner join t_haos_adminorgplan orgplan on orgplan.fadminorgid=adminorg.fid")
                     .append(" where orgstruct.fLongNumber like ?")
                     .append(" and adminOrg.fenable='").append('1').append("' ");
        DataSet rs = null;
        try{
            // The pattern is the long number followed by "!%", so for 01!02 it matches 01!02!03
            // and deeper but not 01!02 itself. An organization with several plan rows is counted
            // once per row.
            rs = HRDBUtil.queryDataSet("hr_haos_getAdminOrgPlanCount", HBOSAdminOrgConstants.DB_ROUTE_HAOS, selectSql.toString(), new Object[]{longNumber + "!%"});
            Iterator<Row> iterator = rs.iterator();
            // The count query yields one row, and the loop keeps the last value read. The initial
            // 0 remains only if no row comes back.
            while (iterator != null && iterator.hasNext()){
                Row data = iterator.next();
                subOrgPlanCount = data.getInteger("planCount");
            }
        }catch (Exception e){
            throw e;
        }finally {
            // Closing in finally releases the DataSet both on success and when the caught
            // exception is rethrown.
            if (rs != null) {
                rs.close();
            }
        }
        return subOrgPlanCount;
    }

    public static Integer getAdminOrgPlanCount(Long orgId){
        // Returns null rather than 0 when the organization has no plan row, so callers can tell
        // "no plan" from a plan of zero. With several rows, only the first one's orgplannum is
        // read.
        Integer orgPlanCount = null;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgplan");
        QFilter orgFilter = new QFilter("adminorg.id", QCP.equals,orgId);
        QFilter[] orgFilterArray = {orgFilter};
        DynamicObject[] adminOrgPlanDynObjArray = serviceHelper.query("orgplannum", orgFilterArray);
        if(adminOrgPlanDynObjArray != null && adminOrgPlanDynObjArray.length > 0){
            orgPlanCount = adminOrgPlanDynObjArray[0].getInt("orgplannum");
        }
        return orgPlanCount;

    }
}
