// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
