/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.service.CommonTimeSeqAttachService: a handler kind whose
 * hooks are the defaults of AbstractAttachService.
 */
package kd.hr.hbp.business.history.service;

public class CommonTimeSeqAttachService extends AbstractAttachService {
}
