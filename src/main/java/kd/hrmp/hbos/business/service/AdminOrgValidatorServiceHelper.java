/*
 * Passes the admin orgs and operation key to AdminOrgValidatorService.getInstance().validator and
 * returns its map unchanged.
 */
package kd.hrmp.hbos.business.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AdminOrgValidatorServiceHelper {
	
	public static Map<String, List<Long>> validator(DynamicObject[] adminObjs, String operateKey) {
		return AdminOrgValidatorService.getInstance().validator(adminObjs, operateKey);
	}

}
