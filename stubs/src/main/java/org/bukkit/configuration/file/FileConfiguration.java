// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
}
