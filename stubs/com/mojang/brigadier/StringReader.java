// Stand-in for Brigadier's StringReader: a cursor over one command line that argument types read from.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Reads up to the next space or the end of the line. */
    public String readUntilSpace() {
        // Brigadier's StringReader has no such method. Its readStringUntil reads to a given
        // character, handles escapes and throws if that character never comes, while this one
        // stops quietly at the line end.
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    /** Reads a run of letters, digits and {@code _ - . +}. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isWordChar(peek())) {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        String text = readNumberText("an integer");
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + text + "'");
        }
    }

    public double readDouble() throws CommandSyntaxException {
        String text = readNumberText("a number");
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid number '" + text + "'");
        }
    }

    private String readNumberText(String expected) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isNumberChar(peek())) {
            cursor++;
        }
        if (cursor == start) {
            throw new CommandSyntaxException("Expected " + expected + ", found '" + readUntilSpaceFrom(start) + "'");
        }
        return string.substring(start, cursor);
    }

    private String readUntilSpaceFrom(int start) {
        int end = string.indexOf(' ', start);
        return string.substring(start, end < 0 ? string.length() : end);
    }

    private static boolean isNumberChar(char c) {
        return (c >= '0' && c <= '9') || c == '-' || c == '.';
    }

    private static boolean isWordChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
