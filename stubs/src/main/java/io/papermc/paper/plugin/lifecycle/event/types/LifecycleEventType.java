// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

// C is the handler configuration type, which AskAI doesn't use.
public interface LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent, C> {

    interface Prioritizable<O extends LifecycleEventOwner, E extends LifecycleEvent>
            extends LifecycleEventType<O, E, Object> {
    }
}
