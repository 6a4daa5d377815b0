/*
 * Base for device plugins: holds a display name that stays "pluginName" until a subclass sets it,
 * and requires unsubscribe and buildMessage.
 */
package plugins.device;

import errors.ArgumentException;
import errors.PluginException;

import java.util.Map;

public abstract class Plugin {
    private String pluginName = "pluginName";

    public String getPluginName() {
        return pluginName;
    }

    public abstract void unsubscribe();
    public abstract Map<String, Object> buildMessage() throws PluginException, ArgumentException;

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }
}
