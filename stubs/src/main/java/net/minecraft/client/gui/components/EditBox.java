// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

/** The cursor always stands at the end of the text here. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isVisible() { return visible; }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void moveCursorToEnd(boolean select) {}

    /**
     * Appends any code point, skipping the game's allowed-character filter and its focus check.
     */
    public boolean charTyped(CharacterEvent event) {
        if (!visible || value.length() >= maxLength) return false;
        setValue(value + Character.toString(event.codepoint()));
        return true;
    }

    /** Backspace (259) deletes the last character. */
    public boolean keyPressed(KeyEvent event) {
        // Only Backspace acts; keys the game's field handles, such as Delete and the arrows,
        // return false here.
        if (!visible || event.key() != 259 || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected Component label() {
        return value.isEmpty() && hint != null ? hint : Component.literal(value);
    }
}
