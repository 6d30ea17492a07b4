// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * This accepts any strings, while Bukkit rejects invalid namespace or key characters with
     * IllegalArgumentException.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
