// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.command;

import java.util.Map;

public interface CommandMap {
    Map<String, Command> getKnownCommands();
}
