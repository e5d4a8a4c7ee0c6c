/*
 * Adds a configured prefix to business numbers and builds in-memory team-type and org-type objects
 * that carry only an id. initNumberPrefixCache reads every record of the prefix page once and
 * stores a map in the "hbp" app cache; its keys are made by getCacheKey from type, team type id
 * and org type id. getNumberByNumberPrefix looks up that map with the same key and puts the prefix
 * and an underscore in front of the number. The cache is loaded only while the entry is absent, so
 * later prefix records are not reread here.
 */
package kd.hrmp.hbos.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

/**
 * hrmp-hbos
 * 数据业务中心service
 */
public class DutyAndOrgSynServiceHelper {

    /**
     * 缓存key
     */
    private static final String PAGE_HBSS_NUMBERPREFIX = "hbss_numberprefix";
    private static final String APP_KEY = "hbp";
    private static final String NUMBER_PREFIX = "numberprefix";
    private static final String TYPE = "type";
    private static final String TEAMTYPE = "teamtype";
    private static final String ORGTYPE = "orgtype";

    /**
     * The result is the cached prefix for this type/team type/org type, then '_', then the given
     * number; the key is built by getCacheKey exactly as the cache loader builds it, so lookups
     * match. Without a configured prefix the number is returned as given.
     */
    public static String getNumberByNumberPrefix(String number, String type, Long teamtypeID, Long orgtypeID){
        Map<String, String> modelMap = initNumberPrefixCache();
        String key = getCacheKey(type, teamtypeID, orgtypeID);
        // Example: type "1", team type 5 and org type 7 give key "1_5_7"; with prefix "HR" stored
        // there, number "001" becomes "HR_001".
        if (modelMap.get(key) != null) {
            number = modelMap.get(key)+'_'+ number;
        }
        return number;
    }
    
    public static DynamicObject getTeamTypeDynObj(Long teamtypeID){
        // Creates the object only in memory and sets its id; nothing is queried or saved, so every
        // other field keeps its default.
        DynamicObject teamTypeDynObj = BusinessDataServiceHelper.newDynamicObject("hbss_teamtype");
        teamTypeDynObj.set("id", teamtypeID);
        return teamTypeDynObj;
    }
    
    public static DynamicObject getOrgTypeDynObj(Long orgtypeID){
        DynamicObject orgTypeDynObj = BusinessDataServiceHelper.newDynamicObject("hbss_orgtype");
        orgTypeDynObj.set("id", orgtypeID);
        return orgTypeDynObj;
    }

    /**
     * 初始化缓存
     */
    public static Map<String, String> initNumberPrefixCache() {
        Map<String, String> modelMap = new HashMap<>();
        //获取该页面的缓存
        if (HRAppCache.get(APP_KEY).get(PAGE_HBSS_NUMBERPREFIX, Map.class) == null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HBSS_NUMBERPREFIX);
            // An empty filter array selects every prefix record, with only the four fields the key
            // and value need.
            DynamicObject[] numberPrefixes = serviceHelper.query(NUMBER_PREFIX+","+TYPE+","+TEAMTYPE+","+ORGTYPE, new QFilter[]{});
            String value = "";
            String key = "";
            for (int i = 0; i < numberPrefixes.length; i++) {
                // Both the team type and the org type reference are read directly, so each prefix
                // record is expected to have both set.
                key = getCacheKey(numberPrefixes[i].getString(TYPE), numberPrefixes[i].getDynamicObject(TEAMTYPE).getLong("id"), numberPrefixes[i].getDynamicObject(ORGTYPE).getLong("id"));
                value = numberPrefixes[i].get(NUMBER_PREFIX).toString();
                // When two records produce the same key, the later one in the query result
                // overwrites the earlier.
                modelMap.put(key, value);
            }
            // 加入缓存
            HRAppCache.get(APP_KEY).put(PAGE_HBSS_NUMBERPREFIX, modelMap);
        }
        modelMap = HRAppCache.get(APP_KEY).get(PAGE_HBSS_NUMBERPREFIX,  Map.class);

        return modelMap;
    }
    /**
     * 缓存key
     */
    public static String getCacheKey(String type, Long teamtypeID, Long orgtypeID) {
        // StringBuilder writes a null argument as "null", so type "A", no team type and org type 3
        // give "A_null_3".
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(type);
        keyBuilder.append('_');
        keyBuilder.append(teamtypeID);
        keyBuilder.append('_');
        keyBuilder.append(orgtypeID);
        return keyBuilder.toString();
    }

   
}
