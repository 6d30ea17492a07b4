// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    /**
     * This is a bare marker, unlike Paper's named event type with handler methods.
     */
    public static final LifecycleEventType.Prioritizable<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>> COMMANDS =
            new LifecycleEventType.Prioritizable<>() {
            };

    private LifecycleEvents() {
    }
}
