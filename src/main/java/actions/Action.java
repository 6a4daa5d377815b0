/*
 * Holds the bridge, plugin, action name and response name that every action carries, through plain
 * getters and setters. JsonRequestTask and MessageAction add an execute method on top of it. Each
 * field stays null until its setter runs, and nothing here checks the values.
 */
package actions;

import bridge.BridgeBase;

import plugins.device.Plugin;

/**
 * A named action of a plugin bridge, answered under its response name.
 */
public abstract class Action {
    private BridgeBase bridge;
    private Plugin plugin;
    private String actionName;
    /**
     * The name that the answer is sent under, kept apart from the action's own name.
     */
    private String responseName;

    public BridgeBase getBridge() {
        return bridge;
    }

    public void setBridge(BridgeBase bridge) {
        this.bridge = bridge;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setPlugin(Plugin plugin) {
        this.plugin = plugin;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getResponseName() {
        return responseName;
    }

    public void setResponseName(String responseName) {
        this.responseName = responseName;
    }
}
