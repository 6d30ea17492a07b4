// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface LifecycleEventOwner {
    PluginMeta getPluginMeta();
}
