// Stand-in for the game's Identifier: a namespace and a path, such as minecraft:stone.
package net.minecraft.resources;

public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!valid(namespace, "[a-z0-9_.-]+") || !valid(path, "[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    /** Null when the text is not a valid identifier; a text without a colon gets the minecraft namespace. */
    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        // A leading colon leaves an empty namespace, so ":stone" gives null here, where the game
        // reads it as minecraft:stone.
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = colon < 0 ? text : text.substring(colon + 1);
        return valid(namespace, "[a-z0-9_.-]+") && valid(path, "[a-z0-9_./-]+") ? new Identifier(namespace, path) : null;
    }

    private static boolean valid(String part, String pattern) {
        return part != null && part.matches(pattern);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
