/*
 * Stand-in for the host platform class kd.bos.form.ShowType: a plain replacement
 * with only the members that this project calls.
 */
package kd.bos.form;

public enum ShowType {
    Modal
}
