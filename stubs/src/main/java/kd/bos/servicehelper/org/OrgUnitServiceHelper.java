/*
 * Stand-in for the host platform class kd.bos.servicehelper.org.OrgUnitServiceHelper: the BOS org
 * service. Behaviour is given in the next issue.
 */
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.org.model.OrgParam;

public class OrgUnitServiceHelper {

    public static void add(List<OrgParam> params) {
        throw new UnsupportedOperationException("BOS org service stand-in: given its behaviour in the next issue");
    }

    public static void update(List<OrgParam> params) {
        throw new UnsupportedOperationException("BOS org service stand-in: given its behaviour in the next issue");
    }

    public static void delete(List<OrgParam> params) {
        throw new UnsupportedOperationException("BOS org service stand-in: given its behaviour in the next issue");
    }

    public static void freeze(List<OrgParam> params) {
        throw new UnsupportedOperationException("BOS org service stand-in: given its behaviour in the next issue");
    }

    public static void unFreeze(List<OrgParam> params) {
        throw new UnsupportedOperationException("BOS org service stand-in: given its behaviour in the next issue");
    }
}
