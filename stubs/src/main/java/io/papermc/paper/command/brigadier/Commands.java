// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

import java.util.Collection;
import java.util.Set;

public interface Commands extends Registrar {
    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    /** Registers the command under its literal and the aliases; returns the labels registered. */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases);
}
