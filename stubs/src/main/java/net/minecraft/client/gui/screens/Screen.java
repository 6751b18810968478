// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.title = title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void removeWidget(AbstractWidget widget) {
        widgets.remove(widget);
        if (focused == widget) setFocused(null);
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public void onClose() { minecraft.setScreen(null); }

    public boolean isPauseScreen() { return true; }

    /**
     * Draws nothing, unlike the game's screen background.
     */
    public void renderBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : widgets) widget.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /** A left click focuses the visible widget under the pointer, then clicks it. */
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (click.button() != 0) return false;
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.isMouseOver(click.x(), click.y())) {
                setFocused(widget);
                widget.onClick();
                return true;
            }
        }
        return false;
    }

    /** Escape (256) closes; other keys go to the focused text field. */
    public boolean keyPressed(KeyEvent input) {
        // Escape always closes here; the game's screen first asks shouldCloseOnEsc, and also moves
        // focus on Tab, which this one ignores.
        if (input.key() == 256) {
            onClose();
            return true;
        }
        return focused instanceof EditBox box && box.keyPressed(input);
    }

    public boolean charTyped(CharacterEvent input) {
        return focused instanceof EditBox box && box.charTyped(input);
    }

    /**
     * Always false, whereas the game's screen hands the scroll to the child under the pointer.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) { return false; }
}
