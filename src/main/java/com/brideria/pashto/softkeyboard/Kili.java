package com.brideria.pashto.softkeyboard;

import android.graphics.drawable.Drawable;

import org.json.JSONArray;

class Kili {
    public int dwl = 0;
    public int x;
    public int y;
    public int kchh;
    public int awcht;
    public String lbl = "";
    public String bl_twry = null;
    public int kwd = 0;
    public boolean repeatable = false;
    public Drawable anzwr = null;
    public JSONArray nwr_twri;
    public boolean isWord=false;
    public boolean drawBG=true;

    Kili() {
    }

    public Kili(int x, int y, int kchh, int awcht, int dwl, String lbl, String bl_twry, int kwd) {
        this.x = x;
        this.y = y;
        this.kchh = kchh;
        this.awcht = awcht;
        this.dwl = dwl;
        this.lbl = lbl;
        this.bl_twry = bl_twry;
        this.kwd = kwd;
    }

    /**
     * Integer midpoint of x and x+kchh, truncated: x=10, kchh=45 gives 32.
     */
    public int centerx() {
        return (this.x + (this.x + this.kchh)) / 2;
    }

    /**
     * Integer midpoint of y and y+awcht, truncated: y=0, awcht=75 gives 37.
     */
    public int centery() {
        return (this.y + (this.y + this.awcht)) / 2;
    }

}
