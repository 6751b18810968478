/*
 * Checks WhisperPatterns without the host. parse maps three whisper formats to an exact sender and
 * content, returns null for public chat and strips § colour codes before matching. A sender over
 * 16 characters stops a pattern from matching, so a later pattern may match instead.
 * looksLikeWhisper is only a keyword scan on the raw text.
 */
package com.evveren.blipm.client.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WhisperPatternsTest {
    @Test
    void parseGivesSenderAndContentOrNull() {
        assertEquals(new WhisperPatterns.WhisperMatch("Alice", "hi there"), WhisperPatterns.parse("Alice whispers to you: hi there"));
        assertEquals(new WhisperPatterns.WhisperMatch("Bob", "hey"), WhisperPatterns.parse("[Bob -> me] hey"));
        assertEquals(new WhisperPatterns.WhisperMatch("Carol", "yo"), WhisperPatterns.parse("[Server] Carol -> you: yo"));
        assertNull(WhisperPatterns.parse("<Dave> hello everyone"));
    }

    @Test
    void colourCodesAreStrippedBeforeMatching() {
        assertEquals(new WhisperPatterns.WhisperMatch("Alice", "hi"), WhisperPatterns.parse("§dAli§rce §7whis§rpers to you: §fhi"));
    }

    @Test
    void aSenderOver16CharactersFallsThroughToTheNextPattern() {
        // The first pattern takes the 17-character word; "From Bob:" is the next one that fits.
        assertEquals(new WhisperPatterns.WhisperMatch("Bob", "hi"),
                WhisperPatterns.parse("[SeventeenLetters1 -> me] From Bob: hi"));
        // Once the long sender is rejected, no later pattern fits this line, so parse gives null.
        assertNull(WhisperPatterns.parse("SeventeenLetters1 whispers to you: hi"));
    }

    @Test
    void looksLikeWhisperIsALooseKeywordCheckThatColourCodesHide() {
        assertTrue(WhisperPatterns.looksLikeWhisper("a gift from santa"));
        assertFalse(WhisperPatterns.looksLikeWhisper("<Dave> hello everyone"));
        // "§r" splits the keyword, so this raw-text check misses the whisper that parse would find
        // after stripping codes.
        assertFalse(WhisperPatterns.looksLikeWhisper("Alice whis§rpers: hi"));
    }
}
