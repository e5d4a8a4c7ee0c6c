/*
 * Static helpers for change comparison: joining names with commas, turning blank localized text
 * into null, and null-safe equality that chooses its rule from the first value's runtime type.
 */
package kd.hrmp.hbos.business.service.virtualteam.util;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.hr.hbp.common.util.HRStringUtils;

public class ChangeUtils {

    public static String changeListToString(List<String> nameList) {
        String convertString = "";
        for (String name : nameList) {
            // The first non-empty name starts the string; empty names before it are skipped, but
            // later ones add an empty entry, e.g. ["", "a", "", "b"] gives "a,,b".
            if (HRStringUtils.isEmpty(convertString)) {
                convertString = name;
                continue;
            }
            convertString = convertString + "," + name;
        }
        return convertString;
    }
    
    public static Object handleILocaleString(Object obj) {
    	// Only an OrmLocaleValue whose current-locale value is empty becomes null; any other
    	// object, including null, is returned unchanged.
    	if(Objects.nonNull(obj) && OrmLocaleValue.class.isAssignableFrom(obj.getClass())) {
    		String value = ((OrmLocaleValue)obj).getLocaleValue();
    		if(HRStringUtils.isEmpty(value)) {
    			return null;
    		}
    	}
    	return obj;
    }
    
    /**
     * 比较两个值
     * 
     * @param firstObj
     * @param secondObj
     * @return
     */
    public static boolean compareObject(Object firstObj, Object secondObj) {
        if (Objects.isNull(firstObj) && Objects.isNull(secondObj)) {
            return true;
        }
        if ((Objects.isNull(firstObj) && !Objects.isNull(secondObj))
            || (!Objects.isNull(firstObj) && Objects.isNull(secondObj))) {
            return false;
        }

        // The branch is picked from the first value's type and the second is cast to match, so a
        // mismatched pair such as a Date and a String throws ClassCastException.
        if (OrmLocaleValue.class.isAssignableFrom(firstObj.getClass())) {
            return compareILocaleString(firstObj, secondObj);
        } else if (Date.class.isAssignableFrom(firstObj.getClass())) {
            // Dates are equal when their epoch milliseconds match.
            return ((Date)firstObj).getTime() == ((Date)secondObj).getTime();
	    } else if (DynamicObject.class.isAssignableFrom(firstObj.getClass())) {
	        return HRDyObjectUtils.compareDyValue((DynamicObject)firstObj, (DynamicObject)secondObj, null);
        } else {
            return firstObj.equals(secondObj);
        }
    }

    public static boolean compareILocaleString(Object firstObj, Object secondObj) {
        if (Objects.isNull(firstObj) || Objects.isNull(secondObj)) {
            return false;
        }
        OrmLocaleValue firstLocalStr = (OrmLocaleValue)firstObj;
        OrmLocaleValue secondLocalStr = (OrmLocaleValue)secondObj;
        // Two localized values are equal when their current-locale texts match; other locales are
        // ignored.
        return HRStringUtils.equals(firstLocalStr.getLocaleValue(), secondLocalStr.getLocaleValue());
    }
}
