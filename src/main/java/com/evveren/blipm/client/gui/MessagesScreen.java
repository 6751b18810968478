package com.evveren.blipm.client.gui;

import com.evveren.blipm.client.ImprovedPrivateMessagesClient;
import com.evveren.blipm.client.storage.Conversation;
import com.evveren.blipm.client.storage.ConversationStorage;
import com.mojang.authlib.GameProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public class MessagesScreen extends Screen {

    /**
     * Picks which subset of conversations the sidebar lists; the declaration order matters,
     * because init and renderTabBar pair Tab.values()[i] with the i-th label Online, Friends,
     * Offline.
     */
    private enum Tab { ONLINE, FRIENDS, OFFLINE }

    private Tab activeTab = Tab.ONLINE;
    /**
     * Layout sizes are in GUI pixels. The sidebar list runs from HEADER_H + TAB_H + PAD + SEARCH_H
     * + PAD = 76 down to height - NEW_BTN_H - 2 * PAD, and that formula is repeated in several
     * methods.
     */
    private static final int SIDEBAR_W = 200;
    private static final int HEADER_H = 24;
    private static final int TAB_H = 22;
    private static final int ENTRY_H = 44;
    private static final int HEAD_SIZE = 28;
    private static final int INPUT_H = 22;
    private static final int PAD = 6;
    private static final int SEARCH_H = 18;
    private static final int NEW_BTN_H = 20;
    private static final int MSG_HEAD = 20;
    private static final int LINE_H = 10;
    /**
     * Colors are ARGB ints with an opaque alpha byte, in the form fill and text take.
     */
    private static final int C_BG       = 0xFF1E1F22;
    private static final int C_SIDEBAR  = 0xFF2B2D31;
    private static final int C_PANEL    = 0xFF313338;
    private static final int C_HEADER   = 0xFF1E1F22;
    private static final int C_SELECTED = 0xFF404249;
    private static final int C_HOVER    = 0xFF35373C;
    private static final int C_SEP      = 0xFF3F4147;
    private static final int C_TEXT     = 0xFFDCDDDE;
    private static final int C_NAME     = 0xFFFFFFFF;
    private static final int C_DIM      = 0xFF96989D;
    private static final int C_BADGE    = 0xFFED4245;
    private static final int C_PINNED   = 0xFFFFCC44;
    private static final int C_INPUT_BG = 0xFF383A40;
    private static final int C_TIMESTAMP = 0xFF72767D;
    private static final int C_TAB_BG    = 0xFF232428;
    private static final int C_TAB_ACT   = 0xFF404249;
    private static final int C_TAB_TXT   = 0xFF96989D;
    private static final int C_TAB_ATXT  = 0xFFFFFFFF;
    private static final int C_ONLINE    = 0xFF3BA55D;
    private static final int C_OFFLINE   = 0xFF747F8D;

    /**
     * Target and anchor of the right-click menu; ctxX and ctxY keep the raw click point, which is
     * clamped to the screen only when the menu is drawn or hit-tested.
     */
    private Conversation ctxConv = null;
    private int ctxX = 0, ctxY = 0;
    private boolean ctxVisible = false;

    /**
     * Compared by reference against list entries to highlight the selected row; null makes the
     * chat panel show its placeholder text.
     */
    private Conversation selectedConversation = null;
    /**
     * chatScroll is a pixel offset from the newest message: 0 pins the last message to the bottom,
     * and larger values push the history down to reveal older lines. sidebarScroll is a pixel
     * offset into the conversation list.
     */
    private int chatScroll = 0;
    private int sidebarScroll = 0;

    private EditBox messageInput;
    private EditBox searchField;
    private EditBox newConvField;
    private Button newConvGoBtn;
    private boolean showingNewConvField = false;
    /**
     * Set when a new chat names a player who is not in the connection's player list; renderSidebar
     * shows it for 3000 ms after newConvErrorTime and then clears it.
     */
    private String newConvError = null;
    private long newConvErrorTime = 0;

    /**
     * The picker's top-left corner is fixed when it opens; emoticonScroll counts whole rows, not
     * pixels.
     */
    private boolean emoticonPickerOpen = false;
    private int emoticonPickerX = 0, emoticonPickerY = 0;
    private int emoticonScroll = 0;
    private static final int EMO_COLS = 4;
    private static final int EMO_W    = 58;
    private static final int EMO_H    = 16;
    private static final int EMO_PAD  = 4;
    private static final int EMO_ROWS_V = 6;

    /**
     * The groups are flattened, in order, into one list of cells with four per row. Ten groups of
     * 8 plus one of 30 give 110 cells and 28 rows, so with 6 visible rows the scroll runs from 0
     * to 22. Strings that repeat stay separate cells.
     */
    private static final String[][] EMOTICONS = {
        {":)", ":-)", ":D",   ":-D",  "=D",   "^_^",  "^~^",  "uwu" },
        {":(", ":-(", ":/",   ":-/",  "T_T",  "TT_TT","T~T",  "QQ"  },
        {":O", ":-O", "o_O",  "O_o",  "o.O",  "O.o",  "0_0",  "O_O" },
        {";)", ";-)", ";D",   ";-D",  "^_~",  "~_^",  ";3",   ";^)" },
        {">:(",">:-(",">:O",  ">.<",  ">.>",  "<.<",  ">_<",  "D:<" },
        {"<3", "</3", ":*",   ":-*",  "^3^",  "(^3^)","(*^3^*)","xoxo"},
        {"lol","lmao","rofl", "xD",   "xd",   "haha", "hehe",  "hihi"},
        {"(y)","(n)", "\\o/", "o/",   "\\o",  "m(",   "orz",   "OTL" },
        {"( 'o') J", "(TT--TT)", "( ; '^')", ">_<", ">^<", "J_^l", "\\(^)/", "(*^_^*)"},
        {"o/", "bye~","cya",  "bbl",  "gtg",  "brb",  "afk",   "wb"  },
        {"^_____^", "~_~", "+_+", "=.=", ":-3", ";D", "(\u2310\u25a0_\u25a0)", "(\u2022_\u2022)",
            "(\u25cf'\u25e1'\u25cf)", "(\u0298 \u035f\u0296 \u0298)", "(\u0298 \u035c\u0296 \u0298)",
            "( \u0361\u2022 \u035c\u0296 \u0361\u2022 )", "( \u0361~ \u035c\u0296 \u0361\u00b0)",
            "( \u0361\u00b0 \u035c\u0296 \u0361\u00b0)", "( \u0360\u00b0 \u035f\u0296 \u0361\u00b0)",
            "( \u0361\u0ca0 \u0296\u032f \u0361\u0ca0)", "( \u0c20 \u035f\u0296 \u0c20)", "\u00af\\_(\u30c4)_/\u00af",
            "\u00af\\_( \u0361\u00b0 \u035c\u0296 \u0361\u00b0)_/\u00af", "(\u256c\u2594\u76bf\u2594)\u256f",
            "(\u2299\u02cd\u2299)", "(\u2299_\u2299)\uff1f", "(\uff20_\uff20;)", "(\u3002\ufe4f\u3002)", "._______.",
            "(\uffe3\u25bd\uffe3)", "\u2668\ufe0e_\u2668\ufe0e", "\u2686_\u2686", "(\u2022\u02cb _ \u02ca\u2022)",
            "(\u2299_\u25ce)"},
    };

    /**
     * Transparent click targets created by init and rebuildConvButtons; they are kept in these
     * lists so they can be removed before new ones are added.
     */
    private final List<Button> convButtons = new ArrayList<>();
    private final List<Button> tabButtons  = new ArrayList<>();

    /**
     * Twelve-hour time, such as 3:05 PM, for message headers; no date is shown.
     */
    private static final SimpleDateFormat TIME_FMT = new SimpleDateFormat("h:mm a");

    /**
     * Static, so it outlives this screen instance and lets the next screen that opens reselect the
     * same conversation.
     */
    private static String lastOpenedPlayerName = null;

    /**
     * Shared by all instances and keyed by the name exactly as it is passed in, so different
     * letter case gives separate entries.
     */
    private static final Map<String, PlayerSkin> skinCache = new HashMap<>();

    public MessagesScreen() {
        super(Component.translatable("blipm.gui.title"));
    }

    /**
     * Runs when the screen opens and again whenever its widgets are rebuilt, for example on a
     * window resize. Both button lists are therefore cleared first, and every position is derived
     * from the current width and height.
     */
    @Override
    protected void init() {
        convButtons.clear();
        tabButtons.clear();

        int panelX = SIDEBAR_W + 1;
        int panelW = width - panelX;
        int inputY = height - INPUT_H - PAD;
        // Leaves room on the right for the 22 px emoticon button, the 48 px send button and the
        // gaps between them.
        int inputW = panelW - 70 - 24 - INPUT_H;

        addRenderableWidget(Button.builder(Component.literal("✕ Close"), btn -> onClose())
                .bounds(width - 72, 2, 70, 18).build());

        // Three equal tabs of 66 px inside the 200 px sidebar, starting at x = 1, 67 and 133;
        // renderTabBar uses the same arithmetic to draw them.
        int tabW = (SIDEBAR_W - 2) / 3;
        int tabY = HEADER_H;
        String[] labels = {"Online", "Friends", "Offline"};
        Tab[] tabs = Tab.values();
        for (int i = 0; i < 3; i++) {
            final Tab t = tabs[i];
            int tx = 1 + i * tabW;
            // Switching tabs resets the list scroll to the top before the click targets are
            // rebuilt for the new set.
            Button tb = Button.builder(Component.literal(labels[i]), btn -> {
                activeTab = t;
                sidebarScroll = 0;
                rebuildConvButtons();
            }).bounds(tx, tabY, tabW, TAB_H).build();
            // Invisible but still clickable; renderTabBar paints the tab's look underneath it.
            tb.setAlpha(0f);
            tabButtons.add(tb);
            addRenderableWidget(tb);
        }

        int searchY = HEADER_H + TAB_H + PAD;
        searchField = new EditBox(font, PAD, searchY, SIDEBAR_W - PAD * 2, SEARCH_H, Component.literal(""));
        searchField.setMaxLength(32);
        searchField.setHint(Component.literal("Search..."));
        // Every edit refilters the list; the tab counts in renderTabBar ignore this query.
        searchField.setResponder(s -> rebuildConvButtons());
        addRenderableWidget(searchField);

        int newBtnY = height - NEW_BTN_H - PAD;
        addRenderableWidget(Button.builder(Component.literal("+ New Chat"), btn -> toggleNewConvField())
                .bounds(PAD, newBtnY, SIDEBAR_W - PAD * 2, NEW_BTN_H).build());

        int goBtnW = 30;
        int fieldW = SIDEBAR_W - PAD * 3 - goBtnW;
        // The field sits just above the New Chat button. The sidebar list shrinks by SEARCH_H + PAD
        // while it is shown.
        int fieldY = newBtnY - SEARCH_H - PAD;
        newConvField = new EditBox(font, PAD, fieldY, fieldW, SEARCH_H, Component.literal(""));
        newConvField.setMaxLength(16);
        newConvField.setHint(Component.literal("Player name..."));
        // Hidden until the New Chat button toggles it; the Go button follows the same visibility.
        newConvField.setVisible(false);
        addRenderableWidget(newConvField);
        newConvGoBtn = Button.builder(Component.literal("Go"), btn -> startNewConversation())
                .bounds(PAD + fieldW + PAD, fieldY, goBtnW, SEARCH_H).build();
        newConvGoBtn.visible = false;
        addRenderableWidget(newConvGoBtn);

        messageInput = new EditBox(font, panelX + PAD, inputY, inputW, INPUT_H, Component.literal(""));
        messageInput.setMaxLength(256);
        // Sets the hint text for whichever conversation, if any, is already selected.
        updateInputPlaceholder();
        addRenderableWidget(messageInput);

        int emoBtnX = panelX + PAD + inputW + PAD;
        // emoBtnX and inputY are captured so the picker opens just above this button.
        addRenderableWidget(Button.builder(Component.literal("☺"), btn -> toggleEmoticonPicker(emoBtnX, inputY))
                .bounds(emoBtnX, inputY, 22, INPUT_H).build());
        addRenderableWidget(Button.builder(Component.translatable("blipm.gui.send"), btn -> sendMessage())
                .bounds(emoBtnX + 22 + PAD, inputY, 48, INPUT_H).build());

        // Built before the restore step so that the fallback and the selection below see the
        // current tab's list.
        rebuildConvButtons();

        // Reopen the last conversation on the tab it currently belongs to
        if (selectedConversation == null) {
            // Only runs when nothing is selected, so a re-init on the same instance keeps the open
            // conversation. lastOpenedPlayerName is static and carries the choice over from an
            // earlier screen.
            Conversation restored = null;
            if (lastOpenedPlayerName != null) {
                restored = ConversationStorage.INSTANCE.getByName(lastOpenedPlayerName);
            }
            if (restored != null) {
                Set<String> online = getOnlineNames();
                boolean isOnline = online.contains(restored.playerName.toLowerCase(Locale.ROOT));
                boolean isFriend = ConversationStorage.INSTANCE.isFriend(restored.playerName);
                // Online takes precedence over Friends, so a friend who is online opens on the
                // Online tab.
                if (isOnline)       activeTab = Tab.ONLINE;
                else if (isFriend)  activeTab = Tab.FRIENDS;
                else                activeTab = Tab.OFFLINE;
                // The list is rebuilt after the tab switch so that the restored row gets a click
                // target.
                rebuildConvButtons();
                selectConversation(restored);
            } else {
                // With no remembered conversation, falls back to the top entry of the current tab,
                // which is a pinned or most recent one; an empty tab leaves nothing selected.
                List<Conversation> all = getTabConversations();
                if (!all.isEmpty()) selectConversation(all.get(0));
            }
        }
    }

    /**
     * Returns the names in the connection's player list in lower case, or an empty set when there
     * is no connection, in which case every conversation counts as offline.
     */
    private Set<String> getOnlineNames() {
        var mc = Minecraft.getInstance();
        if (mc.getConnection() == null) return Collections.emptySet();
        return mc.getConnection().getOnlinePlayers().stream()
                .map(e -> e.getProfile().name().toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
    }

    /**
     * Builds the sidebar rows for the active tab: a name filter, then a tab filter, then the
     * ordering. A conversation can appear on two tabs, because a friend is listed under Friends
     * and also under Online or Offline.
     */
    private List<Conversation> getTabConversations() {
        // Before init has created the search field the query is empty, so nothing is filtered by
        // name. The query and the names are lower-cased with the default locale here, but with
        // Locale.ROOT for the online check.
        String query = searchField != null ? searchField.getValue().toLowerCase() : "";
        Set<String> online = getOnlineNames();
        var all = ConversationStorage.INSTANCE.getAllSorted();
        List<Conversation> filtered = all.stream().filter(c -> {
            if (!query.isBlank() && !c.playerName.toLowerCase().contains(query)) return false;
            boolean isOnline = online.contains(c.playerName.toLowerCase(Locale.ROOT));
            boolean isFriend = ConversationStorage.INSTANCE.isFriend(c.playerName);
            return switch (activeTab) {
                case ONLINE  -> isOnline;
                case FRIENDS -> isFriend;
                // Offline means absent from the connection's player list, and that includes
                // friends.
                case OFFLINE -> !isOnline;
            };
        }).collect(Collectors.toList());
        // Pinned conversations come first, then the newest lastActivity. List.sort is stable, so
        // entries that compare equal keep the order from getAllSorted.
        filtered.sort((a, b) -> {
            if (a.pinned != b.pinned) return a.pinned ? -1 : 1;
            return Long.compare(b.lastActivity, a.lastActivity);
        });
        return filtered;
    }

    /**
     * Replaces the sidebar click targets with one per visible entry. It also clamps sidebarScroll
     * to 0..max(0, content - visible): with 10 entries (440 px) and a 132 px list, for example,
     * the limit is 308.
     */
    private void rebuildConvButtons() {
        for (Button b : convButtons) removeWidget(b);
        convButtons.clear();
        var convs = getTabConversations();
        int listStartY = HEADER_H + TAB_H + PAD + SEARCH_H + PAD;
        // The list stops above the New Chat button and, while the name field is open, above that
        // field as well.
        int listMaxY = height - NEW_BTN_H - PAD * 2 - (showingNewConvField ? SEARCH_H + PAD : 0);
        int totalContentH = convs.size() * ENTRY_H;
        int visibleH = listMaxY - listStartY;
        sidebarScroll = Math.max(0, Math.min(sidebarScroll, Math.max(0, totalContentH - visibleH)));
        for (int i = 0; i < convs.size(); i++) {
            Conversation conv = convs.get(i);
            int y = listStartY + i * ENTRY_H - sidebarScroll;
            // Entries wholly above or below the list area get no button, so rows that are
            // off-screen can't be clicked.
            if (y + ENTRY_H <= listStartY || y >= listMaxY) continue;
            Button btn = Button.builder(Component.empty(), clicked -> {
                // A left click on a row also dismisses any open context menu.
                ctxVisible = false;
                selectConversation(conv);
            }).bounds(0, y, SIDEBAR_W, ENTRY_H).build();
            btn.setAlpha(0f);
            convButtons.add(btn);
            addRenderableWidget(btn);
        }
    }

    /**
     * Opening clears the name field and focuses it. The list is rebuilt either way, because its
     * bottom edge moves by SEARCH_H + PAD.
     */
    private void toggleNewConvField() {
        showingNewConvField = !showingNewConvField;
        newConvField.setVisible(showingNewConvField);
        if (newConvGoBtn != null) {
            newConvGoBtn.visible = showingNewConvField;
        }
        if (showingNewConvField) {
            newConvField.setValue("");
            setFocused(newConvField);
        }
        rebuildConvButtons();
    }

    /**
     * Starts a chat only with a name found in the connection's player list, matched regardless of
     * case. On success the name takes the spelling from that list, the field is hidden and the
     * Online tab is shown, since that player is online.
     */
    private void startNewConversation() {
        String name = newConvField.getValue().trim();
        // A blank or whitespace-only name does nothing and sets no error.
        if (name.isEmpty()) return;
        var mc = Minecraft.getInstance();
        boolean online = false;
        if (mc.getConnection() != null) {
            for (var entry : mc.getConnection().getOnlinePlayers()) {
                if (entry.getProfile().name().equalsIgnoreCase(name)) {
                    online = true;
                    name = entry.getProfile().name();
                    break;
                }
            }
        }
        if (!online) {
            // renderSidebar shows this under the sidebar for three seconds, and only while the
            // field stays open.
            newConvError = "Player is not online!";
            newConvErrorTime = System.currentTimeMillis();
            return;
        }
        newConvError = null;
        // getOrCreate reuses an existing conversation for that name or makes a new one.
        Conversation conv = ConversationStorage.INSTANCE.getOrCreate(name);
        selectConversation(conv);
        showingNewConvField = false;
        newConvField.setVisible(false);
        if (newConvGoBtn != null) newConvGoBtn.visible = false;
        newConvField.setValue("");
        activeTab = Tab.ONLINE;
        rebuildConvButtons();
    }

    /**
     * Left empty so that the screen's own opaque fills are the only backdrop.
     */
    @Override
    public void renderBackground(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.fill(0, 0, width, height, C_PANEL);
        ctx.fill(0, 0, SIDEBAR_W, height, C_SIDEBAR);
        ctx.fill(0, 0, width, HEADER_H, C_HEADER);
        ctx.fill(SIDEBAR_W, 0, SIDEBAR_W + 1, height, C_SEP);
        // Darker strip behind the input row, INPUT_H + 2 * PAD = 34 px tall.
        ctx.fill(SIDEBAR_W + 1, height - INPUT_H - PAD * 2, width, height, C_HEADER);

        ctx.text(font, Component.translatable("blipm.gui.title"), PAD + 2, 10, C_NAME, false);

        renderTabBar(ctx);
        renderSidebar(ctx, mouseX, mouseY);
        renderChatPanel(ctx);

        super.extractRenderState(ctx, mouseX, mouseY, delta);

        if (emoticonPickerOpen) {
            renderEmoticonPicker(ctx, mouseX, mouseY);
        }

        if (ctxVisible && ctxConv != null) {
            renderContextMenu(ctx, mouseX, mouseY);
        }
    }

    /**
     * Paints the tab strip under the transparent tab buttons. Each badge counts every stored
     * conversation that matches its tab, ignoring the search text, and shows 99+ for counts above
     * 99.
     */
    private void renderTabBar(GuiGraphicsExtractor ctx) {
        int tabY = HEADER_H;
        ctx.fill(0, tabY, SIDEBAR_W, tabY + TAB_H, C_TAB_BG);
        int tabW = (SIDEBAR_W - 2) / 3;
        String[] labels = {"Online", "Friends", "Offline"};
        Tab[] tabs = Tab.values();
        Set<String> online = getOnlineNames();

        for (int i = 0; i < 3; i++) {
            Tab t = tabs[i];
            int tx = 1 + i * tabW;
            boolean active = activeTab == t;
            if (active) {
                ctx.fill(tx, tabY, tx + tabW, tabY + TAB_H, C_TAB_ACT);
                // A two-pixel accent line along the bottom of the active tab.
                ctx.fill(tx + 2, tabY + TAB_H - 2, tx + tabW - 2, tabY + TAB_H, 0xFF5865F2);
            }
            // Uses the same tab rules as getTabConversations, so each badge equals the list size
            // for its tab when the search is empty.
            long count = ConversationStorage.INSTANCE.getAllSorted().stream().filter(c -> {
                boolean isOnline = online.contains(c.playerName.toLowerCase(Locale.ROOT));
                boolean isFriend = ConversationStorage.INSTANCE.isFriend(c.playerName);
                return switch (t) {
                    case ONLINE  -> isOnline;
                    case FRIENDS -> isFriend;
                    case OFFLINE -> !isOnline;
                };
            }).count();
            int lblColor = active ? C_TAB_ATXT : C_TAB_TXT;
            String label = labels[i];
            ctx.text(font, Component.literal(label), tx + tabW / 2 - font.width(label) / 2, tabY + 6, lblColor, false);
            if (count > 0) {
                String cnt = count > 99 ? "99+" : String.valueOf(count);
                int cw = font.width(cnt) + 4;
                ctx.fill(tx + tabW - cw - 2, tabY + 3, tx + tabW - 2, tabY + 11, C_BADGE);
                ctx.text(font, Component.literal(cnt), tx + tabW - cw, tabY + 4, 0xFFFFFFFF, false);
            }
            if (i < 2) ctx.fill(tx + tabW, tabY + 3, tx + tabW + 1, tabY + TAB_H - 3, C_SEP);
        }
        ctx.fill(0, tabY + TAB_H, SIDEBAR_W, tabY + TAB_H + 1, C_SEP);
    }

    /**
     * Draws the rows that rebuildConvButtons covered with click targets, in the same order and at
     * the same positions. It also draws the empty-tab message, the scrollbar and the new-chat
     * error.
     */
    private void renderSidebar(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        var convs = getTabConversations();
        Set<String> online = getOnlineNames();
        int listStartY = HEADER_H + TAB_H + PAD + SEARCH_H + PAD;
        int listMaxY = height - NEW_BTN_H - PAD * 2 - (showingNewConvField ? SEARCH_H + PAD : 0);

        for (int i = 0; i < convs.size(); i++) {
            Conversation c = convs.get(i);
            int ey = listStartY + i * ENTRY_H - sidebarScroll;
            int eb = ey + ENTRY_H;
            if (eb <= listStartY) continue;
            // Rows are laid out from top to bottom, so once one starts below the list, none after
            // it can show.
            if (ey >= listMaxY) break;

            boolean selected = c == selectedConversation;
            // The hover highlight is suppressed while the context menu is open.
            boolean hovered = !ctxVisible && mouseX >= 0 && mouseX < SIDEBAR_W && mouseY >= ey && mouseY < eb;

            if (selected) {
                ctx.fill(2, ey + 1, SIDEBAR_W - 2, eb - 1, C_SELECTED);
            } else if (hovered) {
                ctx.fill(2, ey + 1, SIDEBAR_W - 2, eb - 1, C_HOVER);
            }

            int headX = 8;
            int headY = ey + (ENTRY_H - HEAD_SIZE) / 2;
            drawPlayerHead(ctx, c.playerName, headX, headY, HEAD_SIZE);

            boolean isOnline = online.contains(c.playerName.toLowerCase(Locale.ROOT));
            int dotColor = isOnline ? C_ONLINE : C_OFFLINE;
            // A six-pixel presence square in the bottom-right corner of the head.
            ctx.fill(headX + HEAD_SIZE - 6, headY + HEAD_SIZE - 6, headX + HEAD_SIZE, headY + HEAD_SIZE, dotColor);

            int tx = headX + HEAD_SIZE + 6;
            int nameY = ey + 8;
            String displayName = c.pinned ? "★ " + c.getDisplayName() : c.getDisplayName();
            // Truncated to 16 characters, star prefix included, before it is drawn.
            ctx.text(font, Component.literal(truncate(displayName, 16)), tx, nameY, selected ? C_NAME : C_TEXT, false);

            if (ConversationStorage.INSTANCE.isFriend(c.playerName)) {
                ctx.text(font, Component.literal("♥"), SIDEBAR_W - 14, nameY, 0xFFFF6B9D, false);
            }

            if (c.unreadCount > 0) {
                // Shows 9+ from ten unread messages upward; when the heart is drawn, the badge
                // moves 12 px left to clear it.
                String badge = c.unreadCount > 9 ? "9+" : String.valueOf(c.unreadCount);
                int bw = font.width(badge) + 6;
                int bx = SIDEBAR_W - bw - 6;
                if (ConversationStorage.INSTANCE.isFriend(c.playerName)) bx -= 12;
                ctx.fill(bx, ey + 6, bx + bw, ey + 16, C_BADGE);
                ctx.text(font, Component.literal(badge), bx + 3, ey + 7, C_NAME, false);
            }

            String preview = c.getLastMessagePreview();
            if (!preview.isEmpty()) {
                // Leaves 22 px for the unread badge when one is shown.
                int maxW = SIDEBAR_W - tx - 6 - (c.unreadCount > 0 ? 22 : 0);
                // Each pass drops three characters and adds two dots, so the text shrinks by one
                // character per pass: abcdef becomes abc.., then ab... It stops at two characters
                // even if the text is still too wide.
                while (preview.length() > 2 && font.width(preview) > maxW) {
                    preview = preview.substring(0, preview.length() - 3) + "..";
                }
                ctx.text(font, Component.literal(preview), tx, nameY + LINE_H + 2, C_DIM, false);
            }
        }

        if (convs.isEmpty()) {
            String emptyMsg = switch (activeTab) {
                case ONLINE  -> "No online players";
                case FRIENDS -> "No friends yet";
                case OFFLINE -> "No offline players";
            };
            ctx.text(font, Component.literal(emptyMsg), SIDEBAR_W / 2 - font.width(emptyMsg) / 2, listStartY + 20, C_DIM, false);
        }

        int totalContentH = convs.size() * ENTRY_H;
        int visibleH = listMaxY - listStartY;
        // Draws a scrollbar only when the rows overflow. The thumb height is visible² / total with
        // a 16 px floor, for example 132² / 440 = 39. Its top moves in proportion to sidebarScroll
        // across the scroll range, computed in long.
        if (totalContentH > visibleH) {
            int trackX = SIDEBAR_W - 4;
            ctx.fill(trackX, listStartY, trackX + 3, listMaxY, 0x33FFFFFF);
            int thumbH = Math.max(16, visibleH * visibleH / totalContentH);
            int thumbY = listStartY + (int)((long)sidebarScroll * (visibleH - thumbH) / Math.max(1, totalContentH - visibleH));
            ctx.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xAAFFFFFF);
        }

        if (newConvError != null && showingNewConvField) {
            // Expiry is checked while drawing, so the message is cleared on the first frame after
            // three seconds.
            long elapsed = System.currentTimeMillis() - newConvErrorTime;
            if (elapsed < 3000) {
                // Places the text 12 px above the name field.
                int errY = height - NEW_BTN_H - PAD * 2 - SEARCH_H - PAD - 12;
                ctx.text(font, Component.literal(newConvError), SIDEBAR_W / 2 - font.width(newConvError) / 2, errY, 0xFFFF5555, false);
            } else {
                newConvError = null;
            }
        }
    }

    /**
     * Draws a bordered three-row menu for ctxConv whose labels reflect its current pin and friend
     * state, shifted left or up to stay on screen; the delete row uses the badge color.
     */
    private void renderContextMenu(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        if (ctxConv == null) return;
        boolean isFriend = ConversationStorage.INSTANCE.isFriend(ctxConv.playerName);
        boolean isStarred = ctxConv.pinned;

        String[] items = {
            isStarred ? "★ Unstar" : "☆ Star",
            isFriend  ? "♥ Unfriend" : "♡ Friend",
            "✕ Delete chat"
        };

        // A 6 px margin above and below the rows: 3 * 14 + 12 = 54 px.
        int menuH = items.length * CTX_IH + 12;
        // Clamped against the right and bottom edges with 2 px to spare; handleContextMenuClick
        // repeats this so that clicks line up with the drawn rows.
        int mx = Math.min(ctxX, width - CTX_W - 2);
        int my = Math.min(ctxY, height - menuH - 2);

        ctx.fill(mx, my, mx + CTX_W, my + menuH, 0xFF18191C);
        ctx.fill(mx, my, mx + CTX_W, my + 1, C_SEP);
        ctx.fill(mx, my + menuH - 1, mx + CTX_W, my + menuH, C_SEP);
        ctx.fill(mx, my, mx + 1, my + menuH, C_SEP);
        ctx.fill(mx + CTX_W - 1, my, mx + CTX_W, my + menuH, C_SEP);

        for (int i = 0; i < items.length; i++) {
            int iy = my + 6 + i * CTX_IH;
            boolean hov = mouseX >= mx && mouseX < mx + CTX_W && mouseY >= iy && mouseY < iy + CTX_IH;
            if (hov) ctx.fill(mx + 1, iy, mx + CTX_W - 1, iy + CTX_IH, C_HOVER);
            int col = (i == 2) ? C_BADGE : C_TEXT;
            ctx.text(font, Component.literal(items[i]), mx + 6, iy + 2, col, false);
        }
    }

    /**
     * Menu width and row height, shared by renderContextMenu and handleContextMenuClick.
     */
    private static final int CTX_W = 110;
    private static final int CTX_IH = 14;

    /**
     * Consumes every click while the menu is shown and always closes it. A click on a row first
     * applies star, friend or delete to ctxConv and then rebuilds the list, because pinning,
     * friendship or deletion can move or remove rows.
     */
    private boolean handleContextMenuClick(double mouseX, double mouseY) {
        if (!ctxVisible || ctxConv == null) return false;
        // Friend state is read before acting, so the click toggles from the state the menu showed.
        boolean isFriend = ConversationStorage.INSTANCE.isFriend(ctxConv.playerName);
        String[] actions = {"star", "friend", "delete"};
        // Fixed at three rows to match the item array that renderContextMenu draws.
        int menuH = 3 * CTX_IH + 12;
        int mx = Math.min(ctxX, width - CTX_W - 2);
        int my = Math.min(ctxY, height - menuH - 2);
        // Any click outside the menu just closes it
        if (mouseX < mx || mouseX >= mx + CTX_W || mouseY < my || mouseY >= my + menuH) {
            ctxVisible = false;
            return true;
        }
        // The row comes from the click's offset below the 6 px top margin; clicks in the bottom
        // margin give 3 and only close the menu.
        int idx = (int)((mouseY - my - 6) / CTX_IH);
        if (idx < 0 || idx >= 3) {
            ctxVisible = false;
            return true;
        }
        switch (actions[idx]) {
            case "star" -> {
                ctxConv.pinned = !ctxConv.pinned;
                // Pin state is held on the Conversation object, so it is saved explicitly here;
                // friend and delete changes go through storage methods instead.
                ConversationStorage.INSTANCE.saveCurrentServer();
            }
            case "friend" -> {
                if (isFriend) ConversationStorage.INSTANCE.removeFriend(ctxConv.playerName);
                else          ConversationStorage.INSTANCE.addFriend(ctxConv.playerName);
            }
            case "delete" -> {
                ConversationStorage.INSTANCE.deleteConversation(ctxConv.playerName);
                // Clears the selection if the deleted chat was open, so the panel falls back to
                // its placeholder.
                if (selectedConversation == ctxConv) selectedConversation = null;
                updateInputPlaceholder();
            }
        }
        ctxVisible = false;
        rebuildConvButtons();
        return true;
    }

    /**
     * Draws the selected conversation's header and its history, anchored to the bottom of the area
     * between that header and the input strip. Messages are first turned into MsgBlocks with
     * wrapped lines and pixel heights, then drawn downward from renderY = areaBot - total +
     * chatScroll.
     */
    private void renderChatPanel(GuiGraphicsExtractor ctx) {
        int px = SIDEBAR_W + 1;
        int pw = width - px;
        int topY = HEADER_H;
        // The top of the input strip minus one more PAD.
        int botY = height - INPUT_H - PAD * 2 - PAD;

        if (selectedConversation == null) {
            String selectMsg = "Select a conversation or start a new one";
            ctx.text(font, Component.literal(selectMsg), px + pw / 2 - font.width(selectMsg) / 2, topY + (botY - topY) / 2, C_DIM, false);
            return;
        }

        ctx.fill(px, topY, width, topY + HEADER_H, C_HEADER);
        ctx.fill(px, topY + HEADER_H - 1, width, topY + HEADER_H, C_SEP);
        drawPlayerHead(ctx, selectedConversation.playerName, px + PAD, topY + 2, 18);
        ctx.text(font, Component.literal(selectedConversation.getDisplayName()), px + PAD + 18 + PAD, topY + 6, C_NAME, false);

        // Starts below the top bar and the 24 px conversation header.
        int areaTop = topY + HEADER_H + HEADER_H;
        int areaBot = botY - PAD;

        int headerH = 12;
        // Wrap width is the panel width minus the avatar column and margins; computeMaxScroll uses
        // the same value.
        int textMaxW = pw - MSG_HEAD - 24 - 12;

        var msgs = selectedConversation.getMessages();
        if (msgs.isEmpty()) {
            String noMsgs = "No messages yet";
            ctx.text(font, Component.literal(noMsgs), px + pw / 2 - font.width(noMsgs) / 2, areaTop + 20, C_DIM, false);
            return;
        }

        // Consecutive messages from the same author share one name/time header
        List<MsgBlock> blocks = new ArrayList<>();
        for (int i = 0; i < msgs.size(); i++) {
            var msg = msgs.get(i);
            var prev = (i > 0) ? msgs.get(i - 1) : null;
            boolean showHeader = prev == null || !prev.author.equals(msg.author);
            var lines = wrapText(msg.content, textMaxW);
            // For example, a first message of two lines takes 12 + 2 * 11 + 6 = 40 px, and a
            // following one-line message by the same author takes 11 + 6 = 17 px.
            int h = (showHeader ? headerH : 0) + lines.size() * (LINE_H + 1) + PAD;
            blocks.add(new MsgBlock(msg, lines, showHeader, h));
        }

        int totalContentH = blocks.stream().mapToInt(MsgBlock::totalH).sum();
        // With chatScroll at 0 the last block ends at areaBot, and older blocks begin above
        // areaTop.
        int renderY = areaBot - totalContentH + chatScroll;

        for (int i = 0; i < blocks.size(); i++) {
            var b = blocks.get(i);
            int blockBot = renderY + b.totalH();
            // Blocks entirely above the area are not drawn but still advance renderY, so later
            // blocks keep their place.
            if (blockBot < areaTop) { renderY += b.totalH(); continue; }
            // Once renderY is past the bottom, the remaining blocks all lie below the area.
            if (renderY > areaBot) break;

            int avatarX = px + PAD;
            int textX = avatarX + MSG_HEAD + PAD + 2;
            // The avatar appears only on blocks that start a new run by an author.
            if (b.showHeader()) drawPlayerHead(ctx, b.msg().author, avatarX, renderY + 1, MSG_HEAD);

            int lineY = renderY;
            if (b.showHeader()) {
                String timeStr = TIME_FMT.format(new Date(b.msg().timestamp));
                int nameW = font.width(b.msg().author);
                ctx.text(font, Component.literal(b.msg().author), textX, lineY + 1, C_NAME, false);
                ctx.text(font, Component.literal(timeStr), textX + nameW + 4, lineY + 2, C_TIMESTAMP, false);
                lineY += headerH;
            }
            for (String line : b.lines()) {
                // A line is drawn only when it overlaps the message area, so a partly visible
                // block shows just its inner lines.
                if (lineY + LINE_H >= areaTop && lineY <= areaBot) {
                    ctx.text(font, Component.literal(line), textX, lineY + 1, C_TEXT, false);
                }
                lineY += LINE_H + 1;
            }
            renderY += b.totalH();
        }
    }

    /**
     * Draws the face from a player's skin, scaled to size. While no skin is known, it draws a grey
     * square with the name's first letter in upper case, or ? for an empty name.
     */
    private void drawPlayerHead(GuiGraphicsExtractor ctx, String playerName, int x, int y, int size) {
        PlayerSkin skin = getSkin(playerName);
        if (skin == null) {
            ctx.fill(x, y, x + size, y + size, 0xFF555555);
            String initial = playerName.isEmpty() ? "?" : playerName.substring(0, 1).toUpperCase();
            ctx.text(font, Component.literal(initial), x + size / 2 - font.width(initial) / 2, y + size / 2 - 4, C_TEXT, false);
            return;
        }
        // The blits read the 8x8 face at (8,8) and the hat layer at (40,8) of a 64x64 skin texture
        // and stretch each one to size x size.
        Identifier texture = skin.body().texturePath();
        // Face layer, then the hat overlay
        ctx.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 8f, 8f, size, size, 8, 8, 64, 64);
        ctx.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 40f, 8f, size, size, 8, 8, 64, 64);
    }

    /**
     * Prefers the live skin from the connection's player list and refreshes the cache with it.
     * Otherwise it returns a cached skin, or starts a load and returns null so the caller draws
     * the fallback.
     */
    private PlayerSkin getSkin(String playerName) {
        PlayerSkin cached = skinCache.get(playerName);
        var mc = Minecraft.getInstance();
        if (mc.getConnection() != null) {
            for (var entry : mc.getConnection().getOnlinePlayers()) {
                if (entry.getProfile().name().equalsIgnoreCase(playerName)) {
                    PlayerSkin entrySkin = entry.getSkin();
                    skinCache.put(playerName, entrySkin);
                    return entrySkin;
                }
            }
        }
        if (cached != null) return cached;
        // Offline player: request the skin asynchronously; it shows up once cached
        GameProfile profile = new GameProfile(UUID.randomUUID(), playerName);
        mc.getSkinManager().get(profile).thenAccept(loaded ->
                loaded.ifPresent(skin -> skinCache.put(playerName, skin)));
        return null;
    }

    /**
     * Breaks text into lines no wider than maxW by measuring longer and longer prefixes; null or
     * empty text gives one empty line. For example, if 12 characters of hello world again fit, the
     * break lands on the space at index 11, giving hello world and again, and the space at the
     * break is dropped.
     */
    private List<String> wrapText(String text, int maxW) {
        List<String> result = new ArrayList<>();
        if (text == null || text.isEmpty()) { result.add(""); return result; }
        String rem = text;
        while (!rem.isEmpty()) {
            int fit = 0;
            for (int i = 0; i < rem.length(); i++) {
                if (font.width(rem.substring(0, i + 1)) <= maxW) fit = i + 1; else break;
            }
            // Takes at least one character per line even if it alone is wider than maxW, so the
            // loop always advances.
            if (fit == 0) fit = 1;
            if (fit >= rem.length()) { result.add(rem); break; }
            // Prefer breaking at a space within the last 10 characters
            int brk = -1;
            // Searches from fit down to fit - 10; rem.charAt(fit) is valid here because fit is
            // less than rem.length().
            for (int k = fit; k >= Math.max(0, fit - 10); k--) {
                if (rem.charAt(k) == ' ') { brk = k; break; }
            }
            // A space at index 0 is not used as a break, and the cut then falls at fit.
            if (brk > 0) { result.add(rem.substring(0, brk)); rem = rem.substring(brk + 1); }
            else { result.add(rem.substring(0, fit)); rem = rem.substring(fit); }
        }
        return result;
    }

    /**
     * Marks the conversation read and, when the client instance exists, passes it the new total
     * unread count. It then jumps to the newest messages, refreshes the hint and focuses the
     * input.
     */
    private void selectConversation(Conversation conv) {
        selectedConversation = conv;
        lastOpenedPlayerName = conv.playerName;
        conv.markRead();
        chatScroll = 0;
        if (ImprovedPrivateMessagesClient.INSTANCE != null)
            ImprovedPrivateMessagesClient.INSTANCE.setTotalUnread(ConversationStorage.INSTANCE.getTotalUnreadCount());
        updateInputPlaceholder();
        if (messageInput != null) setFocused(messageInput);
    }

    /**
     * Sends through the server's msg command, without the leading slash, and records the text
     * locally as outgoing even when there is no connection; the sender's name falls back to You
     * when there is no player. The list is rebuilt because the activity change can reorder rows.
     */
    private void sendMessage() {
        if (selectedConversation == null || minecraft == null) return;
        String text = messageInput.getValue().trim();
        // Whitespace-only input is ignored and stays in the field.
        if (text.isEmpty()) return;
        String recipient = selectedConversation.playerName;
        if (minecraft.getConnection() != null)
            minecraft.getConnection().sendCommand("msg " + recipient + " " + text);
        String selfName = minecraft.player != null ? minecraft.player.getGameProfile().name() : "You";
        ConversationStorage.INSTANCE.addOutgoingMessage(recipient, text, selfName);
        chatScroll = 0;
        messageInput.setValue("");
        rebuildConvButtons();
    }

    /**
     * Does nothing before init has created the input.
     */
    private void updateInputPlaceholder() {
        if (messageInput == null) return;
        messageInput.setHint(selectedConversation != null
                ? Component.translatable("blipm.gui.message_placeholder", selectedConversation.getDisplayName())
                : Component.literal("Select a conversation..."));
    }

    /**
     * Caps s at max characters: with max 16, for example, a 20-character name becomes its first 14
     * characters plus two dots. max must be at least 2.
     */
    private String truncate(String s, int max) {
        return s.length() > max ? s.substring(0, max - 2) + ".." : s;
    }

    /**
     * Keeps the game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        double mouseX = click.x(), mouseY = click.y();
        int button = click.button();
        // Right-click on a sidebar entry opens its context menu
        if (button == 1 && mouseX < SIDEBAR_W && !ctxVisible) {
            var convs = getTabConversations();
            int listStartY = HEADER_H + TAB_H + PAD + SEARCH_H + PAD;
            int listMaxY = height - NEW_BTN_H - PAD * 2 - (showingNewConvField ? SEARCH_H + PAD : 0);
            for (int i = 0; i < convs.size(); i++) {
                int ey = listStartY + i * ENTRY_H - sidebarScroll;
                if (ey + ENTRY_H <= listStartY || ey >= listMaxY) continue;
                if (mouseY >= ey && mouseY < ey + ENTRY_H) {
                    // The raw click point becomes the menu's anchor.
                    ctxConv = convs.get(i); ctxX = (int)mouseX; ctxY = (int)mouseY; ctxVisible = true;
                    return true;
                }
            }
        }
        if (emoticonPickerOpen) return handleEmoticonClick(mouseX, mouseY);
        if (ctxVisible) return handleContextMenuClick(mouseX, mouseY);
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        int keyCode = input.key();
        if (emoticonPickerOpen) {
            if (keyCode == 256) { emoticonPickerOpen = false; return true; }
        }
        if (ctxVisible) { ctxVisible = false; return true; }
        if (keyCode == 257 || keyCode == 335) {
            if (newConvField != null && newConvField.isFocused() && newConvField.isVisible()) {
                startNewConversation(); return true;
            }
            if (messageInput != null && messageInput.isFocused()) {
                sendMessage(); return true;
            }
        }
        return super.keyPressed(input);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double h, double v) {
        if (emoticonPickerOpen) {
            List<String> all = new ArrayList<>();
            for (String[] g : EMOTICONS) Collections.addAll(all, g);
            int totalRows = (int) Math.ceil(all.size() / (double) EMO_COLS);
            int pickerW = EMO_COLS * (EMO_W + EMO_PAD) + EMO_PAD;
            int pickerH = EMO_ROWS_V * (EMO_H + EMO_PAD) + 20;
            if (mouseX >= emoticonPickerX && mouseX < emoticonPickerX + pickerW &&
                mouseY >= emoticonPickerY && mouseY < emoticonPickerY + pickerH) {
                emoticonScroll -= (int) v;
                // Moves one row per notch, with upward scrolling heading toward the first row,
                // clamped to 0..totalRows - 6, which is 0..22 with the current table.
                emoticonScroll = Math.max(0, Math.min(emoticonScroll, Math.max(0, totalRows - EMO_ROWS_V)));
                return true;
            }
        }
        if (mouseX < SIDEBAR_W) {
            var convs = getTabConversations();
            int listStartY = HEADER_H + TAB_H + PAD + SEARCH_H + PAD;
            int listMaxY = height - NEW_BTN_H - PAD * 2 - (showingNewConvField ? SEARCH_H + PAD : 0);
            int visibleH = listMaxY - listStartY;
            int totalH = convs.size() * ENTRY_H;
            int maxScroll = Math.max(0, totalH - visibleH);
            // Upward scrolling (positive v) lowers the offset, moving toward the top of the list.
            sidebarScroll -= (int)(v * ENTRY_H);
            sidebarScroll = Math.max(0, Math.min(sidebarScroll, maxScroll));
            rebuildConvButtons();
            return true;
        }
        if (mouseX > SIDEBAR_W) {
            int step = (LINE_H + 1) * 3;
            // Positive v raises chatScroll and shows older messages, up to the limit from
            // computeMaxScroll.
            chatScroll += (int)(v * step);
            chatScroll = Math.max(0, chatScroll);
            chatScroll = Math.min(chatScroll, computeMaxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, h, v);
    }

    /**
     * Returns the total block height minus the message-area height, floored at 0, recomputed from
     * every message on each call.
     */
    private int computeMaxScroll() {
        if (selectedConversation == null) return 0;
        int pw = width - SIDEBAR_W - 1;
        // Must mirror renderChatPanel's wrap width and block heights (MSG_HEAD avatar, 12 header)
        // for the limit to match what is drawn.
        int textMaxW = pw - MSG_HEAD - 24 - 12;
        int totalH = 0;
        var msgs = selectedConversation.getMessages();
        for (int i = 0; i < msgs.size(); i++) {
            var msg = msgs.get(i);
            var prev = (i > 0) ? msgs.get(i - 1) : null;
            boolean showHeader = prev == null || !prev.author.equals(msg.author);
            var lines = wrapText(msg.content, textMaxW);
            totalH += (showHeader ? 12 : 0) + lines.size() * (LINE_H + 1) + PAD;
        }
        int topY = HEADER_H;
        int botY = height - INPUT_H - PAD * 2 - PAD;
        // The area height runs from below the two 24 px headers plus PAD down to botY - PAD, which
        // comes to height - 100.
        int areaH = (botY - PAD) - (topY + HEADER_H + PAD);
        return Math.max(0, totalH - areaH);
    }

    /**
     * Toggles the 252 x 140 picker. Opening places it above the emoticon button with its right
     * edge at the button's right edge (btnX + 22), but never left of SIDEBAR_W + 6; opening also
     * resets the row scroll and closes the context menu.
     */
    private void toggleEmoticonPicker(int btnX, int btnY) {
        emoticonPickerOpen = !emoticonPickerOpen;
        if (emoticonPickerOpen) {
            int pickerH = EMO_ROWS_V * (EMO_H + EMO_PAD) + 20;
            int pickerW = EMO_COLS * (EMO_W + EMO_PAD) + EMO_PAD;
            emoticonPickerX = Math.max(SIDEBAR_W + 6, btnX - pickerW + 22);
            emoticonPickerY = btnY - pickerH - PAD;
            emoticonScroll  = 0;
            ctxVisible = false;
        }
    }

    /**
     * Draws a bordered 252 x 140 panel with a title, up to six rows of four cells starting at
     * emoticonScroll, and a scrollbar; it also clamps emoticonScroll to 0..totalRows - 6.
     */
    private void renderEmoticonPicker(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        List<String> all = new ArrayList<>();
        for (String[] group : EMOTICONS) Collections.addAll(all, group);
        int totalRows = (int) Math.ceil(all.size() / (double) EMO_COLS);
        int pickerW = EMO_COLS * (EMO_W + EMO_PAD) + EMO_PAD;
        int pickerH = EMO_ROWS_V * (EMO_H + EMO_PAD) + 20;
        int px = emoticonPickerX, py = emoticonPickerY;

        ctx.fill(px, py, px + pickerW, py + pickerH, 0xFF18191C);
        ctx.fill(px, py, px + pickerW, py + 1, C_SEP);
        ctx.fill(px, py + pickerH - 1, px + pickerW, py + pickerH, C_SEP);
        ctx.fill(px, py, px + 1, py + pickerH, C_SEP);
        ctx.fill(px + pickerW - 1, py, px + pickerW, py + pickerH, C_SEP);

        String emoHeader = "Emoticons";
        ctx.text(font, Component.literal(emoHeader), px + pickerW / 2 - font.width(emoHeader) / 2, py + 3, C_DIM, false);
        ctx.fill(px + 1, py + 12, px + pickerW - 1, py + 13, C_SEP);

        int maxScroll = Math.max(0, totalRows - EMO_ROWS_V);
        emoticonScroll = Math.max(0, Math.min(emoticonScroll, maxScroll));

        int contentY = py + 14;
        int startRow = emoticonScroll;
        // Draws rows emoticonScroll through emoticonScroll + 5, stopping at the last row; a short
        // last row stops after its final cell.
        for (int row = startRow; row < Math.min(startRow + EMO_ROWS_V, totalRows); row++) {
            for (int col = 0; col < EMO_COLS; col++) {
                int idx = row * EMO_COLS + col;
                if (idx >= all.size()) break;
                int ex = px + EMO_PAD + col * (EMO_W + EMO_PAD);
                int ey = contentY + (row - startRow) * (EMO_H + EMO_PAD);
                boolean hov = mouseX >= ex && mouseX < ex + EMO_W && mouseY >= ey && mouseY < ey + EMO_H;
                if (hov) ctx.fill(ex, ey, ex + EMO_W, ey + EMO_H, C_HOVER);
                String label = all.get(idx);
                // Labels too wide for a cell are cut one character at a time, with no dots added;
                // the full string is what gets inserted.
                while (label.length() > 1 && font.width(label) > EMO_W - 4)
                    label = label.substring(0, label.length() - 1);
                ctx.text(font, Component.literal(label), ex + 2, ey + 4, C_TEXT, false);
            }
        }

        if (totalRows > EMO_ROWS_V) {
            int visibleH = EMO_ROWS_V * (EMO_H + EMO_PAD);
            int totalH   = totalRows * (EMO_H + EMO_PAD);
            int trackX = px + pickerW - 4, trackY = contentY, trackH = visibleH;
            ctx.fill(trackX, trackY, trackX + 3, trackY + trackH, 0x33FFFFFF);
            // With 28 rows the visible height is 120 px and the total is 560 px, so the thumb is
            // max(12, 14400 / 560) = 25 px and moves across 120 - 25 px as the scroll goes from 0
            // to 22.
            int thumbH = Math.max(12, visibleH * visibleH / totalH);
            int thumbY = trackY + (int)((long) emoticonScroll * (visibleH - thumbH) / Math.max(1, totalRows - EMO_ROWS_V));
            ctx.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xAAFFFFFF);
        }
    }

    /**
     * Mirrors the cell layout of renderEmoticonPicker, and every click is consumed. A click
     * outside closes the picker. A click on a cell appends its text to the input, with a space
     * first unless the input is empty or already ends in one, moves the cursor to the end and
     * closes the picker. A click elsewhere inside leaves the picker open.
     */
    private boolean handleEmoticonClick(double mouseX, double mouseY) {
        if (!emoticonPickerOpen) return false;
        List<String> all = new ArrayList<>();
        for (String[] group : EMOTICONS) Collections.addAll(all, group);
        int totalRows = (int) Math.ceil(all.size() / (double) EMO_COLS);
        int pickerW = EMO_COLS * (EMO_W + EMO_PAD) + EMO_PAD;
        int pickerH = EMO_ROWS_V * (EMO_H + EMO_PAD) + 20;
        int px = emoticonPickerX, py = emoticonPickerY;
        if (mouseX < px || mouseX >= px + pickerW || mouseY < py || mouseY >= py + pickerH) {
            emoticonPickerOpen = false;
            return true;
        }
        int contentY = py + 14;
        int startRow = emoticonScroll;
        for (int row = startRow; row < Math.min(startRow + EMO_ROWS_V, totalRows); row++) {
            for (int col = 0; col < EMO_COLS; col++) {
                int idx = row * EMO_COLS + col;
                if (idx >= all.size()) break;
                int ex = px + EMO_PAD + col * (EMO_W + EMO_PAD);
                int ey = contentY + (row - startRow) * (EMO_H + EMO_PAD);
                if (mouseX >= ex && mouseX < ex + EMO_W && mouseY >= ey && mouseY < ey + EMO_H) {
                    if (messageInput != null) {
                        String current = messageInput.getValue();
                        String insert = all.get(idx);
                        if (!current.isEmpty() && !current.endsWith(" ")) insert = " " + insert;
                        messageInput.setValue(current + insert);
                        messageInput.moveCursorToEnd(false);
                        setFocused(messageInput);
                    }
                    emoticonPickerOpen = false;
                    return true;
                }
            }
        }
        return true;
    }
}
