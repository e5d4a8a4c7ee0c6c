/*
 * Stand-in for the host platform class kd.bos.form.CloseCallBack: a plain replacement
 * with only the members that this project calls. It holds the plug-in and action to call back.
 */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

    private final IFormPlugin plugin;

    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
