// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** Draws into an image and keeps each text drawn as "x,y text". */
public class GuiGraphicsExtractor {
    public final BufferedImage image;
    public final List<String> texts = new ArrayList<>();
    private final Graphics2D g;

    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        String s = text.getString();
        texts.add(x + "," + y + " " + s);
        g.setColor(new Color(color, true));
        g.drawString(s, x, y + 8);
    }

    /** A flat square coloured from the texture's name. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        fill(x, y, x + width, y + height, 0xFF000000 | texture.toString().hashCode());
    }
}
