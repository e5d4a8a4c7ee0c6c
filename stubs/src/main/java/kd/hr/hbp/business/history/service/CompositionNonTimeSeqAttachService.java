/*
 * Stand-in for the host platform class kd.hr.hbp.business.history.service.CompositionNonTimeSeqAttachService: a handler kind whose
 * hooks are the defaults of AbstractAttachService.
 */
package kd.hr.hbp.business.history.service;

public class CompositionNonTimeSeqAttachService extends AbstractAttachService {
}
