// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

public interface AdvancementDisplay {
    Component title();

    Component description();

    boolean doesAnnounceToChat();

    boolean isHidden();
}
