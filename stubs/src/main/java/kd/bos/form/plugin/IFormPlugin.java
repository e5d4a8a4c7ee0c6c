/*
 * Stand-in for the host platform class kd.bos.form.plugin.IFormPlugin: a plain replacement
 * with only the members that this project calls. The code only passes plug-ins along.
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
