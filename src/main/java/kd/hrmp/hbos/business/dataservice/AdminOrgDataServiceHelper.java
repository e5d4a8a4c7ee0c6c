/*
 * Looks up leaders and main charge persons for administrative organizations, using HR entity
 * queries and a remote HR service. The leader lookup reads leader detail rows for an organization.
 * When there are none, it climbs to the parent through selSuperiorAdminOrg and repeats. A
 * position-type leader is resolved to a holder's name by getPositionLeader.
 * getMainChargePersonNameMap stands apart and groups person names by organization.
 */
package kd.hrmp.hbos.business.dataservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class AdminOrgDataServiceHelper {

    /**
     * An employee-type leader gives the employee id, but a position-type leader gives a person
     * name through getPositionLeader, so callers can get either kind of value. Any other leader
     * type, or no leader anywhere up the chain, gives "".
     */
    public static String getAdminOrgLeaderInfo(String id){
        String leader = "";
        QFilter idFilter = new QFilter("adminorg.id", QCP.equals, id);
        QFilter[] idFilterArray = {idFilter};
        String selectProperties = "position.id,leadertype,employee.id,effdt,leffdt";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminleaderdetail");
        DynamicObject[] adminOrgLeaders = serviceHelper.query(selectProperties, idFilterArray);
       // Example: org 30 has no leader rows and its parent 20 has some, so the method recurses
       // once with 20 and returns 20's answer. The climb stops when selSuperiorAdminOrg yields
       // null or "".
       if (adminOrgLeaders.length <= 0){
           String superiorAdminOrg = selSuperiorAdminOrg(id);
           // no superior organization left to search
           if (superiorAdminOrg == null || superiorAdminOrg.isEmpty()) {
               return leader;
           }
           return getAdminOrgLeaderInfo(superiorAdminOrg);
       }else {
           // Only the first returned row is used, with no ordering or effective-date check applied
           // here.
           DynamicObject adminOrgLeader = adminOrgLeaders[0];
           if ("employee".equals(adminOrgLeader.getString("leadertype"))){
               leader = adminOrgLeader.getString("employee.id");
           } else if ("position".equals(adminOrgLeader.getString("leadertype"))) {
               leader = getPositionLeader(adminOrgLeader.getString("position.id"));
           }
           return leader;
       }
    }

    public static String selSuperiorAdminOrg(String id){
        QFilter idFilter = new QFilter("id", QCP.equals, id);
        QFilter[] idFilterArray = {idFilter};
        String selectProperties = "parent.id,name,parent.name";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        DynamicObject adminOrg = serviceHelper.queryOne(selectProperties, idFilterArray);
        // An unknown id yields "", which ends the upward search in getAdminOrgLeaderInfo.
        if (adminOrg == null){
            return "";
        }else {
            return adminOrg.getString("parent.id");
        }
    }

    /**
     * Returns the person name of the first relation row for the position, not an id; "" when
     * nobody holds the position.
     */
    public static String getPositionLeader(String id){
        String leaderString = "";
        QFilter idFilter = new QFilter("position.id", QCP.equals, id);
        QFilter[] idFilterArray = {idFilter};
        String selectProperties = "person.id,person.name,startdate,enddate";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empposorgrel");
        DynamicObject[] leaders = serviceHelper.query(selectProperties, idFilterArray);
        if (leaders.length > 0) {
            DynamicObject leader = leaders[0];
            leaderString = leader.getString("person.name");
        }
        return leaderString;
    }

    public static Map<Long,String> getMainChargePersonNameMap(List<Long> idList){
        // The remote result is cast to DynamicObject[], and a null result leaves the returned map
        // empty.
        DynamicObject[] results = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getMainChargePeoByOrgId", new Object[]{idList});

        Map<Long, String> adminOrgNameMap = new HashMap<>();
        if (results != null) {
            for (DynamicObject result : results) {
                Long orgId = result.getLong("role.adminorg.id");
                String name = "";
                // Several rows for one organization are joined by commas in result order: rows (5,
                // X) then (5, Y) give 5 -> "X,Y".
                String orgName = adminOrgNameMap.get(orgId);
                if (orgName != null) {
                    name = orgName + "," + result.getString("person.name");
                } else {
                    name = result.getString("person.name");
                }
                adminOrgNameMap.put(orgId, name);
            }
        }
        return adminOrgNameMap;
    }


}
