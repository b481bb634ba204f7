package com.brideria.pashto.softkeyboard;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodSubtype;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
    static final boolean DEBUG = false;
    static final boolean PROCESS_HARD_KEYS = true;
    private KeyboardLayout mInputView;
    private int mLastDisplayWidth;
    private StringBuilder mComposing = new StringBuilder();
    private long mLastShiftTime;
    private boolean mCapsLock;
    private boolean mPredictionOn;
    private String mWordSeparators;
    private int currentPositionInWord = 0;
    private boolean atEndOfWord = false;
    private ArrayList<String> suggestions;

    private SQLiteDatabase db;


    @Override
    public void onCreate() {
        super.onCreate();
        mWordSeparators = getResources().getString(R.string.word_separators);
    }

    @Override
    public void onInitializeInterface() {
        // This must run before onCreateInputView, which calls setMshwre and reads this list.
        suggestions = new ArrayList<String>();
        try {
            // The copy runs first so the file exists when it is opened; if the copy throws, db
            // stays null.
            copyDataBase();
            if (db != null) db.close();
            db = openOrCreateDatabase(getFilesDir().toString() + "/lq.db", MODE_PRIVATE, null);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void setMshwre() {
        // The query caps results at three, so sizes here are 0 to 3; a single suggestion goes in
        // the middle slot.
        if (suggestions.size() == 3) {
            mInputView.setSuggestions(suggestions.get(0), suggestions.get(1), suggestions.get(2));
        } else if (suggestions.size() == 2) {
            mInputView.setSuggestions(suggestions.get(0), suggestions.get(1), "");
        } else if (suggestions.size() == 1) {
            mInputView.setSuggestions("", suggestions.get(0), "");
        } else {
            mInputView.setSuggestions("", "", "");
        }
    }

    /**
     * The asset is copied only when the file is missing, so words inserted since are kept.
     */
    void copyDataBase() throws IOException {
        Log.d("TAG", getFilesDir().toString());
        File f = new File(getFilesDir(), "lq.db");
        if (f.exists()) return;
        OutputStream myOutput = new FileOutputStream(f);
        byte[] buffer = new byte[1024];
        int length;

        InputStream mInput = this.getAssets().open("lq.db");
        while ((length = mInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        mInput.close();
        myOutput.flush();
        myOutput.close();
    }

    @Override
    public View onCreateInputView() {

        mInputView = new KeyboardLayout(getApplicationContext(), this);

        mInputView.getKeyboardView().ims = this;

        mInputView.getKeyboardView().setOnKeyboardActionListener(this);
        mInputView.getKeyboardView().setController(this);
        // mInputView must be assigned before these two calls, since both go through it.
        setMshwre();
        angreziShiftWgwrh();
        return mInputView;
    }


    public int actionID = 0;

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);

        mComposing.setLength(0);
        mPredictionOn = false;
        // Prediction is on only for plain text fields, not passwords, emails, URIs or filters, and
        // not fields that do their own completion.
        if ((attribute.inputType & InputType.TYPE_MASK_CLASS)
                == InputType.TYPE_CLASS_TEXT) {
            mPredictionOn = true;
            final int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                mPredictionOn = false;
            }
            if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    || variation == InputType.TYPE_TEXT_VARIATION_URI
                    || variation == InputType.TYPE_TEXT_VARIATION_FILTER) {
                mPredictionOn = false;
            }

            if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
                mPredictionOn = false;
            }

        }
        // Stored so that Enter can trigger the field's action while prediction is off: a custom
        // action id, else the action in the IME options, unless the field asks for a plain Enter.
        actionID = attribute.actionId != 0 ? attribute.actionId
                : attribute.imeOptions & EditorInfo.IME_MASK_ACTION;
        if ((attribute.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) actionID = 0;

    }


    @Override
    public void onFinishInput() {
        super.onFinishInput();
        mComposing.setLength(0);
        setCandidatesViewShown(false);
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
    }


    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        if (mPredictionOn) {
            // Any composing word is committed once the cursor leaves the end of the composing
            // region.
            if (mComposing.length() > 0 && (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
                if (mLastSelectionStart != newSelStart)
                    finishComposing();
            }
            mLastSelectionStart = newSelStart;
            // Debounce: a pending check is dropped and a new one is posted 100 ms later, so a
            // burst of selection changes triggers only one check.
            if (mHandler.hasMessages(MSG_CHECK_IF_ON_WORD))
                mHandler.removeMessages(MSG_CHECK_IF_ON_WORD);
            Message msg = mHandler.obtainMessage(MSG_CHECK_IF_ON_WORD);
            Bundle bundle = new Bundle();
            bundle.putInt("newSelStart", newSelStart);
            bundle.putInt("newSelEnd", newSelEnd);
            msg.setData(bundle);
            mHandler.sendMessageDelayed(msg, 100);

        }
    }

    public void finishComposing() {
        InputConnection ic = getCurrentInputConnection();

        ic.finishComposingText();
        mComposing.setLength(0);
    }


    public void onKlimh(String s) {
        // Clearing the composing region removes the typed prefix, so the whole suggestion plus a
        // space replaces it.
        getCurrentInputConnection().setComposingText("", 0);

        onText(s + " ");
    }

    private void commitTyped(InputConnection inputConnection) {
        if (mComposing.length() > 0) {
            inputConnection.commitText(mComposing, mComposing.length());
            mComposing.setLength(0);
        }
    }


    public void angreziShiftWgwrh() {
        if (mInputView.getKeyboardView().current_keyboard == MyKeybordView.ENGLISH ||
                mInputView.getKeyboardView().current_keyboard == MyKeybordView.ENGLISH_SHIFT) {
            InputConnection inputConn = getCurrentInputConnection();
            if (inputConn == null)
                return;

            // This walks back one character per step; charAt(0) is the t-th character before the
            // cursor. Fewer than t characters returned means the start of the text was passed. For
            // "Hi. |" steps go ' ' then '.', so shift is turned on. Leading spaces only, at the
            // start of the field, leave the state unchanged.
            for (int t = 1; ; t++) {

                CharSequence beforeCursor = inputConn.getTextBeforeCursor(t, 0);
                if (beforeCursor == null) {
                    return;
                }
                if (DEBUG) Log.d("EN_CAP", "t=" + t + " " + beforeCursor);
                boolean seenNotWhiteSpace;

                if (beforeCursor.length() == t) {
                    seenNotWhiteSpace = false;
                } else {
                    seenNotWhiteSpace = true;

                }
                if (
                        beforeCursor.length() == 0 ||
                                beforeCursor.charAt(0) == '.' ||
                                beforeCursor.charAt(0) == '\n'
                        ) {
                    mInputView.getKeyboardView().changekeyboard(MyKeybordView.ENGLISH_SHIFT);
                    break;
                } else {

                    if (beforeCursor.charAt(0) == ' ') {
                        if (seenNotWhiteSpace) {
                            break;
                        } else {
                            continue;
                        }
                    } else {
                        // A letter before the cursor turns shift off unless it is locked.
                        if (mInputView.getKeyboardView().current_keyboard ==
                                MyKeybordView.ENGLISH_SHIFT && !mInputView.getKeyboardView().shift_locked) {
                            mInputView.getKeyboardView().changekeyboard(MyKeybordView.ENGLISH);
                        }
                        return;
                    }
                }
            }
        }
    }


    public void onKili(String kili) {
        if (kili.length() == 0)
            return;
        if (DEBUG) Log.d("ONKEY:", kili.charAt(0) + "");
        if (
                isWordSeparator(kili.charAt(0))
                ) {
            if (DEBUG) Log.d("TAG", kili + " is SEPERATOR");
            if (mPredictionOn) {
                // The word is copied into the bundle now, so clearing mComposing below does not
                // change what gets stored.
                Message msg = mHandler.obtainMessage(MSG_ADD_WORD_TO_DICT);
                Bundle bundle = new Bundle();
                bundle.putString("klimh", mComposing.toString());
                msg.setData(bundle);
                if (mComposing.length() > 0) mHandler.sendMessage(msg);

                // With prediction on, Enter is always a key event and actionID is ignored.
                if (kili.charAt(0) == '\n') {
                    keyDownUp(KeyEvent.KEYCODE_ENTER);
                } else {
                    // The separator joins the composing word and both are committed together.
                    mComposing.append(kili);
                    getCurrentInputConnection().setComposingText(mComposing, 1);
                    finishComposing();

                }

            } else {
                if (kili.charAt(0) == '\n') {
                    if (actionID != 0) {
                        getCurrentInputConnection().performEditorAction(actionID);
                    } else {
                        keyDownUp(KeyEvent.KEYCODE_ENTER);
                    }

                } else {
                    onText(kili);
                }
            }
        } else {

            if (DEBUG) Log.d("TAG", kili);
            if (mPredictionOn) {
                mComposing.append(kili);

                getCurrentInputConnection().setComposingText(mComposing, 1);
                updateCandidates();
            } else {
                onText(kili);
            }
        }
    }

    private boolean isAlphabet(int code) {
        if (Character.isLetter(code)) {
            return true;
        } else {
            return false;
        }
    }

    private void keyDownUp(int keyEventCode) {
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

    // Implementation of KeyboardViewListener

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {

        // An open composing word is committed first so the key's output lands after it.
        if (mComposing.length() > 0) {
            finishComposing();
        }
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            keyDownUp(KeyEvent.KEYCODE_DEL);
        } else if (primaryCode == KeyEvent.KEYCODE_ENTER) {
            keyDownUp(KeyEvent.KEYCODE_ENTER);
        } else {
            // The code is cast to one char, so only values up to 0xFFFF map to themselves.
            getCurrentInputConnection().commitText(
                    String.valueOf((char) primaryCode),
                    1);
        }
    }

    public void qamws_wshyh() {
        if (!mComposing.toString().isEmpty()) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority("dictionary.example")
                    .appendQueryParameter("mtn_ltwn", mComposing.toString());
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString()));
            // The flag is required because this is started from a service, not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dictionary.example"));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    @Override
    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null)
            return;

        // Commits any composing word first so the text follows it.
        finishComposing();

        ic.commitText(text, 1);

    }

    private void updateCandidates() {
        // At most one search is pending; it reads mComposing when it runs, so keys typed within
        // the 100 ms are included.
        if (!mHandler.hasMessages(MSG_SEARCH_DICT)) {
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_DICT, 100);
        }
    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void swipeDown() {
        handleClose();
    }

    @Override
    public void swipeUp() {

    }


    private void handleClose() {
        commitTyped(getCurrentInputConnection());
        requestHideSelf(0);
    }

    private void checkToggleCapsLock() {
        long now = System.currentTimeMillis();
        // Two presses within 800 ms toggle caps lock; resetting to 0 stops a third quick press
        // from toggling it again.
        if (mLastShiftTime + 800 > now) {
            mCapsLock = !mCapsLock;
            mLastShiftTime = 0;
        } else {
            mLastShiftTime = now;
        }
    }

    private String getWordSeparators() {
        return mWordSeparators;
    }

    public boolean isWordSeparator(int code) {

        String separators = getWordSeparators();

        // The code is cast to char and looked up in the word_separators string.
        return separators.contains(String.valueOf((char) code));
    }

    @Override
    public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {

    }

    private int mLastSelectionStart;
    private static final int MSG_SEARCH_DICT = 1;
    private static final int MSG_ADD_WORD_TO_DICT = 2;
    private static final int MSG_CHECK_IF_ON_WORD = 3;
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The table is chosen when the message is handled; only ENGLISH uses en_kalima, and
            // ENGLISH_SHIFT uses ps_kalima. Both tables use the ps_kalima column.
            String TABLE_NAME = "ps_kalima";
            if (mInputView != null && mInputView.getKeyboardView() != null) {
                if (mInputView.getKeyboardView().current_keyboard == MyKeybordView.ENGLISH) {
                    TABLE_NAME = "en_kalima";
                }
            }
            Cursor cursor;
            switch (msg.what) {
                case MSG_SEARCH_DICT:
                    Log.d("PREDICTION", mPredictionOn + "");
                    if (mPredictionOn) {
                        // With empty composing text the previous suggestions are left unchanged.
                        if (mComposing.length() == 0) {
                        } else {
                            if (DEBUG) Log.d("PREDICTION", mComposing.toString());
                            // Spaces become ':' and '%' is added for a prefix match: "ab c"
                            // becomes "ab:c%". Up to three matches come back in ascending order.
                            String c = mComposing.toString().replace(' ', ':') + "%";

                            suggestions.clear();
                            String sql = "Select " + "ps_kalima" + " from " + TABLE_NAME +
                                    " WHERE " + "ps_kalima" + " LIKE ? ORDER BY " + "ps_kalima" + " ASC LIMIT 3";
                            String[] whereArgs = new String[]{c};
                            cursor = db.rawQuery(sql, whereArgs);

                            while (cursor.moveToNext()) {
                                suggestions.add(cursor.getString(0));
                            }
                            setMshwre();
                            cursor.close();
                        }
                    }
                    break;
                case MSG_ADD_WORD_TO_DICT:
                    String klima = msg.getData().getString("klimh");
                    String sql;
                    // With no wildcard, SQLite's LIKE does an exact match that ignores ASCII case,
                    // so "Word" counts as present when "word" is stored.
                    sql = "Select * from " + TABLE_NAME + " WHERE " + "ps_kalima" + " LIKE ? LIMIT 1";
                    String[] whereArgs = new String[]{klima};
                    cursor = db.rawQuery(sql, whereArgs);
                    boolean exists = false;
                    while (cursor.moveToNext()) {
                        exists = true;
                    }
                    cursor.close();
                    if (exists == false) {
                        sql = "INSERT INTO " + TABLE_NAME + " (`" + "ps_kalima" + "`) VALUES (?)";
                        db.execSQL(sql, whereArgs);
                    }
                    break;

                case MSG_CHECK_IF_ON_WORD:
                    InputConnection inputConnection = getCurrentInputConnection();
                    if (inputConnection == null) {
                        return;
                    }
                    int newSelStart = msg.getData().getInt("newSelStart");
                    int newSelEnd = msg.getData().getInt("newSelEnd");

                    EditingUtil.SelectedWord selectedWord = EditingUtil.getWordAtCursorOrSelection(getCurrentInputConnection(), newSelStart, newSelEnd, mWordSeparators);

                    if (selectedWord != null) {
                        if (DEBUG) Log.d("TAG", selectedWord.word.toString());
                        mComposing.setLength(0);
                        // The word is cut at the cursor: for a word spanning 10 to 15 with the
                        // cursor at 12, t = 5 - 3 = 2, keeping the first two characters.
                        int t = selectedWord.word.length() - (selectedWord.end - newSelStart);
                        CharSequence s = selectedWord.word.subSequence(0, t);
                        if (DEBUG) Log.d("TAG", "t=" + s);
                        mComposing.append(s);
                        // The composing region runs from the word start to the cursor, so typing
                        // continues that word.
                        inputConnection.setComposingRegion(selectedWord.start, newSelStart);
                        updateCandidates();
                        currentPositionInWord = newSelStart - selectedWord.start;
                    } else {
                        suggestions.clear();
                        setMshwre();
                    }
                    // Shift is re-evaluated after every selection check, with or without a word.
                    angreziShiftWgwrh();
                    break;
            }
        }
    };

}
