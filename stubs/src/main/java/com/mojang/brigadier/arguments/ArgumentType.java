// Brigadier stand-in, as Paper 1.21.4 ships it: only what AskAI calls (see README).
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
}
