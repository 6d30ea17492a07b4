// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
