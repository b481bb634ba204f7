package com.brideria.pashto.softkeyboard;

import android.view.inputmethod.InputConnection;

public class EditingUtil {
    /**
     * How far the text around the cursor is read on each side.
     */
    private static final int LOOKAROUND = 1024;

    public static class SelectedWord {
        public CharSequence word;
        public int start;
        public int end;
    }

    /**
     * The word that holds the cursor or the selection, with its offsets in the editor's text, or
     * null when there is none; words are split at the given separators.
     */
    public static SelectedWord getWordAtCursorOrSelection(InputConnection ic, int selStart,
                                                          int selEnd, String wordSeparators) {
        CharSequence before = ic.getTextBeforeCursor(LOOKAROUND, 0);
        CharSequence after = ic.getTextAfterCursor(LOOKAROUND, 0);
        CharSequence selected = selStart == selEnd ? "" : ic.getSelectedText(0);
        if (before == null || after == null || selected == null) {
            return null;
        }
        int start = before.length();
        while (start > 0 && wordSeparators.indexOf(before.charAt(start - 1)) < 0) {
            start--;
        }
        int end = 0;
        while (end < after.length() && wordSeparators.indexOf(after.charAt(end)) < 0) {
            end++;
        }
        String word = before.subSequence(start, before.length()).toString() + selected
                + after.subSequence(0, end);
        for (int i = 0; i < selected.length(); i++) {
            if (wordSeparators.indexOf(selected.charAt(i)) >= 0) {
                return null;
            }
        }
        if (word.isEmpty()) {
            return null;
        }
        SelectedWord selectedWord = new SelectedWord();
        selectedWord.word = word;
        selectedWord.start = selStart - (before.length() - start);
        selectedWord.end = selEnd + end;
        return selectedWord;
    }
}
