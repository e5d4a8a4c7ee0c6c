/*
 * Stand-in for the host platform class kd.bos.entity.validate.ErrorLevel: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
