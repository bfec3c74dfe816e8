/*
 * Hands the grid one ImageView a cell, drawing a fresh picture on every getView with the static
 * lebar, tinggi and bp of NotAngkaActivity. setIsi swaps the cells and verse without notifying the
 * grid, so the change shows on the next redraw. The static helpers serve both drawing and playback
 * timing.
 */
package com.zalretix.lagugbkp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Adapter of the notation grid: one picture a cell, lebar by tinggi, with the syllable of the
 * chosen verse. It also holds the lengths of the cell codes, 24 counts to a beat.
 */
public class kanvasAdapter extends BaseAdapter {

    private final Context konteks;
    /**
     * Empty at first, so getCount is 0 until setIsi is called.
     */
    private ArrayList<notasi> isi = new ArrayList<notasi>();
    private int bait;

    public kanvasAdapter(Context konteks) {
        this.konteks = konteks;
    }

    public void setIsi(ArrayList<notasi> isi, int bait) {
        // The list is kept by reference, so later changes to it show when the grid next draws.
        this.isi = isi;
        this.bait = bait;
    }

    @Override
    public int getCount() {
        return isi.size();
    }

    @Override
    public Object getItem(int position) {
        return isi.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled ImageView is reused, but its picture is always drawn again, because the verse
        // or size may have changed.
        ImageView sel = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(konteks);
        // The size is read on every call, so a new NotAngkaActivity.lebar applies to the cells
        // drawn after it.
        sel.setLayoutParams(new AbsListView.LayoutParams(NotAngkaActivity.lebar, NotAngkaActivity.tinggi));
        sel.setImageDrawable(NotAngkaActivity.bp.gambarSel(isi.get(position), bait,
                NotAngkaActivity.lebar, NotAngkaActivity.tinggi));
        return sel;
    }

    /**
     * Rests 1..4 and holds 5..8 last 24, 12, 6 and 3 counts; a note 100 * L + P lasts as rest L
     * (L 1..4). Every other code, bar lines and repeat marks among them, takes no time.
     */
    public static int getKetukan(int nada) {
        int l = 0;
        if (nada >= 100) {
            // An L above 4, as in codes 500 and up, fails the range check below and gives 0.
            l = nada / 100;
        } else if (nada >= 1 && nada <= 8) {
            l = (nada - 1) % 4 + 1;
        }
        return (l >= 1 && l <= 4) ? 24 >> (l - 1) : 0;
    }

    /** Milliseconds of the cell at tempo beats a minute. Example: 24 counts at 120 give 500. */
    public static int getNilaiKetuk(int nada, int tempo) {
        // Integer division truncates: 3 counts at 120 gives 180000 / 2880 = 62, not 62.5. A tempo
        // of 0 throws ArithmeticException.
        return getKetukan(nada) * 60000 / (24 * tempo);
    }
}
