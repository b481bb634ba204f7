/*
 * Draws a custom soft keyboard into an off-screen bitmap and turns touches on it into characters,
 * key codes and layout switches. onDraw calls newDraw when a flag asks for it. newDraw then picks
 * a layout from current_keyboard, parses one of the embedded JSON layouts into three rows of Kili
 * keys, adds the shared shift, backspace and bottom row through drawBase, and draws each key while
 * appending it to kilyane. Touch events go through onModifiedTouchEvent, which hit-tests against
 * kilyane; on release, detectAndSendKey switches layout, opens a popup, or hands text to the
 * SoftKeyboard controller or a key code to the action listener. A Handler drives key repeat, the
 * long-press options popup and the delayed hiding of the preview. The fields layout, ims, nv and
 * ctrl and the action listener are dereferenced while measuring, drawing and handling touches, so
 * they must be set before the view is laid out or touched.
 */
package com.brideria.pashto.softkeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A key's identity is its position in kilyane, so every index held by the touch and preview code
 * is only valid for the list built by the most recent newDraw.
 */
public class MyKeybordView extends View {
    /**
     * Name of the private SharedPreferences file, holding the boolean "twr_dh" that becomes isDark
     * and the int "osny_likmn" that restores current_keyboard.
     */
    public static final String smbalwne_nwm =
            "com.brideria.pashto.softkeyboard.smbalwne";
    /**
     * Layout ids, stored both in current_keyboard and in a key's dwl; a key with a nonzero dwl
     * switches to that layout, so 0 means "no switch" and can't serve as an id.
     */
    public static int PASHTO = 1;
    public static int PASHTO_SHIFT = 2;
    public static int ENGLISH = 3;
    public static int ENGLISH_SHIFT = 4;
    public static int NUMBERS_VIEW = 5;
    public static int NUMBERS_PS_2 = 6;
    public static int NUMBERS_VIEWEN = 7;
    public static int NUMBERS_VIEWEN_2 = 8;
    public static int EMOJI = 9;

    /**
     * Milliseconds between hidePreview and the REMOVE_PREVIEW message that hides the preview text
     * and the options row.
     */
    private static final int DELAY_AFTER_PREVIEW = 150;
    private static final int SHOW_PREVIEW = 1;
    private static final int REMOVE_PREVIEW = 2;
    /**
     * what codes for mHandler; SHOW_PREVIEW is only ever removed, and its case in handleMessage
     * does nothing.
     */
    private static final int MSG_REPEAT = 3;
    private static final int MSG_LONGPRESS = 4;
    private static final int[] KEY_DELETE = {
            Keyboard.KEYCODE_DELETE
    };
    private static final int[] LONG_PRESSABLE_STATE_SET = {};

    /**
     * Delay before MSG_LONGPRESS opens the options popup, taken from the system's long-press
     * timeout.
     */
    private static final int LONGPRESS_TIMEOUT =
            ViewConfiguration.getLongPressTimeout();
    private static final int MULTITAP_INTERVAL = 800; // milliseconds
    private static final int NOT_A_KEY = -1;
    /**
     * With a 400 ms start and 50 ms steps, holding backspace for 1 s fires the repeat at 400, 450
     * … 1000 ms, 13 sends, plus the one sent on release.
     */
    private static final int REPEAT_INTERVAL = 50; // ~20 keys per second
    private static final int REPEAT_START_DELAY = 400;

    private static int MAX_NEARBY_KEYS = 12;
    private Drawable mKeyBackground;

    /**
     * Set by showPreview on every DOWN and MOVE, including to NOT_A_KEY; nwr_twri_wshyh indexes
     * kilyane with it, so it must hold a valid index when the long press fires.
     */
    private int mCurrentKeyIndex = NOT_A_KEY;
    private KeyboardView.OnKeyboardActionListener mKeyboardActionListener;
    private Keyboard.Key mInvalidatedKey;
    /**
     * Last height and width passed to onSizeChanged.
     */
    public int t_h;
    private boolean mDrawPending;
    private boolean mUsedVelocity;

    private int mLastSentIndex;
    private int mTapCount;
    private long mLastTapTime;
    private boolean mInMultiTap;
    private StringBuilder mPreviewLabel = new StringBuilder(1);
    private int mCurrentKey = NOT_A_KEY;
    private long mCurrentKeyTime;
    private int mRepeatKeyIndex = NOT_A_KEY;


    /**
     * Starts true so the first onDraw builds the buffer; changekeyboard sets it again and newDraw
     * clears it.
     */
    private boolean mKeyboardChanged = true;
    private float mOldPointerX;
    private float mOldPointerY;

    /**
     * Set by ACTION_CANCEL; while true, onModifiedTouchEvent ignores everything except DOWN and
     * CANCEL.
     */
    private boolean mAbortKey;
    private boolean mPossiblePoly;
    private int[] mOffsetInWindow;

    private int[] mWindowOffset;
    private Rect mClipRegion = new Rect(0, 0, 0, 0);
    private int mOldPointerCount = 1;
    private int mWindowY;
    private long mOldEventTime;
    public Paint mPaint;
    private Rect mPadding;
    private long mDownTime;
    private long mLastMoveTime;
    private int[] mDistances = new int[MAX_NEARBY_KEYS];
    /**
     * Keys of the current layout in the order they were built; touch code uses the list index as
     * the key id. newDraw replaces the list, so entries added later (such as cells with isWord
     * set) come after the layout keys.
     */
    public ArrayList<Kili> kilyane;

    // For gesture detection
    private int mSwipeThreshold;
    private boolean mDisambiguateSwipe;
    private Rect mDirtyRect = new Rect();
    /**
     * Full-view ARGB bitmap that onDraw copies to screen; null forces newDraw, and it is dropped
     * on size change and in closing.
     */
    private Bitmap mBuffer;
    private Canvas mCanvas;
    private Canvas nwmandCanvas;
    public NwmandView nv;
    public KeyboardLayout layout;
    /**
     * True while the long-press options popup is active; MOVE then moves the highlight instead of
     * the preview, and the next character key sends the highlighted option's text.
     */
    private boolean bl_twry_wshyh = false;
    /**
     * Horizontal row of TextViews, one per option, shown inside mPopupNwrTwri; nwrTwkyIndex
     * indexes its children.
     */
    LinearLayout previewOptions;
    private int nwrTwkyIndex = 0;
    private View mPopupParent;
    private PopupWindow mPreviewPopup;
    private PopupWindow mPopupSmbalwne;
    private PopupWindow mPopupNwrTwri;
    private SharedPreferences sharedPreferences;
    private TextView mPreviewText;
    private int mPopupLayout;
    public Context mContext;
    public String TAG = "MyKeyboardView";
    /**
     * Height reported by layout.likmn_awchtwaly() in onMeasure and used as this view's measured
     * height.
     */
    public int likmn_awchtwaly = 0;
    float kili_awcht = 55, kili_watn = 5;
    /**
     * Pixel sizes for the secondary (bl_twry) label and the main label, chosen by screen size in
     * onMeasure; both stay 0 until the first measure.
     */
    private int bl_twry_size = 0;
    private int kili_twry_size = 0;
    private GradientDrawable previewDrawable;
    private GradientDrawable nwrTwryDrawable;
    public SoftKeyboard ctrl;
    /**
     * While true, typing a character in a shifted layout does not drop back to the base layout,
     * and drawBase shows the locked shift icon.
     */
    public boolean shift_locked = false;
    public String klimh1 = "";
    public String klimh2 = "";
    public String klimh3 = "";
    /**
     * Background and label colors, overwritten by newDraw from isDark before every build.
     */
    public String bg_color_hex = "#cccccc";
    public String twry_rng = "#000000";
    public String bl_twry_rng = "#cccccc";
    public boolean isDark = false;
    /**
     * Restored from "osny_likmn" in the constructor; detectAndSendKey only ever saves PASHTO or
     * ENGLISH there.
     */
    public int current_keyboard = PASHTO;
    /**
     * Marker values put into a key's kwd; detectAndSendKey intercepts both before anything reaches
     * the action listener.
     */
    public int SMBALWNE_TNY = 888;
    public int LQ_TNY = 999;
    public InputMethodService ims;
    private View smbalwne_view;
    /**
     * Starts true and is only ever set to true, so every onDraw pass ends up calling newDraw.
     */
    private boolean mDrawSuggestions = true;
    private int mKeyTextSize;
    /**
     * Background for keys with a nonzero kwd or dwl; other keys use mKeyBackground.
     */
    private Drawable mSplKeyBG;

