/*
 * Creates and fills the single table only when the database file does not yet exist, as
 * SQLiteOpenHelper calls onCreate only then. With the version fixed at 1, a changed res/raw/lagu
 * reaches only a newly created database.
 */
package com.zalretix.lagugbkp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The app's database. Table lagu holds the songs that res/raw/lagu ships, and the settings row
 * 1000001: the cell width in nadaDasar and the loop flag in birama. In a song's row nadaDasar,
 * birama and tempo hold the positions of the key, instrument and tempo spinners.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final Context konteks;

    public DatabaseHelper(Context konteks) {
        super(konteks, "lagu.db", null, 1);
        this.konteks = konteks;
    }

    /**
     * Each line of res/raw/lagu is one song: _id, buku, nomor, judul, jlhBait, nadaDasar, birama,
     * tempo and notasi, split by "|".
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns nadaDasar, birama and tempo are TEXT though they hold numbers, so readers
        // call getInt on them.
        db.execSQL("CREATE TABLE lagu (_id INTEGER PRIMARY KEY, buku TEXT, nomor TEXT, judul TEXT,"
                + " jlhBait INTEGER, notasi TEXT, nadaDasar TEXT, birama TEXT, tempo TEXT)");
        // Inserted before the songs with width "48" and loop flag "0", so the settings row exists
        // even when the resource has no lines.
        db.execSQL("INSERT INTO lagu (_id, nadaDasar, birama) VALUES (?, ?, ?)", new Object[] {1000001, "48", "0"});
        try (BufferedReader baca = new BufferedReader(new InputStreamReader(
                konteks.getResources().openRawResource(R.raw.lagu), "UTF-8"))) {
            String baris;
            while ((baris = baca.readLine()) != null) {
                // Blank lines are skipped so they add no row.
                if (baris.isEmpty()) continue;
                // The limit of 9 keeps every "|" inside notasi, the last field, as part of that
                // field.
                db.execSQL("INSERT INTO lagu (_id, buku, nomor, judul, jlhBait, nadaDasar, birama, tempo, notasi)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", baris.split("\\|", 9));
            }
        } catch (IOException e) {
            // Thrown out of onCreate, this ends the transaction that SQLiteOpenHelper opens around
            // it without committing.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versiLama, int versiBaru) {
    }
}
