/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.service.OrgStructureLongNumberChangeService:
 * the handler, created by name, that stores the versions of a structure long-number change.
 */
package kd.hr.hbp.business.history.service;

public class OrgStructureLongNumberChangeService extends AbstractAttachService {
}
