// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

public interface Plugin extends LifecycleEventOwner {
    String getName();

    boolean isEnabled();

    LifecycleEventManager<Plugin> getLifecycleManager();
}
