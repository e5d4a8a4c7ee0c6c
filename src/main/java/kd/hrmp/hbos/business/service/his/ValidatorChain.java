/*
 * Runs validation of data against a context and appends rules to the chain.
 */
package kd.hrmp.hbos.business.service.his;

public interface ValidatorChain<T,R> {

    void doValidate(T data,R context);

    ValidatorChain<T,R> buildChain(ValidatorRule<T, AdminOrgValidContext> rule);
}
