// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.client.gui;

public class Font {
    /** Every character is 6 GUI pixels wide here. */
    public int width(String text) { return text.length() * 6; }
}
