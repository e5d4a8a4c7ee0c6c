/*
 * Runs a caller-supplied query function against a new service helper bound to the org change bill
 * entity and returns its result; a null function throws NullPointerException.
 */
package kd.hrmp.hbos.business.service.virtualteam.util;

import com.google.common.base.Preconditions;

import java.util.function.Function;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgDBHelper {

	public static <R> R query(Function<HRBaseServiceHelper, R> funcQuery) {
		Preconditions.checkNotNull(funcQuery);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HRAdminOrgConstants.HAOS_ORGCHANGEBILL);
		return funcQuery.apply(serviceHelper);
	}

}
