/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.service.OrgSortCodeTimeSeqAttachService: a handler of
 * a history that follows the org structure history, with the hooks that this project's subclasses override.
 */
package kd.hr.hbp.business.history.service;

public class OrgSortCodeTimeSeqAttachService extends AbstractAttachService {

    protected String getStructHisPageNumber() {
        return null;
    }

    protected String getMainHisPageNumber() {
        return null;
    }
}
