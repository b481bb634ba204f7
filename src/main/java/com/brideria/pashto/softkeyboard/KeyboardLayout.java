package com.brideria.pashto.softkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * The input view: the suggestion bar (NwmandView) above the keys (MyKeybordView).
 */
public class KeyboardLayout extends ViewGroup {
    private MyKeybordView kv;
    private NwmandView nv;

    public KeyboardLayout(Context context, SoftKeyboard ims) {
        super(context);
        kv = (MyKeybordView) LayoutInflater.from(context).inflate(R.layout.keyboard, this, false);
        nv = new NwmandView(context, kv);
        kv.layout = this;
        kv.nv = nv;
        // The keys are drawn first: their draw makes kv.kilyane, which the bar adds its cells to.
        addView(kv);
        addView(nv);
        rngwnh_smbal_krh(kv.isDark);
    }

    public MyKeybordView getKeyboardView() {
        return kv;
    }

    public void setSuggestions(String klimh1, String klimh2, String klimh3) {
        nv.klimh1 = klimh1;
        nv.klimh2 = klimh2;
        nv.klimh3 = klimh3;
        nv.invalidate();
    }

    /**
     * The keys' height: four rows of kv.kili_awcht dp, each with a kv.kili_watn dp gap, as
     * MyKeybordView.onMeasure sets them for the screen.
     */
    public int likmn_awchtwaly() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4 * (kv.kili_awcht + kv.kili_watn), getResources().getDisplayMetrics());
    }

    /**
     * Recolours what the layout shows itself: its background, which the bar shows through.
     */
    public void rngwnh_smbal_krh(boolean isDark) {
        setBackgroundColor(Color.parseColor(isDark ? "#000000" : "#cccccc"));
    }

    /**
     * Draws the layout and the bar again, so that the bar's words take the keys' new text colour.
     */
    public void bnh_bdl_krh() {
        invalidate();
        nv.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        kv.measure(widthMeasureSpec, heightMeasureSpec);
        // The bar is one key row high, as MyKeybordView.kili_awcht() makes it.
        int barHeight = (int) Math.ceil(23.0 * kv.getMeasuredHeight() / 100);
        nv.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(kv.getMeasuredWidth(), barHeight + kv.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        nv.layout(0, 0, r - l, nv.getMeasuredHeight());
        kv.layout(0, nv.getMeasuredHeight(), r - l, b - t);
    }

    /**
     * The bar leaves its touches to the layout, which hands them on to the keys in their own
     * coordinates: above their top edge, where the bar's cells lie in kv.kilyane.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MotionEvent keysEvent = MotionEvent.obtain(event);
        keysEvent.offsetLocation(0, -kv.getTop());
        boolean handled = kv.onTouchEvent(keysEvent);
        keysEvent.recycle();
        return handled;
    }
}
