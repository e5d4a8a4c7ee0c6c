/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.service.OrgStructureLongNumberChangeService:
 * the handler, created by name, that stores the versions of a structure long-number change. The structure
 * is not the main part: its business rows hold the bo in the main field.
 */
package kd.hr.hbp.business.history.service;

public class OrgStructureLongNumberChangeService extends AbstractAttachService {

    public OrgStructureLongNumberChangeService() {
        isMainPart = Boolean.FALSE;
    }
}
