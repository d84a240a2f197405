package org.syvarel.hybridx.plugin;

/**
 * A native plugin of the app, created by class name when a page calls plugin.execute. The class
 * needs a public no-argument constructor; one instance serves every call until plugin.destroy.
 */
public interface INativePlugin {
    void execute(PluginContext context, String action, String args);

    void destroy();
}
