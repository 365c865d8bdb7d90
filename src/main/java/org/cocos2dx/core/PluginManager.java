package org.cocos2dx.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the game's plugins, each under its name.
 */
public class PluginManager {
    final Map<String, Object> mPlugins = new HashMap<String, Object>();

    public void addPlugin(String name, Object plugin) {
        mPlugins.put(name, plugin);
    }
}
