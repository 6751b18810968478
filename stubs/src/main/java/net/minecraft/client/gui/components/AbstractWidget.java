// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /**
     * Position and size are final here, whereas the game's widget can be moved or resized after
     * construction with setters such as setX and setWidth.
     */
    protected final int x, y, width, height;
    protected final Component message;
    public boolean visible = true;
    protected float alpha = 1f;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void setAlpha(float alpha) { this.alpha = alpha; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** A left click on the widget. */
    public void onClick() {}

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (!visible || alpha == 0f) return;
        graphics.fill(x, y, x + width, y + height, 0xFF4E5058);
        String label = label().getString();
        int labelX = this instanceof EditBox ? x + 4 : x + (width - Minecraft.getInstance().font.width(label)) / 2;
        graphics.text(Minecraft.getInstance().font, Component.literal(label), labelX, y + (height - 8) / 2, 0xFFFFFFFF, false);
    }

    protected Component label() { return message; }
}