    /**
     * Reads the styled attributes, builds the three popups, applies the stored or system theme,
     * and prepares the Paint; sizes that depend on the view's dimensions are computed later,
     * because the view has no size yet here.
     */
    public MyKeybordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs, R.styleable.MyKeyboardView, defStyle, 0);
        Log.d("sssssss",
                ""+ a.getDrawable(R.styleable.MyKeyboardView_keyBackground));
        // Replaced unconditionally by R.drawable.kili further down, and again by newDraw according
        // to the theme.
        mKeyBackground = a.getDrawable(R.styleable.MyKeyboardView_keyBackground);
        mSplKeyBG = getResources().getDrawable(R.drawable.kili_spl);

        LayoutInflater inflate =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int previewLayout = 0;
        int n = a.getIndexCount();


        // Only three attributes are read; a missing previewLayout leaves mPreviewText and
        // previewOptions unset.
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);

            switch (attr) {
                // key text size
                case R.styleable.MyKeyboardView_keyTextSize:
                    mKeyTextSize =
                            getPixels(
                                    TypedValue.COMPLEX_UNIT_SP,
                                    a.getDimensionPixelSize(
                                            attr, 18));
                    break;
                // preview layout
                case R.styleable.MyKeyboardView_keyPreviewLayout:
                    previewLayout = a.getResourceId(attr, 0);
                    break;
                // popup layout
                case R.styleable.MyKeyboardView_popupLayout:
                    mPopupLayout = a.getResourceId(attr, 0);
                    break;
            }
        }


        mContext = context;

        Log.d("NTAG", "text size" + mKeyTextSize);

        a.recycle();


        // Both popups are created even without a preview layout, but they only get content inside
        // the following block.
        mPreviewPopup = new PopupWindow(context);

        mPopupNwrTwri = new PopupWindow(context);
        if (previewLayout != 0) {
            mPreviewText = (TextView) inflate.inflate(previewLayout, null);

            // This background is later replaced by previewDrawable, which showKey recolors per
            // theme.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(10);
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(Color.WHITE);
            drawable.setStroke(1, Color.BLACK);

            previewOptions = new LinearLayout(context);
            previewOptions.setLayoutAnimation(null);
            previewOptions.setOrientation(LinearLayout.HORIZONTAL);

            mPopupNwrTwri.setContentView(previewOptions);
            // No window background and animation style 0, so the options popup appears and
            // disappears without a transition and shows only its cells.
            mPopupNwrTwri.setBackgroundDrawable(null);
            mPopupNwrTwri.setAnimationStyle(0);

            mPreviewText.setBackgroundDrawable(drawable);

            mPreviewPopup.setContentView(mPreviewText);
            mPreviewPopup.setBackgroundDrawable(null);
            mPreviewPopup.setAnimationStyle(0);

            Log.d(TAG, "preview layout made" + previewLayout);
        }
        // Panel with a close button and a theme switch, shown full-size by detectAndSendKey for
        // the SMBALWNE_TNY key.
        smbalwne_view = inflate.inflate(R.layout.smbalwne, null);

        sharedPreferences =
                context.getSharedPreferences(smbalwne_nwm,
                        Context.MODE_PRIVATE);
        // The editor e is also captured by the switch listener below, which commits through the
        // same editor on each toggle.
        SharedPreferences.Editor e = sharedPreferences.edit();

        // follow the system night mode until the user picks a theme
        if (!sharedPreferences.contains("twr_dh")
                && (getContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            // Once written, the key exists, so later launches skip this branch and keep the stored
            // value whatever the system mode becomes.
            e.putBoolean("twr_dh", true);
            e.commit();
        }

        isDark = sharedPreferences.getBoolean("twr_dh", false);

        // Restores the last base layout; since only PASHTO or ENGLISH are saved, the view never
        // reopens on a shifted or numbers page.
        current_keyboard =
                sharedPreferences.getInt("osny_likmn", PASHTO);

        Log.d("TAG", "isDark = " + isDark);

        mPopupSmbalwne = new PopupWindow(context);

        mPopupSmbalwne.setContentView(smbalwne_view);

        // getWidth and getHeight are still 0 inside the constructor, so this sets a zero size;
        // detectAndSendKey applies the real size with update when the popup opens.
        mPopupSmbalwne.setHeight(sh(100));
        mPopupSmbalwne.setWidth(sw(100));
        mPopupSmbalwne.setTouchable(true);

        Button btn_shata =
                smbalwne_view.findViewById(R.id.smbalwne_shata);

        btn_shata.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupSmbalwne.dismiss();
            }
        });

        Switch dark_light_switch =
                smbalwne_view.findViewById(R.id.switch1);
        dark_light_switch.setChecked(isDark);

        // A toggle persists the choice, updates isDark, asks layout to restyle itself, and calls
        // changekeyboard with the current layout purely to force a rebuild in the new colors.
        dark_light_switch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        e.putBoolean("twr_dh", isChecked);

                        isDark = isChecked;

                        e.commit();

                        layout.rngwnh_smbal_krh(isDark);

                        layout.bnh_bdl_krh();

                        changekeyboard(current_keyboard);
                    }
                });


        // Shared preview background; showKey switches its fill between black and white to follow
        // isDark.
        previewDrawable = new GradientDrawable();
        previewDrawable.setCornerRadius(10);
        previewDrawable.setShape(GradientDrawable.RECTANGLE);
        previewDrawable.setColor(Color.WHITE);
        previewDrawable.setStroke(3, Color.BLACK);

        // Template for option cells; addToNwrTwki gives each cell a new drawable from its constant
        // state, and selectSuggestion recolors those per cell.
        nwrTwryDrawable = new GradientDrawable();
        nwrTwryDrawable.setCornerRadius(10);
        nwrTwryDrawable.setShape(GradientDrawable.RECTANGLE);
        nwrTwryDrawable.setColor(Color.BLACK);
        nwrTwryDrawable.setStroke(3, Color.BLACK);

        mPreviewText.setBackgroundDrawable(previewDrawable);

        // Neither popup takes touches; option choice runs from this view's MOVE events through
        // selectSuggestion.
        mPreviewPopup.setTouchable(false);
        mPopupNwrTwri.setTouchable(false);
        // All popups are positioned with showAtLocation against this view's window.
        mPopupParent = this;

        // add kili background
        mKeyBackground =
                getResources().getDrawable(R.drawable.kili);


        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAlpha(255);
        mPadding = new Rect(0, 0, 0, 0);

        // Padding of the light key background is read once into mPadding.
        mKeyBackground.getPadding(mPadding);
        mSwipeThreshold = (int) (500 * getResources().getDisplayMetrics().density);

        mDisambiguateSwipe = false;

        resetMultiTap();
    }

    public MyKeybordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyKeybordView(Context context) {
        this(context, null, 0);
    }

    // Converts a size in the given unit to pixels
    int getPixels(int unit, float size) {
        // Uses the system display metrics, not this view's; for COMPLEX_UNIT_SP the result also
        // follows the user's font scale.
        return (int) TypedValue.applyDimension(unit, size,
                Resources.getSystem().getDisplayMetrics());
    }

    public void setOnKeyboardActionListener(
            KeyboardView.OnKeyboardActionListener listener) {
        mKeyboardActionListener = listener;
    }

    public void setController(SoftKeyboard controller) {
        this.ctrl = controller;
    }

    protected KeyboardView.OnKeyboardActionListener getOnKeyboardActionListener() {
        return mKeyboardActionListener;
    }

    /**
     * Takes the offered width as is, whatever the measure mode, and asks layout for the height.
     * Screens above 7 inches get larger labels: at density 2.0 a small screen gets 28 px secondary
     * and 60 px main labels, a large one 60 px and 90 px.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);


        // Needs ims to be set before the first measure.
        double size = MyUtil.getScreenSizeInches(ims);
        Log.d("NTAG", "screen: " + size);

        if (size > 7.0) {
            kili_awcht =100;
            kili_watn = 20;
            bl_twry_size =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            30,
                            Resources.getSystem().getDisplayMetrics());
            kili_twry_size =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            45,
                            Resources.getSystem().getDisplayMetrics());
        } else {
            bl_twry_size =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            14,
                            Resources.getSystem().getDisplayMetrics());
            kili_twry_size =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            30,
                            Resources.getSystem().getDisplayMetrics());
        }
        likmn_awchtwaly = layout.likmn_awchtwaly();
        setMeasuredDimension(measuredWidth, likmn_awchtwaly);
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Dropping the bitmap makes the next onDraw allocate one at the new size.
        mBuffer = null;
        t_h = h;
        t_w = w;
    }

    public int t_w;

    @Override
    public void onDraw(Canvas canvas) {
        // Any flag or a missing bitmap triggers a full rebuild of keys and pixels before the copy.
        if (mDrawPending
                || mBuffer == null
                || mKeyboardChanged
                || mDrawSuggestions) {
            newDraw();
        }

        canvas.drawBitmap(mBuffer, 0, 0, null);
    }

    /**
     * Percent of the view's width, rounded up: on a 1080 px wide view sw(7) = ceil(75.6) = 76 and
     * sw(0.5) = ceil(5.4) = 6.
     */
    public int sw(double percent) {
        return (int) Math.ceil((percent * getWidth()) / 100);
    }

    /**
     * Percent of the view's height, rounded up: with a 400 px height sh(23) = 92 and sh(1.6) =
     * ceil(6.4) = 7.
     */
    public int sh(double percent) {
        return (int) Math.ceil((percent * getHeight()) / 100);
    }


    public int getGap(int keyNo, int totalWidth, int percent) {
        int gap =
                (getWidth() - totalWidth * keyNo - percent * 2) /
                        keyNo - 1;
        return gap;
    }


    /**
     * Row height is 23% of the view height; four rows plus five 1.6% gaps add up to 100%.
     */
    public int kili_awcht() {
        return sh(23);
    }

    public int ktar_watn() {
        return sh(1.6);
    }

    public int kili_kchh() {
        return sw(7);
    }

    public int kili_watn() {
        return sw(0.5);
    }

    /**
     * Top of a row: its index times row height plus one gap above each row. With height 400 (92
     * and 7) rows start at 7, 106, 205 and 304, and row 3 ends at 396.
     */
    public int tny_y(int row) {
        return (row * kili_awcht()) + ((row * ktar_watn()) + ktar_watn());
    }

    /**
     * Lays keys out left to right from x = 0, each at the sum of the preceding keys' widths plus
     * one gap per key, then draws it. Any x the caller set beforehand is overwritten; with width
     * 1080 the bottom row lands at 0, 82, 164, 246 and then the 476 px space key at 328.
     */
    public void ktar_jwrkrh(ArrayList<Kili> kilyane, Canvas canvas) {
        for (int l = 0; l < kilyane.size(); l++) {
            Kili kili = kilyane.get(l);

            kili.x = 0;
            for (int ll = 0; ll < l; ll++) {
                Kili inner = kilyane.get(ll);

                kili.x += kili_watn() + inner.kchh;
            }

            kili_jwrkrh(kili,canvas);

        }
    }

    /**
     * Draws one key in its own coordinates: translate to the key, paint the background, a centered
     * icon and the labels, then translate back. The canvas is shared by all keys, so the final
     * translate must mirror the first.
     */
    public void kili_jwrkrh(Kili kili,Canvas canvas) {

        canvas.translate(kili.x, kili.y);
        // Keys that switch layout or send a code get the special background, plain character keys
        // the themed one; drawBG false leaves only icon and labels.
        if (kili.kwd != 0 || kili.dwl != 0) {
            if (kili.drawBG) {

                mSplKeyBG.setBounds(0, 0, kili.kchh, kili.awcht);
                mSplKeyBG.draw(canvas);
            }
        } else {
            if (kili.drawBG) {
                mKeyBackground.setBounds(0, 0, kili.kchh, kili.awcht);
                mKeyBackground.draw(canvas);
            }
        }

        if (kili.anzwr != null) {
            // The icon is half the key height and keeps its aspect ratio: a 92 px key gives 92 / 4
            // * 2 = 46 px, and a 24 by 48 icon becomes 23 by 46, centered in the key.
            int drawableHeight = kili.awcht / 4 * 2;
            int drawableWidth =
                    (drawableHeight * kili.anzwr.getIntrinsicWidth()) /
                            kili.anzwr.getIntrinsicHeight();
            int drawableX = (kili.kchh - drawableWidth) / 2;
            int drawableY = (kili.awcht - drawableHeight) / 2;
            canvas.translate(drawableX, drawableY);
            kili.anzwr.setBounds(0, 0, drawableWidth, drawableHeight);
            // Icons are tinted to contrast with the theme background.
            if (isDark) {
                kili.anzwr.setColorFilter(Color.WHITE,
                        PorterDuff.Mode.SRC_ATOP);
            } else {
                kili.anzwr.setColorFilter(Color.BLACK,
                        PorterDuff.Mode.SRC_ATOP);
            }

            // Keys whose label is the literal " " (space and the LQ_TNY key) draw their icon in
            // its own colors.
            if (kili.lbl == " ") {
                kili.anzwr.clearColorFilter();
            }

            kili.anzwr.draw(canvas);
            canvas.translate(-drawableX, -drawableY);
        }
        mPaint.setColor(Color.parseColor(twry_rng));

        if (kili.dwl == EMOJI) {
            mPaint.setAlpha(150);
        }

        // Shrinks the text in 2 px steps until the label fits 95% of the key width. The reduced
        // size stays in mPaint for the following keys of the row until the next setTextSize, so
        // one long label can shrink its right-hand neighbours; an empty label never enters the
        // loop.
        while (mPaint.measureText(kili.lbl) > kili.kchh * 0.95) {
            mPaint.setTextSize(mPaint.getTextSize() - 2.0f);
        }
        // Horizontally centered by the Paint's CENTER alignment; vertically the baseline sits half
        // of (size minus descent) below the key's middle, e.g. a 92 px key, 60 px text and 15 px
        // descent give 46 + 22.5 = 68.5.
        canvas.drawText(kili.lbl, kili.kchh / 2,
                (kili.awcht / 2)
                        + ((mPaint.getTextSize() - mPaint
                        .descent()) / 2.0f),
                mPaint);

        if (kili.dwl == EMOJI) {
            mPaint.setAlpha(255);
        }

        mPaint.setColor(Color.BLACK);

        // Secondary label in gray at a quarter of the key height, drawn at bl_twry_size, after
        // which the main size is restored for the next key.
        if (kili.bl_twry != null) {
            mPaint.setColor(Color.GRAY);
            mPaint.setTextSize(bl_twry_size);

            canvas.drawText(kili.bl_twry, (kili.kchh * 2) / 4,
                    (kili.awcht / 4)
                            + ((mPaint.getTextSize() - mPaint
                            .descent()) / 4.0f),
                    mPaint);


            mPaint.setTextSize(kili_twry_size);
            mPaint.setColor(Color.BLACK);
        }
        canvas.translate(-kili.x, -kili.y);
    }

    /**
     * Stores the three strings and requests a rebuild; the flag it sets is what makes onDraw call
     * newDraw.
     */
    public void setSuggestions(String suggestion1, String suggestion2,
                               String suggestion3) {
        this.klimh1 = suggestion1;
        this.klimh2 = suggestion2;
        this.klimh3 = suggestion3;
        Log.d("NWMAND", suggestion1 + suggestion2 + suggestion3);

        mDrawSuggestions = true;

        invalidate();
    }

    /**
     * Rebuilds everything: theme drawables and colors, a new bitmap, a new kilyane and every key's
     * pixels. The bitmap is sh(100) tall, so the view must already have a nonzero height; the
     * width is clamped to at least 1.
     */
    public void newDraw() {
        int width = Math.max(1, getWidth());
        int height = Math.max(1, getHeight());

        if (isDark) {
            mKeyBackground =
                    getResources().getDrawable(R.drawable.kili_twr);
            bg_color_hex = "#000000";
            twry_rng = "#ffffff";
        } else {
            mKeyBackground =
                    getResources().getDrawable(R.drawable.kili);
            bg_color_hex = "#cccccc";
            twry_rng = "#000000";
        }

        Log.d(TAG, "w = " + width + " h = " + sh(100));
        mBuffer =
                Bitmap.createBitmap(width, sh(100), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBuffer);
        mDirtyRect.set(0, 0, getWidth(), getHeight());

        Log.d(TAG, "Drawingggg");

        Canvas canvas = mCanvas;
        canvas.clipRect(mDirtyRect, Region.Op.INTERSECT);

        // Fills the fresh, transparent bitmap with the theme background before any key is drawn.
        canvas.drawColor(Color.parseColor(bg_color_hex),
                PorterDuff.Mode.OVERLAY);

        // At most one of these branches matches; for EMOJI, or any other value, nothing is drawn
        // and the old kilyane stays.
        if (current_keyboard == PASHTO) {
            drawPashto(canvas, false);
        }

        if (current_keyboard == PASHTO_SHIFT) {
            drawPashto(canvas, true);
        }

        if (current_keyboard == NUMBERS_VIEW) {
            Log.d(TAG, "Drawing numberss");
            drawNumbers(canvas, false);
        }

        if (current_keyboard == NUMBERS_PS_2) {
            Log.d(TAG, "Drawing numberss");
            drawNumbers(canvas, true);
        }

        if (current_keyboard == NUMBERS_VIEWEN) {
            Log.d(TAG, "Drawing numberss");
            drawNumbersEN(canvas, false);
        }

        if (current_keyboard == NUMBERS_VIEWEN_2) {
            Log.d(TAG, "Drawing numberss");
            drawNumbersEN(canvas, true);
        }

        if (current_keyboard == ENGLISH) {
            drawEnglish(canvas, false);
        }

        if (current_keyboard == ENGLISH_SHIFT) {
            drawEnglish(canvas, true);
        }

        // Clearing the flags here means changes made while drawing wait for the next invalidate.
        mKeyboardChanged = false;
        mDirtyRect.setEmpty();
        mDrawPending = false;
        // The bar adds its cells again to the new kilyane when it draws.
        nv.invalidate();
    }

    /**
     * Starts a new kilyane, adds the three letter rows, then the shared keys for the matching
     * layout id; that order fixes each key's index.
     */
    private void drawEnglish(Canvas canvas, boolean shift) {
        kilyane = new ArrayList<>();

        if (shift) {
            drawKeyboard(
                    "{\"nwm\":\"English shift\",\"rows\":[{\"nwm\":\"English shift top\",\"keys\":[{\"nwm\":\"Q\"},{\"nwm\":\"W\"},{\"nwm\":\"E\"},{\"nwm\":\"R\"},{\"nwm\":\"T\"},{\"nwm\":\"Y\"},{\"nwm\":\"U\"},{\"nwm\":\"I\"},{\"nwm\":\"O\"},{\"nwm\":\"P\"}]},{\"nwm\":\"Englsih shift middle\",\"keys\":[{\"nwm\":\"A\"},{\"nwm\":\"S\"},{\"nwm\":\"D\"},{\"nwm\":\"F\"},{\"nwm\":\"G\"},{\"nwm\":\"H\"},{\"nwm\":\"J\"},{\"nwm\":\"K\"},{\"nwm\":\"L\"}]},{\"nwm\":\"English shift bottom\",\"keys\":[{\"nwm\":\"Z\"},{\"nwm\":\"X\"},{\"nwm\":\"C\"},{\"nwm\":\"V\"},{\"nwm\":\"B\"},{\"nwm\":\"N\"},{\"nwm\":\"M\"}]}]}",
                    canvas);
            drawBase(canvas, ENGLISH_SHIFT);
        } else {
            drawKeyboard(
                    "{\"nwm\":\"English\",\"rows\":[{\"nwm\":\"English top\",\"keys\":[{\"nwm\":\"q\"},{\"nwm\":\"w\"},{\"nwm\":\"e\"},{\"nwm\":\"r\"},{\"nwm\":\"t\"},{\"nwm\":\"y\"},{\"nwm\":\"u\"},{\"nwm\":\"i\"},{\"nwm\":\"o\"},{\"nwm\":\"p\"}]},{\"nwm\":\"English middle\",\"keys\":[{\"nwm\":\"a\"},{\"nwm\":\"s\"},{\"nwm\":\"d\"},{\"nwm\":\"f\"},{\"nwm\":\"g\"},{\"nwm\":\"h\"},{\"nwm\":\"j\"},{\"nwm\":\"k\"},{\"nwm\":\"l\"}]},{\"nwm\":\"English bottom\",\"keys\":[{\"nwm\":\"z\"},{\"nwm\":\"x\"},{\"nwm\":\"c\"},{\"nwm\":\"v\"},{\"nwm\":\"b\"},{\"nwm\":\"n\"},{\"nwm\":\"m\"}]}]}",
                    canvas);
            drawBase(canvas, ENGLISH);
        }
    }

    /**
     * Width of the shift and backspace keys, 8% of the view width, which row 2 leaves free at both
     * ends.
     */
    private int shift_key_kchh() {
        return sw(8);
    }

    /**
     * Expects a "rows" array with at least three entries; a missing field throws JSONException,
     * which is only printed, leaving whatever keys were already added. The third row starts right
     * after the shift key and one gap.
     */
    private void drawKeyboard(String jsonString, Canvas canvas) {
        try {
            JSONObject obj = new JSONObject(jsonString);


            JSONArray rows = obj.getJSONArray("rows");


            JSONObject topRow = rows.getJSONObject(0);
            JSONObject middleRow = rows.getJSONObject(1);
            JSONObject bottomRow = rows.getJSONObject(2);

            ktar_jwrkrh_j(topRow, canvas, 0, 0);
            ktar_jwrkrh_j(middleRow, canvas, 1, 0);
            ktar_jwrkrh_j(bottomRow, canvas, 2, shift_key_kchh() +
                    kili_watn());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The unshifted layout also gives each key a secondary label and a possibly empty nwr_twki
     * array, which a long press turns into the options popup.
     */
    private void drawPashto(Canvas canvas, boolean shift) {
        kilyane = new ArrayList<>();

        if (shift) {
            drawKeyboard(
                    "{\"nwm\":\"Pashto shift\",\"rows\":[{\"nwm\":\"Pashto shift top\",\"keys\":[{\"nwm\":\"\u0650\"},{\"nwm\":\"\u064e\"},{\"nwm\":\"\u064d\"},{\"nwm\":\"\u064b\"},{\"nwm\":\"\u064f\"},{\"nwm\":\"\u0652\"},{\"nwm\":\"\u0629\"},{\"nwm\":\"\u06be\"},{\"nwm\":\"\u0685\"},{\"nwm\":\"\u0681\"},{\"nwm\":\"]\"},{\"nwm\":\"[\"}]},{\"nwm\":\"pashto shift middle\",\"keys\":[{\"nwm\":\"\u069a\"},{\"nwm\":\"\u0640\"},{\"nwm\":\"\u0626\"},{\"nwm\":\"\u0628\"},{\"nwm\":\"\u06b7\"},{\"nwm\":\"\u0622\"},{\"nwm\":\"\u067c\"},{\"nwm\":\"\u06bc\"},{\"nwm\":\"\u0696\"},{\"nwm\":\"\u061b \"},{\"nwm\":\"\u06af\"}]},{\"nwm\":\"pashto shift bottom\",\"keys\":[{\"nwm\":\"\"},{\"nwm\":\"\u0621\"},{\"nwm\":\"\u06d2\"},{\"nwm\":\"\u0638\"},{\"nwm\":\"\u0637\"},{\"nwm\":\"\u0689\"},{\"nwm\":\"\u0624\"},{\"nwm\":\"\u060c\"},{\"nwm\":\".\"},{\"nwm\":\"\u061f\"}]}]}",
                    canvas);
            drawBase(canvas, PASHTO_SHIFT);

        } else {
            drawKeyboard(
                    "{\"nwm\":\"pashto\",\"rows\":[{\"nwm\":\"Pashto top\",\"keys\":[{\"nwm\":\"\u0636\",\"bl_twry\":\"\u0650\",\"nwr_twki\":[]},{\"nwm\":\"\u0635\",\"bl_twry\":\"\u064e\",\"nwr_twki\":[]},{\"nwm\":\"\u062b\",\"bl_twry\":\"\u064d\",\"nwr_twki\":[]},{\"nwm\":\"\u0642\",\"bl_twry\":\"\u064b\",\"nwr_twki\":[]},{\"nwm\":\"\u0641\",\"bl_twry\":\"\u064f\",\"nwr_twki\":[]},{\"nwm\":\"\u063a\",\"bl_twry\":\"\u0652\",\"nwr_twki\":[]},{\"nwm\":\"\u0639\",\"bl_twry\":\"\u0629\",\"nwr_twki\":[]},{\"nwm\":\"\u0647\",\"bl_twry\":\"\u06c0\",\"nwr_twki\":[\"\u06be\"]},{\"nwm\":\"\u062e\",\"bl_twry\":\"\u0685\",\"nwr_twki\":[]},{\"nwm\":\"\u062d\",\"bl_twry\":\"\u0681\",\"nwr_twki\":[]},{\"nwm\":\"\u062c\",\"bl_twry\":\"]\",\"nwr_twki\":[]},{\"nwm\":\"\u0686\",\"bl_twry\":\"[\",\"nwr_twki\":[]}]},{\"nwm\":\"Pashto middle\",\"keys\":[{\"nwm\":\"\u0634\",\"bl_twry\":\"\u069a\",\"nwr_twki\":[]},{\"nwm\":\"\u0633\",\"bl_twry\":\"\u0640\",\"nwr_twki\":[]},{\"nwm\":\"\u064a\",\"bl_twry\":\"\u0626\",\"nwr_twki\":[\"\u064a\u0659\"]},{\"nwm\":\"\u067e\",\"bl_twry\":\"\u0628\",\"nwr_twki\":[]},{\"nwm\":\"\u0644\",\"bl_twry\":\"\u06b5\",\"nwr_twki\":[]},{\"nwm\":\"\u0627\",\"bl_twry\":\"\u0622\",\"nwr_twki\":[\"\u0623\",\"\u0627\u0659\"]},{\"nwm\":\"\u062a\",\"bl_twry\":\"\u067c\",\"nwr_twki\":[]},{\"nwm\":\"\u0646\",\"bl_twry\":\"\u06bc\",\"nwr_twki\":[]},{\"nwm\":\"\u0645\",\"bl_twry\":\"\u0696\",\"nwr_twki\":[]},{\"nwm\":\"\u06a9\",\"bl_twry\":\"\u061b\",\"nwr_twki\":[]},{\"nwm\":\"\u06ab\",\"bl_twry\":\"\u06af\",\"nwr_twki\":[]}]},{\"nwm\":\"Pashto bottom\",\"keys\":[{\"nwm\":\"\u06cc\",\"bl_twry\":\"\u0649\u0651\",\"nwr_twki\":[]},{\"nwm\":\"\u06cd\",\"bl_twry\":\"\u0621\",\"nwr_twki\":[]},{\"nwm\":\"\u06d0\",\"bl_twry\":\"\u06d2\",\"nwr_twki\":[]},{\"nwm\":\"\u0631\",\"bl_twry\":\"\u0638\",\"nwr_twki\":[]},{\"nwm\":\"\u0630\",\"bl_twry\":\"\u0637\",\"nwr_twki\":[]},{\"nwm\":\"\u062f\",\"bl_twry\":\"\u0689\",\"nwr_twki\":[]},{\"nwm\":\"\u0693\",\"bl_twry\":\"\u0624\",\"nwr_twki\":[]},{\"nwm\":\"\u0648\",\"bl_twry\":\"\u06c9\",\"nwr_twki\":[\"\u0648\u0651\",\"\u0648\u0659\"]},{\"nwm\":\"\u0632\",\"bl_twry\":\".\",\"nwr_twki\":[]},{\"nwm\":\"\u0698\",\"bl_twry\":\"\u061f\",\"nwr_twki\":[]}]}]}",
                    canvas);
            drawBase(canvas, PASHTO);
        }
    }

    /**
     * Builds and draws one row of equal-width keys from its "keys" array and appends them to
     * kilyane. mPaint's size and typeface are reset here so shrinking from the previous row
     * doesn't carry over.
     */
    public void ktar_jwrkrh_j(JSONObject jsonObject, Canvas canvas, int row, int startkich) {


        mPaint.setTextSize(kili_twry_size);
        mPaint.setTypeface(Typeface.DEFAULT);

        Drawable keyBackground = mKeyBackground;

        try {
            JSONArray keys = jsonObject.getJSONArray("keys");

            // Equal share of the width after one gap per key: 10 keys on 1080 px with 6 px gaps
            // give (1080 - 60) / 10 = 102 px; 12 keys give 84 px.
            int kiliKchh =
                    (getWidth() - (kili_watn() * keys.length())) / keys.length();

            // Row 2 also leaves room for shift and backspace: 7 keys give (1080 - 87 - 87 - 6 -
            // 42) / 7 = 122 px, starting at 87 + 6 = 93, so the last key ends at 983, before
            // backspace at 993.
            if (row == 2) {
                kiliKchh =
                        (getWidth() -
                                shift_key_kchh() -
                                shift_key_kchh() -
                                kili_watn() -
                                (kili_watn() * keys.length())) /
                                keys.length();
            }

            int startx = startkich;

            // center the row when no start offset is given
            if (startkich == 0) {
                // Centers the row by splitting the leftover width: 10 keys of 102 px with 9 gaps
                // leave (1080 - 1020 - 54) / 2 = 3 px on each side.
                startx =
                        (getWidth() - (keys.length() * kiliKchh) -
                                ((keys.length() - 1) * kili_watn())) /
                                2;
            }

            int awcht = kili_awcht();
            int watn = kili_watn();
            int length = keys.length();

            int tny_y = tny_y(row);

            keyBackground.setBounds(0, 0, kiliKchh, awcht);


            for (int i = 0; i < length; i++) {

                JSONObject obj = keys.getJSONObject(i);
                Kili kili = new Kili();

                kili.awcht = awcht;
                kili.kchh = kiliKchh;

                // Each key starts one key width plus one gap after the previous.
                kili.x = (kiliKchh * i) + startx + (i * watn);
                kili.y = tny_y;
                kili.lbl = obj.getString("nwm");


                // Both fields are optional; without bl_twry a long press opens no options.
                if (obj.has("bl_twry")) {
                    kili.bl_twry = obj.getString("bl_twry");
                }

                if (obj.has("nwr_twki")) {
                    kili.nwr_twri = obj.getJSONArray("nwr_twki");
                }

                kili_jwrkrh(kili,canvas);

                kilyane.add(kili);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one option cell: 1.5 key widths wide (76 + 38 = 114 px on a 1080 px view), one row
     * tall, with text at 1.5 times the main label size and its own copy of the option background.
     */
    public void addToNwrTwki(String text) {
        Context mCtx = getContext();
        TextView nwrTwor = new TextView(mCtx);
        nwrTwor.setBackgroundColor(Color.WHITE);
        nwrTwor.setBackgroundDrawable(nwrTwryDrawable.getConstantState()
                .newDrawable());
        nwrTwor.setLayoutParams(new ViewGroup.LayoutParams(kili_kchh() +
                (int) (0.5 * kili_kchh()), kili_awcht()));
        nwrTwor.setGravity(Gravity.CENTER_HORIZONTAL);
        nwrTwor.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                1.5F * kili_twry_size);

        nwrTwor.setTextColor(Color.WHITE);

        try {
            nwrTwor.setText(text);
        } catch (Exception e) {

        }

        previewOptions.addView(nwrTwor);
    }

    /**
     * Runs from MSG_LONGPRESS. A key that switches layout opens the system input method picker. A
     * key with a secondary label shows an options popup holding bl_twry first and then each
     * nwr_twki entry, e.g. three cells for a key with two entries.
     */
    public void nwr_twri_wshyh() {
        Kili key = kilyane.get(mCurrentKeyIndex);

        if (key.dwl != 0) {
            InputMethodManager imeManager =
                    (InputMethodManager) ims.getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            imeManager.showInputMethodPicker();
        }

        // The row is emptied first so options from an earlier long press don't remain.
        if (key.bl_twry != null) {
            previewOptions.removeAllViews();

            addToNwrTwki(key.bl_twry);

            if (key.nwr_twri != null) {
                for (int x = 0; x < key.nwr_twri.length(); x++) {
                    try {
                        addToNwrTwki(key.nwr_twri.getString(x));
                    } catch (Exception e) {

                    }

                }
            }

            // From here MOVE highlights options and the next character key sends the highlighted
            // text instead of its own label.
            bl_twry_wshyh = true;
            nwrTwriPopupWshyh(mCurrentKeyIndex);
        }
    }

    /**
     * Adds the keys every layout shares: shift and backspace at the ends of row 2, and the bottom
     * row 3. The layout id decides each key's target layout and label. Keys go into kilyane in
     * creation order, which fixes their indices for touch handling.
     */
    private void drawBase(Canvas canvas, int what_keyboard) {
        Kili kili;
        ArrayList<Kili> rowNone = new ArrayList<Kili>();

        // shift key
        kili = new Kili();
        kili.awcht = kili_awcht();
        kili.kchh = shift_key_kchh();
        kili.x = 0;
        kili.y = tny_y(2);
        kili.lbl = "";
        kili.anzwr = getResources().getDrawable(R.drawable.up_arrow);

        // Shift alternates between a layout and its shifted or second page; in a shifted layout
        // the key points back to the base layout, and detectAndSendKey uses that to detect a
        // second press for the lock.
        if (what_keyboard == PASHTO) {
            kili.dwl = PASHTO_SHIFT;
        }
        if (what_keyboard == ENGLISH) {
            kili.dwl = ENGLISH_SHIFT;
        }
        if (what_keyboard == ENGLISH_SHIFT ||
                what_keyboard == PASHTO_SHIFT) {

            if (shift_locked) {
                kili.anzwr =
                        getResources().getDrawable(R.drawable.up_arrow_locked);
            }

            if (what_keyboard == PASHTO_SHIFT) {
                kili.dwl = PASHTO;
            } else {
                kili.dwl = ENGLISH;
            }
        }

        if (what_keyboard == NUMBERS_VIEW) {
            kili.dwl = NUMBERS_PS_2;
        }
        if (what_keyboard == NUMBERS_PS_2) {
            kili.dwl = NUMBERS_VIEW;
        }

        if (what_keyboard == NUMBERS_VIEWEN) {
            kili.dwl = NUMBERS_VIEWEN_2;
        }
        if (what_keyboard == NUMBERS_VIEWEN_2) {
            kili.dwl = NUMBERS_VIEWEN;
        }

        // Shift and backspace are drawn directly at their own x; the bottom-row keys are only
        // collected in rowNone and drawn by ktar_jwrkrh at the end.
        kili_jwrkrh(kili,canvas);
        kilyane.add(kili);

        // backspace
        kili = new Kili();
        kili.awcht = kili_awcht();
        kili.kchh = shift_key_kchh();
        kili.x = sw(100) - kili.kchh;
        kili.y = tny_y(2);
        kili.lbl = "";
        kili.anzwr =
                getResources().getDrawable(R.drawable.backspace);
        // Marked repeatable so a DOWN on it schedules MSG_REPEAT.
        kili.kwd = Keyboard.KEYCODE_DELETE;
        kili.repeatable = true;
        kilyane.add(kili);

        kili_jwrkrh(kili,canvas);

        // #
        kili = new Kili();
        kili.awcht = kili_awcht();
        kili.kchh = sw(7);
        kili.x = 0;
        kili.y = tny_y(3);
        if (what_keyboard == PASHTO || what_keyboard == PASHTO_SHIFT) {
            kili.dwl = NUMBERS_VIEW;
            kili.lbl = "#";
        }
        if (what_keyboard == ENGLISH ||
                what_keyboard == ENGLISH_SHIFT) {
            kili.dwl = NUMBERS_VIEWEN;
            kili.lbl = "#";
        }
        if (what_keyboard == NUMBERS_VIEW ||
                what_keyboard == NUMBERS_PS_2) {
            kili.dwl = PASHTO;
            kili.lbl = "\u067e";
        }
        if (what_keyboard == NUMBERS_VIEWEN ||
                what_keyboard == NUMBERS_VIEWEN_2) {
            kili.dwl = ENGLISH;
            kili.lbl = "E";
        }
        kilyane.add(kili);

        rowNone.add(kili);

        // E
        kili = new Kili();
        kili.awcht = kili_awcht();
        kili.kchh = sw(7);
        kili.y = tny_y(3);
        if (what_keyboard == PASHTO || what_keyboard == PASHTO_SHIFT ||
                what_keyboard == NUMBERS_VIEW ||
                what_keyboard == NUMBERS_PS_2) {
            kili.dwl = ENGLISH;
            kili.lbl = "e";
        }
        if (what_keyboard == ENGLISH ||
                what_keyboard == ENGLISH_SHIFT ||
                what_keyboard == NUMBERS_VIEWEN ||
                what_keyboard == NUMBERS_VIEWEN_2) {
            kili.dwl = PASHTO;
            kili.lbl = "\u067e";
        }
        kilyane.add(kili);
        rowNone.add(kili);

        // nshka

        kili = new Kili();
        kili.awcht = kili_awcht();
        kili.kchh = sw(7);

        kili.x =
                sw(0.6666) +
                        rowNone.get(0).kchh +
                        kili_watn() +
                        rowNone.get(1).kchh +
                        kili_watn();
        kili.y = tny_y(3);

        kili.anzwr = getResources().getDrawable(R.drawable.smbalwne_nsha);
        kili.kwd = SMBALWNE_TNY;
        kili.lbl = "";
        kilyane.add(kili);
        rowNone.add(kili);

        // qamws

        kili = new Kili();
        kili.awcht = kili_awcht();
        kili.kchh = sw(7);

        kili.x = sw(0.6666) +
                rowNone.get(0).kchh +
                kili_watn() +
                rowNone.get(1).kchh +
                kili_watn() +
                rowNone.get(2).kchh +
                kili_watn();
        kili.y = tny_y(3);
        kili.kwd = LQ_TNY;
        kili.lbl = " ";
        kili.anzwr = getResources().getDrawable(R.drawable.qamws_nshka);
        kilyane.add(kili);
        rowNone.add(kili);


        // space button

        kili = new Kili();
        kili.awcht = kili_awcht();
        kili.kchh = sw(44);

        kili.x =
                sw(0.6666) +
                        rowNone.get(0).kchh +
                        kili_watn() +
                        rowNone.get(1).kchh +
                        kili_watn();
        kili.y = tny_y(3);
        kili.lbl = " ";

        kili.anzwr = getResources().getDrawable(R.drawable.brideria_logo);
        kilyane.add(kili);
        rowNone.add(kili);


        // pashto mark
        kili = new Kili();
        kili.awcht = kili_awcht();
        kili.kchh = sw(7);

        kili.x =
                sw(0.6666) +
                        rowNone.get(0).kchh +
                        kili_watn() +
                        rowNone.get(1).kchh +
                        kili_watn() +
                        rowNone.get(4).kchh +
                        kili_watn();
        kili.y = tny_y(3);
        kilyane.add(kili);
        rowNone.add(kili);

        if (what_keyboard == ENGLISH || what_keyboard == ENGLISH_SHIFT) {
            kili.bl_twry = ",";
            kili.lbl = ".";
        } else {
            kili.bl_twry = ".";
            kili.lbl = "\u060c";
        }

        // The English numbers page swaps the two marks of the English letters.
        if (what_keyboard == NUMBERS_VIEWEN) {
            kili.bl_twry = ".";
            kili.lbl = ",";
        }

        // question mark
        kili = new Kili();
        kili.awcht = kili_awcht();
        kili.kchh = sw(7);

        kili.x =
                sw(0.6666) +
                        rowNone.get(0).kchh +
                        kili_watn() +
                        rowNone.get(1).kchh +
                        kili_watn() +
                        rowNone.get(4).kchh +
                        kili_watn() +
                        rowNone.get(5).kchh +
                        kili_watn();
        kili.y = tny_y(3);

        if (what_keyboard == ENGLISH || what_keyboard == ENGLISH_SHIFT) {
            kili.bl_twry = "!";
        } else {
            kili.bl_twry = "!";
        }
        // English letter pages and the first English numbers page show "?"; every other layout
        // gets the other mark.
        if (what_keyboard == ENGLISH ||
                what_keyboard == ENGLISH_SHIFT ||
                what_keyboard == NUMBERS_VIEWEN) {
            kili.lbl = "?";
        } else {
            kili.lbl = "\u061f";
        }
        kilyane.add(kili);
        rowNone.add(kili);

        // Enter
        kili = new Kili();
        kili.awcht = kili_awcht();
        kili.kchh = sw(10);
        kili.x =
                sw(100) - kili.kchh -
                        sw(0.6666);
        kili.y = tny_y(3);
        kili.lbl = "";
        kili.anzwr = getResources().getDrawable(R.drawable.enter_arrow);
        kili.kwd = KeyEvent.KEYCODE_ENTER;
        kilyane.add(kili);
        rowNone.add(kili);

        // draw the bottom row
        ktar_jwrkrh(rowNone, canvas);
    }

    /**
     * The second page uses the same symbol layout as drawNumbersEN; the first page has one key
     * with a secondary label, which a long press can offer.
     */
    private void drawNumbers(Canvas canvas, boolean shift) {
        kilyane = new ArrayList<Kili>();
        if (shift) {
            drawKeyboard(
                    "{\"nwm\":\"Pashto numbers 2\",\"rows\":[{\"nwm\":\"English special characters 2 top\",\"keys\":[{\"nwm\":\"~\"},{\"nwm\":\"`\"},{\"nwm\":\"|\"},{\"nwm\":\"\u22c5\"},{\"nwm\":\"\u221a\"},{\"nwm\":\"\u03c0\"},{\"nwm\":\"\u00f7\"},{\"nwm\":\"\u00d7\"},{\"nwm\":\"\u00b6\"},{\"nwm\":\"\u25b3\"}]},{\"nwm\":\"English special characters 2 middle\",\"keys\":[{\"nwm\":\"\u00a3\"},{\"nwm\":\"\u00a2\"},{\"nwm\":\"\u20ac\"},{\"nwm\":\"\u00a5\"},{\"nwm\":\"^\"},{\"nwm\":\"\u00b0\"},{\"nwm\":\"=\"},{\"nwm\":\"{\"},{\"nwm\":\"}\"},{\"nwm\":\"\\\\\"}]},{\"nwm\":\"English special characters 2 bottom\",\"keys\":[{\"nwm\":\"%\"},{\"nwm\":\"\u00a9\"},{\"nwm\":\"\u00ae\"},{\"nwm\":\"\u2122\"},{\"nwm\":\"\u2713\"},{\"nwm\":\"[\"},{\"nwm\":\"]\"},{\"nwm\":\"<\"},{\"nwm\":\">\"}]}]}",
                    canvas);
            drawBase(canvas, NUMBERS_PS_2);
        } else {
            drawKeyboard(
                    "{\"nwm\":\"Pashto numbers 1\",\"rows\":[{\"nwm\":\"pashto numbers top\",\"keys\":[{\"nwm\":\"\u06f1\"},{\"nwm\":\"\u06f2\"},{\"nwm\":\"\u06f3\"},{\"nwm\":\"\u06f4\"},{\"nwm\":\"\u06f5\"},{\"nwm\":\"\u0666\"},{\"nwm\":\"\u06f7\"},{\"nwm\":\"\u06f8\"},{\"nwm\":\"\u06f9\"},{\"nwm\":\"\u06f0\"}]},{\"nwm\":\"pashto numbers middle\",\"keys\":[{\"nwm\":\"@\"},{\"nwm\":\"#\"},{\"nwm\":\"\u060b\",\"bl_twry\":\"$\"},{\"nwm\":\"_\"},{\"nwm\":\"&\"},{\"nwm\":\"-\"},{\"nwm\":\"+\"},{\"nwm\":\"(\"},{\"nwm\":\")\"},{\"nwm\":\"/\"}]},{\"nwm\":\"Pashto numbers bottom\",\"keys\":[{\"nwm\":\"*\"},{\"nwm\":\"\\\"\"},{\"nwm\":\"'\"},{\"nwm\":\":\"},{\"nwm\":\"\u061b\"},{\"nwm\":\"!\"},{\"nwm\":\"\u061f\"},{\"nwm\":\".\"}]}]}",
                    canvas);
            drawBase(canvas, NUMBERS_VIEW);
        }
    }


    private void drawNumbersEN(Canvas canvas, boolean shift) {
        kilyane = new ArrayList<Kili>();
        if (shift) {
            drawKeyboard(
                    "{\"nwm\":\"Pashto numbers 2\",\"rows\":[{\"nwm\":\"English special characters 2 top\",\"keys\":[{\"nwm\":\"~\"},{\"nwm\":\"`\"},{\"nwm\":\"|\"},{\"nwm\":\"\u22c5\"},{\"nwm\":\"\u221a\"},{\"nwm\":\"\u03c0\"},{\"nwm\":\"\u00f7\"},{\"nwm\":\"\u00d7\"},{\"nwm\":\"\u00b6\"},{\"nwm\":\"\u25b3\"}]},{\"nwm\":\"English special characters 2 middle\",\"keys\":[{\"nwm\":\"\u00a3\"},{\"nwm\":\"\u00a2\"},{\"nwm\":\"\u20ac\"},{\"nwm\":\"\u00a5\"},{\"nwm\":\"^\"},{\"nwm\":\"\u00b0\"},{\"nwm\":\"=\"},{\"nwm\":\"{\"},{\"nwm\":\"}\"},{\"nwm\":\"\\\\\"}]},{\"nwm\":\"English special characters 2 bottom\",\"keys\":[{\"nwm\":\"%\"},{\"nwm\":\"\u00a9\"},{\"nwm\":\"\u00ae\"},{\"nwm\":\"\u2122\"},{\"nwm\":\"\u2713\"},{\"nwm\":\"[\"},{\"nwm\":\"]\"},{\"nwm\":\"<\"},{\"nwm\":\">\"}]}]}",
                    canvas);
            drawBase(canvas, NUMBERS_VIEWEN_2);
        } else {
            drawKeyboard(
                    "{\"nwm\":\"English Special characters 1\",\"rows\":[{\"nwm\":\"English numbers\",\"keys\":[{\"nwm\":\"1\"},{\"nwm\":\"2\"},{\"nwm\":\"3\"},{\"nwm\":\"4\"},{\"nwm\":\"5\"},{\"nwm\":\"6\"},{\"nwm\":\"7\"},{\"nwm\":\"8\"},{\"nwm\":\"9\"},{\"nwm\":\"0\"}]},{\"nwm\":\"English special characters middle\",\"keys\":[{\"nwm\":\"@\"},{\"nwm\":\"#\"},{\"nwm\":\"$\"},{\"nwm\":\"_\"},{\"nwm\":\"&\"},{\"nwm\":\"-\"},{\"nwm\":\"+\"},{\"nwm\":\"(\"},{\"nwm\":\")\"},{\"nwm\":\"/\"}]},{\"nwm\":\"English special characters bottom\",\"keys\":[{\"nwm\":\"*\"},{\"nwm\":\"\\\"\"},{\"nwm\":\"'\"},{\"nwm\":\":\"},{\"nwm\":\";\"},{\"nwm\":\"!\"},{\"nwm\":\"?\"}]}]}",
                    canvas);
            drawBase(canvas, NUMBERS_VIEWEN);
        }
    }

    /**
     * Returns the index of the key under the given point, or of the key
     * whose center is nearest to it.
     */
    private int getKeyIndices(int x, int y, int[] allKeys) {
        int closestKey = NOT_A_KEY;
        double closestKeyDist = Integer.MAX_VALUE;
        if (kilyane != null) {

            for (int i = 0; i < kilyane.size(); i++) {
                Kili key = kilyane.get(i);
                if (key == null) {
                    continue;
                }

                Rect hitbox =
                        new Rect(key.x, key.y, key.x + key.kchh, key.y +
                                key.awcht);

                if (hitbox.contains(x, y)) {
                    return i;
                }

                // Check if this key is closer than the previous closest key; a word in the bar
                // only takes a touch that lands on it
                if (key.isWord) {
                    continue;
                }
                int ecx = (key.x + (key.x + key.kchh)) / 2;
                int ecy = (key.y + (key.y + key.awcht)) / 2;
                int dx = x - ecx;
                int dy = y - ecy;
                // A touch at x = 105 in the gap between keys spanning 3–105 and 111–213 is 51 px
                // from the first center (54) and 57 px from the second (162), so the first key is
                // chosen.
                double dist = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

                if (dist < closestKeyDist) {
                    closestKey = i;
                    closestKeyDist = dist;
                }
            }
        }

        return closestKey;
    }

    /**
     * Checks run in a fixed order: settings popup, LQ_TNY, word cell, layout switch, key code,
     * then plain character. The first three return early, so they don't update mLastSentIndex or
     * mLastTapTime.
     */
    private void detectAndSendKey(int index, int x, int y, long eventTime) {
        if (index != NOT_A_KEY) {
            Kili key = kilyane.get(index);

            if (key.kwd == SMBALWNE_TNY) {
                if (mPopupSmbalwne.isShowing()) {
                    mPopupSmbalwne.update(0, 0, sw(100),
                            sh(100));
                } else {

                    mPopupSmbalwne.showAtLocation(mPopupParent, Gravity.NO_GRAVITY, 0, 0);

                    mPopupSmbalwne.update(0, 0, sw(100),
                            sh(100));
                }
                smbalwne_view.setVisibility(VISIBLE);

                return;
            }

            if (key.kwd == LQ_TNY) {
                ctrl.qamws_wshyh();

                return;
            }

            int[] unwanted = {};
            if (key.isWord) {
                ctrl.onKlimh(key.lbl);
                return;
            } else {
                if (key.dwl != 0) {
                    // Second press of shift while already shifted: the key's target is rewritten
                    // to stay shifted and the lock is set; a third press clears the lock and
                    // returns to the base layout. The rewrite lives only on this Kili, which the
                    // next rebuild discards.
                    if (current_keyboard == ENGLISH_SHIFT &&
                            key.dwl == ENGLISH) {
                        if (!shift_locked) {
                            key.dwl = ENGLISH_SHIFT;
                            shift_locked = true;
                        } else {
                            shift_locked = false;
                        }
                    }

                    if (current_keyboard == PASHTO_SHIFT &&
                            key.dwl == PASHTO) {
                        if (!shift_locked) {
                            key.dwl = PASHTO_SHIFT;
                            shift_locked = true;
                        } else {
                            shift_locked = false;
                        }
                    }

                    // Leaving the shifted layout by another key drops the lock.
                    if (key.dwl != current_keyboard) {
                        shift_locked = false;
                    }

                    // Saved before the switch so the call below can tell arriving at ENGLISH from
                    // un-shifting out of ENGLISH_SHIFT.
                    int past_kno = current_keyboard;

                    changekeyboard(key.dwl);

                    if (key.dwl == ENGLISH &&
                            past_kno != ENGLISH_SHIFT) {
                        ctrl.angreziShiftWgwrh();
                    }

                    // Only base letter layouts persist, so reopening the keyboard never lands on a
                    // shifted or numbers page.
                    if (key.dwl == PASHTO || key.dwl == ENGLISH) {
                        SharedPreferences.Editor ed =
                                sharedPreferences.edit();
                        ed.putInt("osny_likmn", key.dwl);
                        ed.commit();
                    }
                } else if (key.kwd != 0) {
                    // Code keys such as Enter, backspace or the marker-free special codes go to
                    // the listener as onKey followed by onRelease, with an empty array for the key
                    // codes.
                    mKeyboardActionListener.onKey(key.kwd, unwanted);
                    mKeyboardActionListener.onRelease(key.kwd);
                } else {
                    // An unlocked shift drops back to the base layout after one character; for
                    // Pashto this happens for any character key, for English every key except
                    // space.
                    if (current_keyboard == PASHTO_SHIFT) {
                        if (!shift_locked) {
                            changekeyboard(PASHTO);
                        }
                    }

                    if (key.lbl != " ") {
                        if (current_keyboard == ENGLISH_SHIFT) {
                            if (!shift_locked) {
                                changekeyboard(ENGLISH);
                            }
                        }
                    }

                    // While the options popup is active the highlighted option replaces this key's
                    // label; nwrTwkyIndex must still be within the option row's children.
                    if (bl_twry_wshyh) {
                        TextView con =
                                (TextView) previewOptions.getChildAt(nwrTwkyIndex);
                        ctrl.onKili(con.getText().toString());
                        bl_twry_wshyh = false;
                    } else {
                        ctrl.onKili(key.lbl);
                    }

                    mKeyboardActionListener.onRelease(-1);
                }
            }

            mLastSentIndex = index;
            mLastTapTime = eventTime;
        }
    }

    /**
     * EMOJI is ignored, leaving the layout unchanged; any other id only marks the buffer stale,
     * and newDraw rebuilds kilyane on the next onDraw.
     */
    public void changekeyboard(int key) {
        if (key != EMOJI) {
            invalidate();
            mKeyboardChanged = true;
            current_keyboard = key;
        }
    }

    /**
     * The preview popup stays open; after DELAY_AFTER_PREVIEW the REMOVE_PREVIEW message only
     * hides its text and the options row.
     */
    private void hidePreview() {
        mHandler.removeMessages(SHOW_PREVIEW);
        if (mPreviewPopup.isShowing()) {
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(REMOVE_PREVIEW),
                    DELAY_AFTER_PREVIEW);
        }
    }

    /**
     * Only plain character keys (no dwl, no kwd, no icon, not a word cell) get a preview bubble;
     * moving onto any other key schedules hiding the current one.
     */
    private void showPreview(int keyIndex) {
        mCurrentKeyIndex = keyIndex;
        if (keyIndex != NOT_A_KEY) {
            Kili kili = kilyane.get(keyIndex);

            if (kili.dwl == 0 &&
                    kili.kwd == 0 &&
                    kili.anzwr == null && !kili.isWord) {

                showKey(keyIndex);
            } else {
                hidePreview();
            }
        }
    }

    /**
     * Created while the view is constructed, so messages run on that thread's Looper, which also
     * runs touch and drawing.
     */
    Handler mHandler =
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case SHOW_PREVIEW:
                            break;
                        // Also clears bl_twry_wshyh, so option selection stays active until an
                        // option is sent or this delayed message runs.
                        case REMOVE_PREVIEW:
                            bl_twry_wshyh = false;
                            mPreviewText.setVisibility(INVISIBLE);
                            previewOptions.setVisibility(INVISIBLE);
                            break;
                        case MSG_REPEAT:

                            // Reschedules itself every REPEAT_INTERVAL until repeatKey returns
                            // false, which happens once mRepeatKeyIndex is NOT_A_KEY or the
                            // messages are removed.
                            if (repeatKey()) {
                                Message repeat =
                                        Message.obtain(this, MSG_REPEAT);
                                sendMessageDelayed(repeat,
                                        REPEAT_INTERVAL);
                            }
                            break;
                        case MSG_LONGPRESS:
                            // Touch coordinates come from the Bundle set at DOWN, so the first
                            // highlight goes to the option nearest the finger when it went down.
                            Bundle b = msg.getData();
                            nwr_twri_wshyh();
                            selectSuggestion(b.getInt("touchX"),
                                    b.getInt("touchY"));
                            break;
                    }
                }
            };

    /**
     * Centers the options row over the key, half a key height above its top, then clamps it inside
     * the view: three cells (342 px) over a key centered at 1040 start at 869, overflow 1080, and
     * are moved to 738.
     */
    private void nwrTwriPopupWshyh(int keyIndex) {

        int n_twry = previewOptions.getChildCount();
        int width = n_twry * popup_width();
        int height = popup_height();

        Kili kili = kilyane.get(keyIndex);

        previewOptions.setVisibility(VISIBLE);
        int popX = kili.centerx() - width / 2;
        int popY = kili.y - kili.awcht / 2;

        int screenWidth = getWidth();

        if (popX + width > screenWidth) {
            popX = screenWidth - width;
        }

        if (popX < 0) {
            popX = 0;
        }

        // A popup that is already showing is dismissed and shown again so it takes the new
        // position.
        if (mPopupNwrTwri.isShowing()) {
            mPopupNwrTwri.dismiss();
            mPopupNwrTwri.showAtLocation(mPopupParent, Gravity.NO_GRAVITY, popX, popY);
        } else {

            Log.d(TAG, "width" + width);

            Log.d(TAG, "height" + height);

            mPopupNwrTwri.showAtLocation(mPopupParent, Gravity.NO_GRAVITY, popX, popY);
        }
        // Hides the single-key preview so only the options row is visible.
        mPreviewText.setVisibility(INVISIBLE);
    }

    /**
     * Size of the preview bubble and of each option cell: 1.5 key widths by one row height.
     */
    private int popup_width() {
        return kili_kchh() + kili_kchh() / 2;
    }

    private int popup_height() {
        return kili_awcht();
    }

    /**
     * Shows the preview bubble above the pressed key with its label at 1.4 times the main text
     * size and theme colors. Removing pending REMOVE_PREVIEW keeps the bubble visible while the
     * finger slides from key to key.
     */
    private void showKey(int keyIndex) {
        Log.d(TAG, "show key");
        int width = popup_width();
        int height = popup_height();

        Kili kili = kilyane.get(keyIndex);

        String nwm = kili.lbl;

        mPreviewText.setText(nwm);
        mPreviewText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                1.4f * kili_twry_size);

        if (isDark) {
            previewDrawable.setColor(Color.BLACK);
            mPreviewText.setTextColor(Color.WHITE);
        } else {
            previewDrawable.setColor(Color.WHITE);
            mPreviewText.setTextColor(Color.BLACK);
        }

        mPreviewText.setGravity(Gravity.CENTER_HORIZONTAL);

        ViewGroup.LayoutParams lp = mPreviewText.getLayoutParams();

        if (lp != null) {
            lp.width = width;
            lp.height = height;
        }

        mHandler.removeMessages(REMOVE_PREVIEW);
        if (mOffsetInWindow == null) {
            mOffsetInWindow = new int[2];

            getLocationInWindow(mOffsetInWindow);
        }

        int popX = kili.centerx() - width / 2;
        int popY = kili.y - kili.awcht / 2;

        int screenWidth = getWidth();

        // Clamped like the options row, so edge keys keep the bubble inside the view.
        if (popX + width > screenWidth) {
            popX = getWidth() - width;
        }

        if (popX < 0) {
            popX = 0;
        }

        // update moves an open bubble in place; only the first show sets its size.
        if (mPreviewPopup.isShowing()) {
            mPreviewPopup.update(popX, popY, width, height);
        } else {

            Log.d(TAG, "width" + width);

            Log.d(TAG, "height" + height);

            mPreviewPopup.setWidth(width);
            mPreviewPopup.setHeight(height);
            mPreviewPopup.showAtLocation(mPopupParent, Gravity.NO_GRAVITY, popX, popY);
        }
        mPreviewText.setVisibility(VISIBLE);
    }

    /**
     * Resets every option to gray with black text, then highlights the one whose center is nearest
     * the touch and records its index in nwrTwkyIndex. Option centers come from the popup's
     * on-screen location plus each cell's offset; with no options nothing changes.
     */
    private void selectSuggestion(int mx, int my) {
        if (previewOptions.getChildCount() > 0) {
            double lastDist = Integer.MAX_VALUE;
            int wanted = 0;

            for (int i = 0; i < previewOptions.getChildCount(); i++) {
                TextView btn = (TextView) previewOptions.getChildAt(i);

                GradientDrawable d =
                        (GradientDrawable) btn.getBackground();

                d.setColor(Color.GRAY);

                btn.setTextColor(Color.BLACK);

                // popup_x , popup_y
                int p[] = new int[2];

                mPopupNwrTwri.getContentView()
                        .getLocationOnScreen(p);

                DisplayMetrics metrics = new DisplayMetrics();

                ims.getWindow()
                        .getWindow()
                        .getWindowManager()
                        .getDefaultDisplay()
                        .getMetrics(metrics);

                int pxheight = metrics.heightPixels;

                int cx = (int) btn.getX() + p[0];
                int cy = (int) btn.getY() + p[1];

                // The option's vertical position is turned into its distance from the bottom of
                // the display before the comparison.
                cy = Math.abs(cy - pxheight);

                Log.d("CLICK_MOVE", "px= " + p[0] + " py=" + p[1]);
                Log.d("CLICK_MOVE", "cx= " + cx + " cy=" + cy);
                Log.d("CLICK_MOVE", "mx= " + mx + " my=" + my);

                int ecx = (cx + (cx + btn.getWidth())) / 2;
                int ecy = (cy + (cy + btn.getHeight())) / 2;
                int dx = mx - ecx;
                int dy = my - ecy;
                double dist = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

                Log.d("CLICK_MOVE", i + ": last=" + lastDist + "dist=" +
                        dist);

                if (dist < lastDist) {
                    wanted = i;
                    lastDist = dist;
                }
            }
            nwrTwkyIndex = wanted;
            TextView btn = (TextView) previewOptions.getChildAt(wanted);

            GradientDrawable d =
                    (GradientDrawable) btn.getBackground();

            d.setColor(Color.BLACK);
            btn.setTextColor(Color.WHITE);
        }
    }

    /**
     * Single-pointer DOWN and MOVE pass straight through. UP and CANCEL are always handled. A
     * second finger is turned into a synthetic DOWN or UP at that pointer's own position, so its
     * press starts a new tap and its release sends a key. POINTER_DOWN/UP carry index bits in
     * getAction(), so they only match through getActionMasked().
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        int pointerCount = me.getPointerCount();
        long now = me.getEventTime();

        boolean result = true;
        if (pointerCount == 1) {
            // Use original event
            if (me.getAction() == MotionEvent.ACTION_DOWN ||
                    me.getAction() == MotionEvent.ACTION_MOVE) {
                result = onModifiedTouchEvent(me, false);
                Log.d("TOUCH", "Action down pointer: " + 0);
            }

            // Stored only for single-pointer events.
            mOldPointerX = me.getX();
            mOldPointerY = me.getY();
        }

        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d("TOUCH", "Action down pointer: " + 0);
        }

        if (me.getAction() == MotionEvent.ACTION_UP ||
                me.getAction() == MotionEvent.ACTION_CANCEL) {
            result = onModifiedTouchEvent(me, false);
            Log.d("TOUCH", "Action up pointer: " + 0);
        }

        // The synthetic event's position comes from the pointer that changed, via getActionIndex,
        // rather than from pointer 0.
        if (me.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            int index = me.getActionIndex();
            MotionEvent captured =
                    MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                            me.getX(index),
                            me.getY(index), me.getMetaState());

            result = onModifiedTouchEvent(captured, false);

            Log.d("TOUCH", "Action pointer up pointer: " +
                    me.getActionIndex());
        }

        if (me.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            int index = me.getActionIndex();
            MotionEvent captured =
                    MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                            me.getX(index),
                            me.getY(index), me.getMetaState());

            result = onModifiedTouchEvent(captured, false);
            Log.d("TOUCH", "Action pointer down pointer: " +
                    me.getActionIndex());
        }

        Log.d("TAG", pointerCount + "");

        // Pointer count of this event, kept for the next one.
        mOldPointerCount = pointerCount;

        return result;
    }

    private int getRelativeLeft(View child) {
        if (child.getParent() == child.getRootView()) {
            return child.getLeft();
        } else {
            return child.getLeft() +
                    getRelativeLeft((View) child.getParent());
        }
    }

    private int getRelativeTop(View child) {
        if (child.getParent() == child.getRootView()) {
            return child.getTop();
        } else {
            return child.getTop() +
                    getRelativeTop((View) child.getParent());
        }
    }

    /**
     * DOWN starts tracking a key and schedules repeat and long press; MOVE follows the finger or
     * the options highlight; UP sends the key under the finger; CANCEL aborts until the next DOWN.
     * The hit test runs first, for every action.
     */
    private boolean onModifiedTouchEvent(MotionEvent me,
                                         boolean possiblePoly) {
        int touchX = (int) me.getX();
        int touchY = (int) me.getY();

        int action = me.getAction();
        long eventTime = me.getEventTime();

        mOldEventTime = eventTime;

        int keyIndex = getKeyIndices(touchX, touchY, null);

        mPossiblePoly = possiblePoly;

        // Ignore all motion events until a DOWN.
        if (mAbortKey && action != MotionEvent.ACTION_DOWN &&
                action != MotionEvent.ACTION_CANCEL) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mAbortKey = false;

                mCurrentKeyTime = 0;
                mCurrentKey = keyIndex;

                mDownTime = me.getEventTime();

                mLastMoveTime = mDownTime;
                // Only repeatable keys (backspace) schedule MSG_REPEAT, which first fires after
                // REPEAT_START_DELAY.
                if (mCurrentKey >= 0 &&
                        kilyane.get(mCurrentKey).repeatable) {
                    mRepeatKeyIndex = mCurrentKey;
                    Message msg =
                            mHandler.obtainMessage(MSG_REPEAT);
                    mHandler.sendMessageDelayed(msg,
                            REPEAT_START_DELAY);

                    if (mAbortKey) {
                        mRepeatKeyIndex = NOT_A_KEY;
                        break;
                    }
                }
                // The long press carries the DOWN coordinates in a Bundle so the handler can
                // highlight the nearest option when it opens the popup.
                Message msg =
                        mHandler.obtainMessage(MSG_LONGPRESS, me);

                Bundle b = new Bundle();

                b.putInt("touchX", touchX);
                b.putInt("touchY", touchY);

                msg.setData(b);

                mHandler.sendMessageDelayed(msg, LONGPRESS_TIMEOUT);

                showPreview(keyIndex);

                Log.d("TAG", "down");
                break;

            case MotionEvent.ACTION_MOVE:
                Log.d("TAG", "Moved");

                // Cancel the long press once the finger leaves the key
                if (keyIndex != mCurrentKey) {
                    mHandler.removeMessages(MSG_LONGPRESS);
                }
                // While the options popup is active the tracked key stays fixed and the finger
                // only moves the highlight.
                if (!bl_twry_wshyh) {
                    // Sliding off the repeating key clears mRepeatKeyIndex, so the next MSG_REPEAT
                    // stops.
                    if (mRepeatKeyIndex != keyIndex) {
                        mRepeatKeyIndex = NOT_A_KEY;
                    }

                    mCurrentKey = keyIndex;

                    showPreview(keyIndex);
                } else {
                    selectSuggestion(touchX, touchY);
                }
                mLastMoveTime = eventTime;
                break;

            case MotionEvent.ACTION_UP:

                Log.d("TAG", "Action up");
                // Cancels repeat and long press so neither fires after the finger has lifted.
                removeMessages();

                // Releasing on a different key than the last one tracked sends the key under the
                // finger and resets the tap tracking.
                if (keyIndex == mCurrentKey) {

                    mCurrentKeyTime += eventTime - mLastMoveTime;
                } else {

                    resetMultiTap();

                    mCurrentKey = keyIndex;

                    mCurrentKeyTime = 0;
                }

                hidePreview();
                detectAndSendKey(mCurrentKey, touchX, touchY, eventTime);

                mRepeatKeyIndex = NOT_A_KEY;

                break;

            case MotionEvent.ACTION_CANCEL:
                removeMessages();
                // Everything but a new DOWN is ignored until the gesture restarts; showPreview
                // with NOT_A_KEY only resets mCurrentKeyIndex.
                mAbortKey = true;
                showPreview(NOT_A_KEY);

                break;
        }

        return true;
    }

    /**
     * Returns false when nothing is repeating, which stops the MSG_REPEAT chain; otherwise sends
     * mCurrentKey again through detectAndSendKey.
     */
    private boolean repeatKey() {
        if (mRepeatKeyIndex == NOT_A_KEY) {
            return false;
        }

        Kili key = kilyane.get(mRepeatKeyIndex);

        detectAndSendKey(mCurrentKey, key.x, key.y, mLastTapTime);

        return true;
    }

    /**
     * Forwarded to the action listener, which must be set.
     */
    protected void swipeRight() {
        mKeyboardActionListener.swipeRight();
    }

    protected void swipeLeft() {
        mKeyboardActionListener.swipeLeft();
    }

    protected void swipeUp() {
        mKeyboardActionListener.swipeUp();
    }

    protected void swipeDown() {
        mKeyboardActionListener.swipeDown();
    }

    /**
     * Dismisses the preview, settings and options popups, cancels pending repeat and long press,
     * and drops the buffer so the next draw rebuilds it.
     */
    public void closing() {
        if (mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
        }
        if (mPopupSmbalwne.isShowing()) {
            mPopupSmbalwne.dismiss();
        }
        if (mPopupNwrTwri.isShowing()) {
            mPopupNwrTwri.dismiss();
        }

        removeMessages();

        mBuffer = null;
        mCanvas = null;
    }

    private void removeMessages() {
        mHandler.removeMessages(MSG_REPEAT);
        mHandler.removeMessages(MSG_LONGPRESS);
        mHandler.removeMessages(SHOW_PREVIEW);
    }

    @Override
    public void onDetachedFromWindow() {
        // Ensures no popup, repeat or long-press message outlives the view's window.
        super.onDetachedFromWindow();
        closing();
    }

    /**
     * Clears tap tracking; mLastTapTime -1 marks that no key was sent since the reset.
     */
    private void resetMultiTap() {
        mLastSentIndex = NOT_A_KEY;
        mTapCount = 0;
        mLastTapTime = -1;
        mInMultiTap = false;
    }
}
