// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final String description;
    private final String usageMessage;
    private final List<String> aliases;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = aliases;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * This method is abstract here, while Bukkit's version checks the command's permission and
     * passes when none is set.
     */
    public abstract boolean testPermissionSilent(CommandSender target);

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usageMessage;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
