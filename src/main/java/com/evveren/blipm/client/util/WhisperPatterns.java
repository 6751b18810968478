/*
 * Recognizes private-message chat lines and splits them into sender and text. parse strips
 * formatting codes, then tries a fixed, ordered list of case-insensitive regexes and returns the
 * first match whose sender is 1 to 16 characters, or null. looksLikeWhisper is a cheaper substring
 * test on the raw text and needs no earlier call.
 */
package com.evveren.blipm.client.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WhisperPatterns {
    private WhisperPatterns() {}

    public record WhisperMatch(String sender, String content) {}

    /**
     * A section sign plus one formatting character; removed first so codes inside a name cannot
     * split a \w+ capture.
     */
    private static final Pattern COLOR_CODE = Pattern.compile("§[0-9a-fk-orA-FK-OR]");

    /**
     * Order matters: parse returns the first acceptable match. Every entry must capture the sender
     * as group 1 and the content as group 2.
     */
    private static final List<Pattern> PATTERNS = new ArrayList<>();

    private static Pattern compile(String regex) {
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    static {
        PATTERNS.add(compile("(\\w+) whispers to you: (.+)"));
        PATTERNS.add(compile("(\\w+) whispers: (.+)"));
        PATTERNS.add(compile("\\[(\\w+)\\s*->\\s*(?:me|you)\\]\\s*(.+)"));
        PATTERNS.add(compile("(\\w+)\\s*->\\s*[Yy]ou:\\s*(.+)"));
        PATTERNS.add(compile("\\[PM from (\\w+)\\]:\\s*(.+)"));
        PATTERNS.add(compile("\\(From (\\w+)\\)\\s*(.+)"));
        PATTERNS.add(compile("\\[whisper\\]\\s*(\\w+)\\s*->\\s*[Yy]ou:\\s*(.+)"));
        PATTERNS.add(compile("\\[Msg\\]\\s*(\\w+)\\s*[→>]\\s*(?:you|me):\\s*(.+)"));
        PATTERNS.add(compile("\\[Private\\]\\s*(\\w+):\\s*(.+)"));
        PATTERNS.add(compile("\\[DM\\]\\s*(\\w+):\\s*(.+)"));
        PATTERNS.add(compile("MSG\\s*\\|\\s*(\\w+)\\s*->\\s*[Yy]ou:\\s*(.+)"));
        PATTERNS.add(compile("From (\\w+): (.+)"));
        PATTERNS.add(compile("\\[(\\w+)\\]\\s*\\(whisper\\)\\s*(.+)"));
        PATTERNS.add(compile("(\\w+)\\s*>>\\s*(?:me|you)\\s+(.+)"));
        PATTERNS.add(compile("\\[(\\w+)\\s*->\\s*(?:me|you)\\]\\s+(.+)"));
        PATTERNS.add(compile("\\[[^\\]]+\\]\\s*(\\w+)\\s*->\\s*(?:you|me):\\s*(.+)"));
        PATTERNS.add(compile("\\[[^\\]]+\\]\\s*(\\w+)\\s+whispers:\\s*(.+)"));
        PATTERNS.add(compile("(\\w+)\\s*[→➜⇒]\\s*(?:you|me):\\s*(.+)"));
        PATTERNS.add(compile("Message from (\\w+):\\s*(.+)"));
        PATTERNS.add(compile("Msg from (\\w+):\\s*(.+)"));
        PATTERNS.add(compile("PM from (\\w+):\\s*(.+)"));
        PATTERNS.add(compile("\\[(\\w+)\\s*[-=]+>\\s*(?:me|you)\\]\\s*(.+)"));
        PATTERNS.add(compile("\\[PM\\]\\s*(\\w+):\\s*(.+)"));
        PATTERNS.add(compile("DM from (\\w+):\\s*(.+)"));
        PATTERNS.add(compile("[✉📩]\\s*(\\w+):\\s*(.+)"));
    }

    public static WhisperMatch parse(String rawMessage) {
        String clean = COLOR_CODE.matcher(rawMessage).replaceAll("").trim();
        for (Pattern pattern : PATTERNS) {
            Matcher m = pattern.matcher(clean);
            // find searches anywhere in the line, so prefixes are tolerated: "[VIP] Steve
            // whispers: hi" hits the second pattern with sender "Steve" and content "hi".
            if (m.find()) {
                String sender = m.group(1).trim();
                String content = m.group(2).trim();
                // A sender longer than 16 characters does not end the search; the loop moves on to
                // later patterns.
                if (!sender.isEmpty() && sender.length() <= 16) {
                    return new WhisperMatch(sender, content);
                }
            }
        }
        // Reached when no pattern yields an acceptable sender, including for empty input.
        return null;
    }

    public static boolean looksLikeWhisper(String rawMessage) {
        // Works on the raw text with formatting codes intact. Because "from " alone qualifies,
        // true is only a hint, and parse may still return null.
        String lower = rawMessage.toLowerCase();
        return lower.contains("whisper")
                || lower.contains("-> you")
                || lower.contains("-> me")
                || lower.contains("[pm ")
                || lower.contains("(from ")
                || lower.contains("[private]")
                || lower.contains("[dm]")
                || lower.contains("[msg]")
                || lower.contains("from ");
    }
}
