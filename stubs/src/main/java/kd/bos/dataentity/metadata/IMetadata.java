/*
 * Stand-in for the host platform interface kd.bos.dataentity.metadata.IMetadata: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
