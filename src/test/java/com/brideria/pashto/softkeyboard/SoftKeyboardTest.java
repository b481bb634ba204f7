/*
 * Tests run the keyboard service under Robolectric and drive it only as the framework and a finger
 * would. start builds the service and its input view, puts the view below an EditText in an
 * activity, and hands the service the editor's connection through doStartInput. Touches go to the
 * layout's dispatchTouchEvent, which passes them on to the keys, and idle advances the main looper
 * so delayed work runs, then draws the view into a bitmap that the colour checks read. Key and
 * cell lookups scan kv.kilyane, which a draw fills, so each lookup needs start to have run first.
 */
package com.brideria.pashto.softkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts SoftKeyboard as Android does and presses its keys by touch events on its view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SoftKeyboardTest.PickerShadow.class)
public class SoftKeyboardTest {
    /** Records the input method picker, which the host shows. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        /**
         * Static because Robolectric makes the shadow instance, so the tests read the flag through
         * the class; resetPicker clears it before each test so that one test's true cannot pass
         * another.
         */
        static boolean pickerShown;

        @Implementation
        protected void showInputMethodPicker() {
            pickerShown = true;
        }
    }

    private SoftKeyboard ime;
    private KeyboardLayout view;
    private MyKeybordView kv;
    private EditText editor;
    /**
     * The last picture of the input view: a full redraw replaces it, while the partial mode paints
     * changed children over it.
     */
    private Bitmap screen;
    /**
     * When true, idle draws only children that asked to draw again onto the kept bitmap, so a view
     * that changes without invalidating keeps its old pixels.
     */
    private boolean drawOnlyChanged;

    @Before
    public void resetPicker() {
        PickerShadow.pickerShown = false;
    }

    /**
     * A test may call this twice, with each call building a new service, view, editor and
     * activity; the restart test relies on what the first service stored in its files being read
     * by the second.
     */
    private void start(int inputType) {
        ime = Robolectric.setupService(SoftKeyboard.class);
        ime.onInitializeInterface();
        view = (KeyboardLayout) ime.onCreateInputView();
        kv = view.getKeyboardView();
        ActivityController<Activity> window = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = window.get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        editor = new EditText(activity);
        editor.setInputType(inputType);
        root.addView(editor);
        root.addView(view);
        activity.setContentView(root);
        editor.requestFocus();
        window.windowFocusChanged(true);
        EditorInfo info = new EditorInfo();
        InputConnection ic = editor.onCreateInputConnection(info);
        // doStartInput is not public, so reflection calls it; restarting false starts input as for
        // a newly focused field, after which getCurrentInputConnection returns ic.
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
                ClassParameter.from(InputConnection.class, ic),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        // This first draw fills kv.kilyane, which every key lookup depends on.
        idle(0);
    }

    private void start() {
        start(InputType.TYPE_CLASS_TEXT);
    }

    /** Runs what is due on the main looper, then draws the input view as the window would. */
    private void idle(int millis) {
        // Moves the paused looper's clock forward by millis and runs each message due in that
        // time; tests pass 1000 so long-press and key-repeat timers fire, and 300 after a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        if (drawOnlyChanged) {
            // as a hardware-drawn window does: only the views that asked for it draw again
            Canvas canvas = new Canvas(screen);
            for (int i = 0; i < view.getChildCount(); i++) {
                View child = view.getChildAt(i);
                if (child.isDirty()) {
                    // Each child draws in its own coordinates, so the canvas moves down to the
                    // child's top and back: the bar draws at 0, the keys below it.
                    canvas.translate(0, child.getTop());
                    child.draw(canvas);
                    canvas.translate(0, -child.getTop());
                }
            }
            return;
        }
        // A new bitmap for each full draw, sized to the layout, so no pixel survives from an
        // earlier draw.
        screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
    }

    /** The character key with this label. */
    private Kili key(String lbl) {
        for (Kili kili : kv.kilyane) {
            // Requiring code 0, layout 0 and not a word skips function keys, layout keys and bar
            // cells, any of which could carry the same label as a letter.
            if (kili.lbl.equals(lbl) && kili.kwd == 0 && kili.dwl == 0 && !kili.isWord) {
                return kili;
            }
        }
        throw new AssertionError("no key " + lbl);
    }

    /** The key that shows this layout, or the key with this code. */
    private Kili key(int dwl, int kwd) {
        // The label is ignored here: key(ENGLISH, 0) finds the key that shows the English layout,
        // key(0, KEYCODE_DELETE) finds backspace; the first match in kilyane order wins.
        for (Kili kili : kv.kilyane) {
            if (kili.dwl == dwl && kili.kwd == kwd) {
                return kili;
            }
        }
        throw new AssertionError("no key " + dwl + "/" + kwd);
    }

    private Kili shift() {
        for (Kili kili : kv.kilyane) {
            // The first key that both switches layout and has an icon is taken as shift.
            if (kili.dwl != 0 && kili.anzwr != null) {
                return kili;
            }
        }
        throw new AssertionError("no shift key");
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // x and y are in the keys' coordinates; adding kv.getTop gives layout coordinates, which
        // the layout's onTouchEvent subtracts again, so y 0 lands on the keys' top edge just below
        // the bar.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y + kv.getTop(), 0));
    }

    private void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Lets work posted after the release run before the next touch.
        idle(300);
    }

    private void tap(Kili kili) {
        tap(kili.centerx(), kili.centery());
    }

    private void type(String labels) {
        for (int i = 0; i < labels.length(); i++) {
            // Each character is looked up as one key label in the current layout, so a character
            // that layout lacks fails the test in key.
            tap(key(labels.substring(i, i + 1)));
        }
    }

    private String text() {
        return editor.getText().toString();
    }

    private int composingStart() {
        // -1 when the editor has no composing span, which the tests read as text already
        // committed.
        return BaseInputConnection.getComposingSpanStart(editor.getText());
    }

    private String[] bar() {
        return new String[]{cell(1).lbl, cell(2).lbl, cell(3).lbl};
    }

    /** The bar's cell for its first, second or third word. */
    private Kili cell(int n) {
        List<Kili> cells = new ArrayList<>();
        for (Kili kili : kv.kilyane) {
            if (kili.isWord) {
                cells.add(kili);
            }
        }
        // Exactly three word cells must exist, so a lost or doubled cell fails here instead of
        // giving a wrong word.
        assertEquals(3, cells.size());
        return cells.get(n - 1);
    }

    private PopupWindow popup() {
        Application app = RuntimeEnvironment.getApplication();
        // The most recent popup shown, whether a key preview, the long-press letters or the
        // settings panel.
        return shadowOf(app).getLatestPopupWindow();
    }

    /**
     * The manifest is checked before the service starts: one service, bound with the input method
     * permission and carrying input method meta-data.
     */
    @Test
    public void startsAsInputMethodWithPashtoKeysAndBar() {
        Intent bind = new Intent("android.view.InputMethod");
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals(SoftKeyboard.class.getName(), services.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_INPUT_METHOD", services.get(0).serviceInfo.permission);
        assertNotNull(services.get(0).serviceInfo.metaData.get("android.view.im"));

        start();

        File db = new File(ime.getFilesDir(), "lq.db");
        assertTrue(db.exists());
        // The bar is the layout's second child because it is added after the keys.
        assertEquals(2, view.getChildCount());
        assertTrue(view.getChildAt(1) instanceof NwmandView);
        // The keys get exactly four rows and gaps, and the layout is taller by the bar.
        assertEquals(view.likmn_awchtwaly(), kv.getHeight());
        assertTrue(view.getHeight() > kv.getHeight());
        assertEquals(MyKeybordView.PASHTO, kv.current_keyboard);
        assertEquals(kv.tny_y(0), key("ض").y);
        assertEquals("", cell(1).lbl);
    }

    @Test
    public void pashtoKeyTypesComposingTextOrCommitsInPasswordField() {
        start();
        type("کا");
        assertEquals("کا", text());
        // A composing span from 0 shows the letters are still being composed, not committed.
        assertEquals(0, composingStart());

        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        type("کا");
        assertEquals("کا", text());
        // In a password field each letter is committed at once, and no log line may contain a
        // typed letter.
        assertEquals(-1, composingStart());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("ک"));
        }
    }

    /**
     * One shift tap shifts for one letter only; two taps lock, show the locked icon and keep shift
     * for every letter until a third tap unlocks.
     */
    @Test
    public void pashtoShiftTypesOneLetterOrLocks() {
        start();
        tap(shift());
        assertEquals(MyKeybordView.PASHTO_SHIFT, kv.current_keyboard);
        type("ښ");
        assertEquals(MyKeybordView.PASHTO, kv.current_keyboard);

        tap(shift());
        tap(shift());
        assertTrue(kv.shift_locked);
        assertEquals(R.drawable.up_arrow_locked, shadowOf(shift().anzwr).getCreatedFromResId());
        type("ښښ");
        assertEquals("ښښښ", text());
        assertEquals(MyKeybordView.PASHTO_SHIFT, kv.current_keyboard);
        tap(shift());
        assertFalse(kv.shift_locked);
        assertEquals(MyKeybordView.PASHTO, kv.current_keyboard);
    }

    /**
     * English starts shifted at the field start and after ". ", but not mid-text: after "HiOK. A",
     * switching away and back gives unshifted ENGLISH.
     */
    @Test
    public void englishStartsShiftedAtFieldStartAndAfterFullStop() {
        start();
        tap(key(MyKeybordView.ENGLISH, 0));
        assertEquals(MyKeybordView.ENGLISH_SHIFT, kv.current_keyboard);
        type("Hi");
        assertEquals(MyKeybordView.ENGLISH, kv.current_keyboard);
        tap(shift());
        tap(shift());
        type("OK");
        assertEquals(MyKeybordView.ENGLISH_SHIFT, kv.current_keyboard);
        tap(shift());
        type(". ");
        assertEquals("HiOK. ", text());

        tap(key(MyKeybordView.PASHTO, 0));
        assertEquals(MyKeybordView.PASHTO, kv.current_keyboard);
        tap(key(MyKeybordView.ENGLISH, 0));
        assertEquals(MyKeybordView.ENGLISH_SHIFT, kv.current_keyboard);
        type("A");
        tap(key(MyKeybordView.PASHTO, 0));
        tap(key(MyKeybordView.ENGLISH, 0));
        assertEquals(MyKeybordView.ENGLISH, kv.current_keyboard);
    }

    /**
     * On number layouts shift flips to the second page and back; the text "۱1" holds one digit
     * from each language's first page.
     */
    @Test
    public void numbersLayoutsFlipPagesAndReturnToLetters() {
        start();
        tap(key(MyKeybordView.NUMBERS_VIEW, 0));
        tap(shift());
        assertEquals(MyKeybordView.NUMBERS_PS_2, kv.current_keyboard);
        tap(shift());
        type("۱");
        assertEquals("۱", text());
        tap(key(MyKeybordView.PASHTO, 0));
        assertEquals(MyKeybordView.PASHTO, kv.current_keyboard);

        tap(key(MyKeybordView.ENGLISH, 0));
        tap(key(MyKeybordView.NUMBERS_VIEWEN, 0));
        tap(shift());
        assertEquals(MyKeybordView.NUMBERS_VIEWEN_2, kv.current_keyboard);
        tap(shift());
        type("1");
        assertEquals("۱1", text());
        tap(key(MyKeybordView.ENGLISH, 0));
        assertEquals(MyKeybordView.ENGLISH, kv.current_keyboard);
    }

    /**
     * Holding backspace for 1000 ms repeats until "کا" is gone; a cancel after the press stops the
     * repeat, so the same wait deletes nothing.
     */
    @Test
    public void backspaceDeletesOneCharacterAndRepeatsWhenHeld() {
        start();
        type("کار");
        Kili backspace = key(0, Keyboard.KEYCODE_DELETE);
        tap(backspace);
        assertEquals("کا", text());

        touch(MotionEvent.ACTION_DOWN, backspace.centerx(), backspace.centery());
        idle(1000);
        touch(MotionEvent.ACTION_UP, backspace.centerx(), backspace.centery());
        idle(0);
        assertEquals("", text());

        type("کا");
        touch(MotionEvent.ACTION_DOWN, backspace.centerx(), backspace.centery());
        touch(MotionEvent.ACTION_CANCEL, backspace.centerx(), backspace.centery());
        idle(1000);
        assertEquals("کا", text());
    }

    @Test
    public void enterSendsEnterToTheEditor() {
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        type("ک");
        tap(key(0, KeyEvent.KEYCODE_ENTER));
        assertEquals("ک\n", text());
    }

    /**
     * A space or the Arabic comma ends the word: it is committed with the separator and composing
     * ends.
     */
    @Test
    public void spaceAndPunctuationCommitTheWordWithTheSeparator() {
        start();
        type("کا ");
        assertEquals("کا ", text());
        assertEquals(-1, composingStart());
        type("ک،");
        assertEquals("کا ک،", text());
        assertEquals(-1, composingStart());
    }

    /**
     * Up to three words from the current layout's table start with the prefix; with one match
     * after "کاغ" it fills only the middle cell, and English prefixes use English words.
     */
    @Test
    public void prefixShowsUpToThreeWordsFromTheLayoutsTable() {
        start();
        type("کا");
        assertArrayEquals(new String[]{"کابل", "کار", "کاغذ"}, bar());
        type("غ");
        assertArrayEquals(new String[]{"", "کاغذ", ""}, bar());
        type(" ما");
        assertArrayEquals(new String[]{"ماشوم", "ماښام", ""}, bar());

        type(" ");
        tap(key(MyKeybordView.ENGLISH, 0));
        type("th");
        assertArrayEquals(new String[]{"than", "thank", "thanks"}, bar());
    }

    @Test
    public void tappedSuggestionReplacesThePrefix() {
        start();
        type("کا");
        tap(cell(2));
        assertEquals("کار ", text());
    }

    /**
     * Calling onInitializeInterface again reloads the word lists, so "کاسه" showing after it
     * proves the word was stored; "کار" is in the table already, so ending it again leaves one
     * row.
     */
    @Test
    public void wordEndedBySeparatorIsLearnedOnce() {
        start();
        type("کاسه ");
        ime.onInitializeInterface();
        type("کاس");
        assertArrayEquals(new String[]{"", "کاسه", ""}, bar());

        type(" کار ");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                new File(ime.getFilesDir(), "lq.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "ps_kalima", "ps_kalima = ?",
                new String[]{"کار"}));
        db.close();
    }

    /**
     * Arguments are old selection 4..4, new 2..2, no candidates and no composing; the cursor
     * inside "کار" makes its first two characters, 0..2, the composing word and fills the bar for
     * "کا". Moving past the space, with composing 0..2 reported, ends composing, empties the bar
     * and leaves the text as it was.
     */
    @Test
    public void cursorIntoWordComposesItsFirstPartAndOffWordEmptiesTheBar() {
        start();
        type("کار ");
        editor.setSelection(2);
        ime.onUpdateSelection(4, 4, 2, 2, -1, -1);
        idle(300);
        assertEquals(0, composingStart());
        assertEquals(2, BaseInputConnection.getComposingSpanEnd(editor.getText()));
        assertArrayEquals(new String[]{"کابل", "کار", "کاغذ"}, bar());

        editor.setSelection(4);
        ime.onUpdateSelection(2, 2, 4, 4, 0, 2);
        idle(300);
        assertEquals(-1, composingStart());
        assertArrayEquals(new String[]{"", "", ""}, bar());
        assertEquals("کار ", text());
    }

    @Test
    public void pressingCharacterKeyShowsItsPreview() {
        start();
        Kili kili = key("ک");
        touch(MotionEvent.ACTION_DOWN, kili.centerx(), kili.centery());
        assertTrue(popup().isShowing());
        assertEquals("ک", ((TextView) popup().getContentView()).getText().toString());
    }

    /**
     * Holding the alef opens three choices; sliding onto the third and releasing types it, and the
     * next key appends after it.
     */
    @Test
    public void longPressShowsMoreLettersAndReleaseTypesThePickedOne() {
        start();
        Kili alef = key("ا");
        touch(MotionEvent.ACTION_DOWN, alef.centerx(), alef.centery());
        idle(1000);
        LinearLayout options = (LinearLayout) popup().getContentView();
        assertTrue(popup().isShowing());
        assertEquals(3, options.getChildCount());
        assertEquals("آ", ((TextView) options.getChildAt(0)).getText().toString());
        assertEquals("أ", ((TextView) options.getChildAt(1)).getText().toString());

        View third = options.getChildAt(2);
        int[] at = new int[2];
        third.getLocationOnScreen(at);
        touch(MotionEvent.ACTION_MOVE, at[0] + third.getWidth() / 2, alef.centery());
        touch(MotionEvent.ACTION_UP, at[0] + third.getWidth() / 2, alef.centery());
        idle(0);
        assertEquals("اٙ", text());
        tap(key("ک"));
        assertEquals("اٙک", text());
    }

    /**
     * Long-pressing the layout key asks the host for the input method picker.
     */
    @Test
    public void longPressOnLayoutKeyOpensInputMethodPicker() {
        start();
        Kili shift = shift();
        touch(MotionEvent.ACTION_DOWN, shift.centerx(), shift.centery());
        idle(1000);
        assertTrue(PickerShadow.pickerShown);
    }

    /**
     * A pixel one in from a key's corner shows the key colour: white in light theme, dark grey in
     * dark. Pixel (1, 1) lies under the bar, which shows the layout background through it.
     */
    @Test
    public void settingsSwitchTurnsDarkThemeOnAndOffAndButtonCloses() {
        start();
        Kili kili = key("ض");
        assertEquals(0xffffffff, screen.getPixel(kili.x + 1, kili.y + kv.getTop() + 1));
        tap(key(0, kv.SMBALWNE_TNY));
        PopupWindow settings = popup();
        assertTrue(settings.isShowing());
        Switch dark = settings.getContentView().findViewById(R.id.switch1);

        dark.performClick();
        idle(0);
        assertEquals(0xff333333, screen.getPixel(kili.x + 1, kili.y + kv.getTop() + 1));
        assertEquals(0xff000000, screen.getPixel(1, 1));
        dark.performClick();
        idle(0);
        assertEquals(0xffffffff, screen.getPixel(kili.x + 1, kili.y + kv.getTop() + 1));
        assertEquals(0xffcccccc, screen.getPixel(1, 1));

        settings.getContentView().findViewById(R.id.smbalwne_shata).performClick();
        assertFalse(settings.isShowing());
    }

    /**
     * With nothing typed the dictionary key opens the site with no word; with "کا" composing, the
     * word is sent as the mtn_ltwn query parameter.
     */
    @Test
    public void dictionaryKeyOpensSiteWithTypedWord() {
        start();
        Kili dictionary = key(0, kv.LQ_TNY);
        tap(dictionary);
        Intent site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://dictionary.example", site.getDataString());

        type("کا");
        tap(dictionary);
        site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("dictionary.example", site.getData().getHost());
        assertEquals("کا", site.getData().getQueryParameter("mtn_ltwn"));
    }

    /**
     * Night mode makes dark the default until the switch is used; the choice and the English
     * layout are both stored, so the second start is light and English despite night mode.
     */
    @Test
    @Config(qualifiers = "night")
    public void layoutAndThemeComeBackOnNextStartAndThemeFollowsNightModeUntilPicked() {
        start();
        assertTrue(kv.isDark);
        tap(key(0, kv.SMBALWNE_TNY));
        popup().getContentView().findViewById(R.id.switch1).performClick();
        tap(key(MyKeybordView.ENGLISH, 0));

        start();
        assertFalse(kv.isDark);
        assertEquals(MyKeybordView.ENGLISH, kv.current_keyboard);
    }

    /**
     * Partial drawing means stale cells keep stale pixels. A tap at y 0 is on the keys' top row,
     * not the cell above it, so one letter is added and the text grows from 2 to 3 characters.
     * After " ما" and a shift tap, cell 1 must hold its current word: the text becomes 4
     * characters, then "ماشوم ".
     */
    @Test
    public void barCellsTakeOnlyTheirOwnTouchesWithTheirCurrentWords() {
        start();
        drawOnlyChanged = true;
        type("کا");
        tap(cell(1).centerx(), 0);
        assertEquals(3, text().length());

        type(" ما");
        tap(shift());
        tap(cell(1));
        assertEquals("ماشوم ", text().substring(4));
    }

    /**
     * In "کار،کور  ab" the cursor at 6 reaches back to the comma after index 3 and forward to the
     * space at 7, giving 4..7. Selecting "b" at 10..11 extends back to "a", giving 9..11. A cursor
     * between the two spaces gives an empty word and null, and a selection over the comma gives
     * null.
     */
    @Test
    public void wordAtCursorOrSelectionEndsAtSeparators() {
        start();
        String separators = ime.getString(R.string.word_separators);
        InputConnection ic = ime.getCurrentInputConnection();
        editor.setText("کار،کور  ab");
        editor.setSelection(6);
        EditingUtil.SelectedWord word = EditingUtil.getWordAtCursorOrSelection(ic, 6, 6, separators);
        assertEquals("کور", word.word.toString());
        assertEquals(4, word.start);
        assertEquals(7, word.end);

        editor.setSelection(3);
        assertEquals("کار", EditingUtil.getWordAtCursorOrSelection(ic, 3, 3, separators).word.toString());
        editor.setSelection(10, 11);
        word = EditingUtil.getWordAtCursorOrSelection(ic, 10, 11, separators);
        assertEquals("ab", word.word.toString());
        assertEquals(9, word.start);
        assertEquals(11, word.end);

        editor.setSelection(8);
        assertNull(EditingUtil.getWordAtCursorOrSelection(ic, 8, 8, separators));
        editor.setSelection(2, 6);
        assertNull(EditingUtil.getWordAtCursorOrSelection(ic, 2, 6, separators));
    }

    /**
     * An 800 by 1280 dp screen is over seven inches across, which gives the keys 480 pixels for
     * four rows and gaps, and the bar one key row.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void screensOverSevenInchesGetTallerKeys() {
        start();
        assertEquals(480, kv.getHeight());
        assertEquals(kv.kili_awcht(), view.getHeight() - kv.getHeight());
    }
}
