/*
 * Stand-in for the host platform class kd.bos.entity.plugin.args.BeginOperationTransactionArgs: a plain replacement
 * with only the members that this project calls. The objects of an operation whose transaction begins.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {

    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
