package com.brideria.pashto.softkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

public class NwmandView extends View {

    public MyKeybordView kv;

    public NwmandView(Context context, MyKeybordView keyboardView) {
        super(context);
        kv=keyboardView;
    }



    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("NWMAND", "changed width=" + w + " Height=" + h);
        invalidate();

    }
    public String klimh1;
    public String klimh2;
    public String klimh3;
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The cells of the last draw, the only ones above the keys, make way for this draw's.
        kv.kilyane.removeIf(kili -> kili.y < 0);

        // The three word cells split the width left after the leading cell and an sw(1) offset,
        // and integer division drops the remainder: a remainder of 901 gives 300 per cell.
        int kcw=(
                kv.sw(100)
                        -
                        kv.kili_kchh()
                        -
                        kv.sw(1)
                )/3;

        int lx2=kv.kili_kchh()+kcw;
        int lx3=kv.kili_kchh()+kcw+kcw;

        // The leading cell sits at sw(1) with the full key width, and its label is replaced with
        // the emoji below.
        Kili emoji = new Kili(
                kv.sw(1), 0,
                kv.kili_kchh(), kv.kili_awcht(),0,klimh1,null,0);
        emoji.drawBG=false;
        emoji.lbl="\uD83D\uDE00";
        emoji.dwl=MyKeybordView.EMOJI;
        kv.kili_jwrkrh(emoji,canvas);
        // Each cell is appended to kv.kilyane right after it is drawn, and moved at the end to
        // where KeyboardLayout hands the bar's touches on to kv: one key row above its top edge.
        kv.kilyane.add(emoji);

        // vertical separators between the three suggestion cells
        int rowHeight = kv.kili_awcht();
        // The separators run from a quarter to three quarters of the row height: a row of 120
        // gives a line from 30 to 90.
        float lineBottom = rowHeight - rowHeight/4;
        canvas.drawLine(lx2,kv.kili_awcht()/4,lx2,lineBottom,kv.mPaint);
        canvas.drawLine(lx3,kv.kili_awcht()/4,lx3,lineBottom,kv.mPaint);

        // Each word cell starts at the previous cell's x+kchh, so the three cells stay adjacent
        // with no gaps.
        Kili k2 = new Kili(kv.sw(1)+kv.kili_kchh(),  0,kcw, rowHeight,0,klimh1,null,0);
        k2.drawBG=false;
        k2.isWord=true;
        kv.kili_jwrkrh(k2,canvas);
        kv.kilyane.add(k2);



        Kili k3 = new Kili(k2.x+k2.kchh,  0,kcw, kv.kili_awcht(),0,klimh2,null,0);
        k3.drawBG=false;
        k3.isWord=true;
        kv.kili_jwrkrh(k3,canvas);
        kv.kilyane.add(k3);




        Kili k4 = new Kili(k3.x+k3.kchh,  0,kcw, kv.kili_awcht(),0,klimh3,null,0);
        k4.drawBG=false;
        k4.isWord=true;
        kv.kili_jwrkrh(k4,canvas);
        kv.kilyane.add(k4);
        emoji.y = k2.y = k3.y = k4.y = -kv.kili_awcht();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes are taken from the specs whatever their mode.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        Log.d("NWMAND", "measure: width="+kv.getWidth()+" Height=" +kv.kili_awcht());
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

}
