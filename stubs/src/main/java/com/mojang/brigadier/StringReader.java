// Stand-in for Brigadier's StringReader, written from the mod's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over a command line. */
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

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    /** The next word: everything up to the next space or the end. */
    public String readWord() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        // Reads to the next space, so 12abc fails whole; Brigadier reads only the leading number
        // characters 12 and leaves abc.
        String word = readWord();
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid integer '" + word + "'");
        }
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String word = readWord();
        try {
            // Accepts a leading +, which Brigadier's number reading rejects.
            if (word.isEmpty() || !word.matches("[-+]?[0-9.]+")) throw new NumberFormatException();
            return Float.parseFloat(word);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid float '" + word + "'");
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String word = readWord();
        if (word.equals("true")) return true;
        if (word.equals("false")) return false;
        cursor = start;
        throw new CommandSyntaxException("Invalid boolean, expected true or false but found '" + word + "'");
    }
}
