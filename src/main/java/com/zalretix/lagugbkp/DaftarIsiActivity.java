/*
 * Lists the songs straight from the database each time onCreate runs, and hands a tapped song to
 * NotAngkaActivity as intent extras. onCreate fills daftarId and the shown strings in the same
 * order, so a list position maps to a row id. bukaLagu then reads that row again and copies its
 * columns into the intent.
 */
package com.zalretix.lagugbkp;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The app's start, the table of contents: the songs of table lagu as "nomor judul". A tap reads
 * the song's row as it stands then, so the key, tempo and instrument saved by NotAngkaActivity
 * come back, and opens the song there.
 */
public class DaftarIsiActivity extends AppCompatActivity {

    /**
     * Row ids in list order: adapter position i is row daftarId.get(i).
     */
    private ArrayList<Integer> daftarId = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> daftarLagu = new ArrayList<String>();
        SQLiteDatabase db = new DatabaseHelper(this).getReadableDatabase();
        // The settings row is excluded so it never shows as a song. Ordering by _id fixes the
        // order that daftarId mirrors.
        Cursor cursor = db.rawQuery("SELECT _id, nomor, judul FROM lagu WHERE _id <> ? ORDER BY _id",
                new String[] {"1000001"});
        while (cursor.moveToNext()) {
            daftarId.add(cursor.getInt(0));
            // For example, nomor "1" and judul "Mari Bernyanyi" show as "1 Mari Bernyanyi".
            daftarLagu.add(cursor.getString(1) + " " + cursor.getString(2));
        }
        cursor.close();
        db.close();
        ListView lvLagu = new ListView(this);
        lvLagu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, daftarLagu));
        lvLagu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is used, so callers may pass a null view.
                bukaLagu(daftarId.get(position));
            }
        });
        setContentView(lvLagu);
    }

    private void bukaLagu(int idLagu) {
        SQLiteDatabase db = new DatabaseHelper(this).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM lagu WHERE _id = ?", new String[] {Integer.toString(idLagu)});
        // If the row is gone, nothing starts. The cursor and database are closed either way.
        if (cursor.moveToFirst()) {
            Intent intent = new Intent(this, NotAngkaActivity.class);
            intent.putExtra("idLagu", idLagu);
            // A song always opens at its first verse.
            intent.putExtra("iBait", 0);
            intent.putExtra("iJlhBait", cursor.getInt(cursor.getColumnIndex("jlhBait")));
            // nadaDasar, tempo and birama are TEXT columns read with getInt, so SQLite converts
            // the stored numeric text, such as "80", to an int.
            intent.putExtra("iNdDasar", cursor.getInt(cursor.getColumnIndex("nadaDasar")));
            intent.putExtra("iTempo", cursor.getInt(cursor.getColumnIndex("tempo")));
            // The instrument position is stored in column birama, so it is sent under the name
            // iInstrument.
            intent.putExtra("iInstrument", cursor.getInt(cursor.getColumnIndex("birama")));
            intent.putExtra("cNomor", cursor.getString(cursor.getColumnIndex("nomor")));
            intent.putExtra("cJudul", cursor.getString(cursor.getColumnIndex("judul")));
            intent.putExtra("cBuku", cursor.getString(cursor.getColumnIndex("buku")));
            intent.putExtra("cNotasi", cursor.getString(cursor.getColumnIndex("notasi")));
            startActivity(intent);
        }
        // Closed here, after the intent has copied every value it needs.
        cursor.close();
        db.close();
    }
}
