// Brigadier stand-in, as Paper 1.21.4 ships it: only what AskAI calls (see README).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
