/*
 * Stand-in for the host platform class kd.bos.dataentity.entity.LocaleDynamicObjectCollection: the
 * per-language rows of a multi-language field.
 */
package kd.bos.dataentity.entity;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;
}
