/*
 * Shows a song's numbered notation on a zoomable grid and plays it back as a generated MIDI file,
 * with the grid cursor following playback. onCreate reads the intent extras and a settings row and
 * splits the notation string. setIsiKanvas then parses the current verse into static per-voice
 * lists that kanvasAdapter draws. Starting playback calls playMidi, which has listKeNotasi rebuild
 * and pad copies of every voice, write the MIDI file to the cache directory and fill the sync
 * lists that two Handler runnables walk to move the selection. Key, tempo, instrument, cell width
 * and loop choice are written back to the database on leaving.
 */
package com.zalretix.lagugbkp;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalretix.lagugbkp.event.ProgramChange;
import com.zalretix.lagugbkp.event.meta.Tempo;
import com.zalretix.lagugbkp.event.meta.TimeSignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NotAngkaActivity extends AppCompatActivity {

    /**
     * tempo and birama are set by listKeNotasi on each playback build and read by the timing
     * runnables, so they only hold meaningful values after a build.
     */
    private int ndDasar, birama, perBirama, tempo;
	private int aInst, bInst, sInst, tInst;
    int iBait, iJlhBait, iTempo, iNdDasar, iInstrument, idLagu;
	TextView jdlView, baitView;
    String cJudul, cBuku, cNomor, cNotasi, cUlang;
	String[] arrNotasi;
	List<String> listBait;
	GridView gdBait;
	private int volSATB = 100;
    /**
     * Per-voice octave shifts, read as the stored value minus 3; only indices 0 to 3 are filled
     * and used for transposing.
     */
    private int[] octave = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Per-voice enable flags copied from the notation; a voice is written to the MIDI file only
     * when its entry equals "1".
     */
    private String[] cbInst = {"1", "1", "1", "1", "1", "1", "1", "1"};
	/**
	 * Program numbers per voice from the notation; indices 1 to 3 set the alto, tenor and bass
	 * programs, while the first voice takes its program from sopranoSpinner instead.
	 */
	private int[] spInst = {0, 0, 0, 0, 0, 0, 0, 0};
	ArrayAdapter<String> adapterBait;
	/**
	 * Canvas cell width in pixels, raised to at least 48 on start and kept between 24 and 256 by
	 * zooming; tinggi follows it as twice the width.
	 */
	protected static int lebar = 48;
	protected static int tinggi = 96;
	/**
	 * lastKanvasPos is the selected canvas index that playback starts from and the timers advance;
	 * lastKanvasTouchPos remembers the last tapped cell, so a second tap on it starts playback.
	 */
	protected static int lastKanvasPos = 0, lastKanvasTouchPos = 0;
	protected static kanvasAdapter kAdapter;
	/**
	 * pembanding is the pinch threshold 1/dpi/5, e.g. 1/480/5 ≈ 0.00042 on a 480 dpi screen, so
	 * almost any pinch movement changes the width.
	 */
	float dpina, pembanding;
	protected Spinner spinnerNdDasar;
	protected Spinner spinnerTempo;
	protected Spinner spinnerBirama;
    protected CheckBox cbLoop;
	private Spinner sopranoSpinner;
	private SeekBar seekBarTempo;
	private ImageButton btnPlay;
	protected static BitmapProcessing bp;
	private File outputMidi;
    private float mScaleFactor = 1.f;
    private ScaleGestureDetector mScaleDetector;
    private MediaPlayer mp;
    private Handler tmrKetuk = new Handler();
    private Handler hndlBPM = new Handler();
    /**
     * Parallel lists filled by listKeNotasi: ktkSync holds each step's delay from getNilaiKetuk,
     * knvsSync the canvas index to select at that step, and BPMSync the indices whose nada is 9.
     */
    private ArrayList<Integer> ktkSync = new ArrayList<Integer>();
    private ArrayList<Integer> knvsSync = new ArrayList<Integer>();
    private ArrayList<Integer> BPMSync = new ArrayList<Integer>();
    /**
     * Read positions into BPMSync and ktkSync, reset to 0 by each listKeNotasi call.
     */
    protected static int ctrBPM, ctrKtkSync;
    /**
     * Set true on each playback start; tmrRunable hands timing to runBPM at the first nada 9 it
     * reaches and then clears this flag, so the handoff happens once per start.
     */
    private Boolean notGantung = true;
    /**
     * listBar and barKetukanKe are parallel: the soprano's bar codes and the cumulative getKetukan
     * total at which each one occurs.
     */
    private ArrayList<Integer> listBar = new ArrayList<>();
    private ArrayList<Integer> barKetukanKe = new ArrayList<>();
    /**
     * Trailing run of bar codes at the end of the soprano, stored last-first by initPenutup.
     */
    private ArrayList<Integer> penutup = new ArrayList<Integer>();
    /**
     * Working copies of each voice used only to build the MIDI file; they are cleared and refilled
     * on every listKeNotasi call.
     */
    private ArrayList<notasi> tempSopranoNotes = new ArrayList<notasi>();
    private ArrayList<notasi> tempAltoNotes = new ArrayList<notasi>();
    private ArrayList<notasi> tempTenorNotes = new ArrayList<notasi>();
    private ArrayList<notasi> tempBassNotes = new ArrayList<notasi>();
    private ArrayList<notasi> tempExtraNotes1 = new ArrayList<notasi>();
    private ArrayList<notasi> tempExtraNotes2 = new ArrayList<notasi>();
    private ArrayList<notasi> tempExtraNotes3 = new ArrayList<notasi>();
    private ArrayList<notasi> tempExtraNotes4 = new ArrayList<notasi>();
    private ArrayList<notasi> tempKanvasNotes = new ArrayList<notasi>();
    /**
     * Parsed voices of the current verse, replaced on every setIsiKanvas call; listKeNotasi only
     * reads them into copies, so the lists the canvas shows are not themselves changed by padding
     * or bar insertion.
     */
    protected static ArrayList<notasi> sn, an, tn, bn;
    protected static ArrayList<notasi> e1n, e2n, e3n, e4n;
    /**
     * jn is the list that the canvas cursor, setPosKanvas and the playback timing index into;
     * setIsiKanvas points it at sn.
     */
    protected static ArrayList<notasi> jn;
    protected static GridView kanvasGV;

    /**
     * Wires every control. It must run after onCreate has created mp and the runnables and has
     * read cUlang, because the listeners and the loop checkbox use them.
     */
    private void initialView() {

        spinnerNdDasar = findViewById(R.id.nada_dasar);
        String[] lNadaDasar = getResources().getStringArray(R.array.nada_dasar);
        ArrayAdapter<String> adapNadaDasar = new ArrayAdapter<String>(this, R.layout.grid_item2, lNadaDasar);
        adapNadaDasar.setDropDownViewResource(R.layout.drop_down2);
        spinnerNdDasar.setAdapter(adapNadaDasar);
        // Changing key, tempo or instrument while playing restarts playback from the current
        // cursor, so the new value goes into a freshly written MIDI file.
        spinnerNdDasar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mp.isPlaying()) {
                    playMidi(lastKanvasPos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerBirama = findViewById(R.id.birama);
        String[] lBirama = getResources().getStringArray(R.array.birama);
        ArrayAdapter<String> adapBirama = new ArrayAdapter<String>(this, R.layout.grid_item2, lBirama);
        adapBirama.setDropDownViewResource(R.layout.drop_down2);
        spinnerBirama.setAdapter(adapBirama);
        spinnerBirama.setEnabled(false);

        seekBarTempo = findViewById(R.id.seekBarTempo);
        // Seek bar positions 0 to 220 match the 221 tempo entries 40 to 260, so a position equals
        // the tempo minus 40, e.g. 120 BPM is position 80.
        seekBarTempo.setMax(220);
        spinnerTempo = findViewById(R.id.tempo);
        List<String> tList = new ArrayList<String>();
        for (int i = 40; i <= 260; i++) {
            tList.add(Integer.toString(i));
        }
        ArrayAdapter<String> adaptTempo = new ArrayAdapter<String>(this, R.layout.grid_item2, tList);
        adaptTempo.setDropDownViewResource(R.layout.drop_down2);
        spinnerTempo.setAdapter(adaptTempo);
        spinnerTempo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                seekBarTempo.setProgress(position);
                if (mp.isPlaying()) {
                    playMidi(lastKanvasPos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The spinner is only updated when the drag ends, so one drag causes one restart instead
        // of one per step.
        seekBarTempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int prg;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prg = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                spinnerTempo.setSelection(prg);
            }
        });
        sopranoSpinner = findViewById(R.id.SopranSPINNER);
        String[] lSps = getResources().getStringArray(R.array.instrument);
        ArrayAdapter<String> adapSps = new ArrayAdapter<String>(this, R.layout.grid_item2, lSps);
        adapSps.setDropDownViewResource(R.layout.drop_down2);
        sopranoSpinner.setAdapter(adapSps);
        sopranoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mp.isPlaying()) {
                    playMidi(lastKanvasPos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        kanvasGV = findViewById(R.id.Kanvas_GV);
        kAdapter = new kanvasAdapter(this);
        kanvasGV.setAdapter(kAdapter);
        kanvasGV.setDrawSelectorOnTop(true);
        // Every touch goes to the scale detector first, so pinch zoom works directly on the grid.
        kanvasGV.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !mScaleDetector.onTouchEvent(event);
            }

        });
        // A tap on a different cell while playing stops playback and leaves the cursor on that
        // cell; a tap on the cell that was last tapped starts playback from it, whether or not
        // something was playing.
        kanvasGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mp.isPlaying()) {
                    tmrKetuk.removeCallbacks(tmrRunable);
                    hndlBPM.removeCallbacks(runBPM);
                    mp.stop();
                    mp.reset();
                    if (position == lastKanvasTouchPos) {
                        if (jn.size() > 0) {
                            playMidi(lastKanvasTouchPos);
                            notGantung = true;
                        }
                    } else {
                        btnPlay.setImageResource(R.drawable.ic_action_play);
                    }
                } else {
                    if (position == lastKanvasTouchPos) {
                        if (jn.size() > 0) {
                            playMidi(lastKanvasTouchPos);
                            notGantung = true;
                        }
                    }
                }
                // Both positions move to the tapped cell before the adapter is refreshed, so the
                // new selection is drawn.
                lastKanvasTouchPos = position;
                lastKanvasPos = position;
                setPosKanvas();
                kAdapter.setIsi(sn, iBait);
                kAdapter.notifyDataSetChanged();
            }
        });

        jdlView = findViewById(R.id.jdlLagu);
        baitView = findViewById(R.id.baitKe);
        gdBait = findViewById(R.id.gridView);
        btnPlay = findViewById(R.id.tblPlay);
        btnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing removes both timers before stopping the player, so no queued step moves
                // the cursor afterwards; the cursor stays where playback stopped and also becomes
                // the tap position.
                if (mp.isPlaying()) {
                    tmrKetuk.removeCallbacks(tmrRunable);
                    hndlBPM.removeCallbacks(runBPM);
                    mp.stop();
                    mp.reset();
                    lastKanvasTouchPos = lastKanvasPos;
                    btnPlay.setImageResource(R.drawable.ic_action_play);
                    adapterBait.notifyDataSetChanged();
                    kAdapter.setIsi(sn, iBait);
                    kAdapter.notifyDataSetChanged();
                    setPosKanvas();
                } else {
                    // Nothing plays when the current verse has no entries.
                    if (jn.size() > 0) {
                        btnPlay.setImageResource(R.drawable.ic_action_pause);
                        playMidi(lastKanvasPos);
                        notGantung = true;
                    }
                }
            }
        });
        listBait = new ArrayList<String>();
        adapterBait = new ArrayAdapter<String>(this, R.layout.grid_item, listBait);
        gdBait.setAdapter(adapterBait);
        // Choosing a verse reparses the notation for it, which also resets the cursor to 0.
        gdBait.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                iBait = position;
                setIsiKanvas(iBait);
                setSiPokus();
            }
        });
        cbLoop = findViewById(R.id.cbLoop);
        // cUlang comes from the settings row read in onCreate, where "1" means loop.
        if (cUlang.equals("1")) {
            cbLoop.setChecked(true);
        } else {
            cbLoop.setChecked(false);
        }
        // Restores the stored positions from the intent; setting them fires the listeners above,
        // which do nothing while not playing.
        sopranoSpinner.setSelection(iInstrument);
        spinnerTempo.setSelection(iTempo);
        spinnerNdDasar.setSelection(iNdDasar);
    }

    @Override
    protected void onDestroy() {
        // Pending timer callbacks are removed before release, so none can touch the released
        // player.
        if (mp.isPlaying()) {
            tmrKetuk.removeCallbacks(tmrRunable);
            hndlBPM.removeCallbacks(runBPM);
            mp.stop();
            mp.reset();
        }
        mp.release();
        super.onDestroy();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_not_angka);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Intent extras give the song id, current verse, verse count, stored key, tempo and
		// instrument positions, and the song texts; missing ints default to 0.
		Intent intent = getIntent();
		idLagu = intent.getIntExtra("idLagu", 0);
		iBait = intent.getIntExtra("iBait", 0);
		iJlhBait = intent.getIntExtra("iJlhBait",0);
        iNdDasar = intent.getIntExtra("iNdDasar",0);
        iTempo = intent.getIntExtra("iTempo",0);
		iInstrument = intent.getIntExtra("iInstrument",0);
        cNomor = intent.getStringExtra("cNomor");
        cJudul = intent.getStringExtra("cJudul");
        cBuku = intent.getStringExtra("cBuku");
		cNotasi = intent.getStringExtra("cNotasi");
        // The settings row is read through the same nadaDasar and birama columns that
        // simpanSetting writes to.
        SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
        String q = "SELECT * FROM lagu WHERE _id = '" + Integer.toString(1000001) + "'";
        Cursor cursor = db.rawQuery(q, null);
        if (cursor.moveToFirst()) {
            lebar = cursor.getInt(cursor.getColumnIndex("nadaDasar"));
            cUlang = cursor.getString (cursor.getColumnIndex("birama"));
        }
        cursor.close();
        db.close();
		// A stored or default width below 48 is raised to 48, e.g. a stored 30 becomes 48 with
		// tinggi 96.
		if (lebar < 48) lebar = 48;
		tinggi = lebar * 2;
		arrNotasi = cNotasi.split("@@#");
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		dpina = displayMetrics.densityDpi;
		pembanding = 1f / dpina / 5f;
		// Every playback overwrites this single file in the cache directory.
		outputMidi = new File(this.getCacheDir(), "kee.mid");
        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		bp = new BitmapProcessing(this);
		sInst = 0; aInst = 0; tInst = 0; bInst = 0;
		mp = new MediaPlayer();
        // When the file ends, the timers stop and the cursor returns to 0; with looping on, the
        // next verse is loaded (after the last one, verse 0) and played from its start.
        mp.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                tmrKetuk.removeCallbacks(tmrRunable);
                hndlBPM.removeCallbacks(runBPM);
                mp.reset();
                btnPlay.setImageResource(R.drawable.ic_action_play);
                lastKanvasPos = 0; lastKanvasTouchPos = 0;
                setPosKanvas();
                if(cbLoop.isChecked()) {
                    if (iBait < (listBait.size()-1)) {
                        iBait++;
                    } else iBait = 0;
                    setIsiKanvas(iBait);
                    setSiPokus();
                    playMidi(0);
                }
            }
        });

        // runBPM takes over cursor stepping once tmrRunable reaches a nada 9 entry. Each run
        // reposts itself after (60000 / tempo) * birama * 2 ms, e.g. 500 * 4 * 2 = 4000 ms at
        // tempo 120 with birama 4, restarts tmrRunable with the next step's delay and advances the
        // cursor by one.
        runBPM = new Runnable() {
            @Override
            public void run() {
                // Stepping stops once either index runs past its list.
                if ( (ctrBPM < BPMSync.size()) && (ctrKtkSync < ktkSync.size()) ) {
                    tmrKetuk.removeCallbacks(tmrRunable);
                    hndlBPM.postDelayed(this, (60000 / tempo) * birama * 2);
                    tmrKetuk.postDelayed(tmrRunable, ktkSync.get(ctrKtkSync));
                    lastKanvasPos++;
                    ctrKtkSync++;
                    ctrBPM++;
                    setPosKanvas();
                } else {
                    hndlBPM.removeCallbacks(this);
                }
        }
        };

        // tmrRunable steps through the sync lists: each run schedules itself after the next delay,
        // moves the cursor to that step's canvas index and advances the step index.
        tmrRunable = new Runnable() {
            @Override
            public void run() {
                if (ctrKtkSync < ktkSync.size()) {
                    tmrKetuk.postDelayed(this, ktkSync.get(ctrKtkSync));
                    lastKanvasPos = knvsSync.get(ctrKtkSync);
                    setPosKanvas();
                    ctrKtkSync++;
                    // On the first nada 9 after a start, runBPM is posted at once and the step
                    // index is moved back one, so runBPM's restart of this runnable reuses that
                    // step's delay.
                    if (notGantung) if (jn.get(lastKanvasPos).nada == 9) {
                        ctrBPM = 0;
                        hndlBPM.postDelayed(runBPM, 0);
                        notGantung = false;
                        ctrKtkSync--;
                    }
                } else {
                    tmrKetuk.removeCallbacks(this);
                    hndlBPM.removeCallbacks(runBPM);
                }
            }
        };
		// initialView needs mp and the runnables created above, and setIsiKanvas then needs the
		// views and adapters that initialView creates.
		initialView();
		setIsiKanvas(iBait);
	}

    /**
     * Parses the trimmed string as an int and falls back to defna on any failure, including a null
     * string; e.g. " 3 " gives 3 and "x" gives defna.
     */
    private int getSelIndex(String tIsi, int defna) {
        int rsl = defna;
        try {
            rsl = Integer.parseInt(tIsi.trim());
            } catch (Exception e1) {
        }
        return rsl;
    }

    /**
     * Takes a 12-element slice: element 0 holds tab-separated nada codes, element 1 the matching
     * second values, and elements 2 to 11 ten lyric lines. Each lyric line is cut or padded with
     * empty strings to the number of codes, so transLirik[j] holds the ten lyric cells under entry
     * j.
     */
    private ArrayList<notasi> getListNotasi(String[] sumber) {
        ArrayList<notasi> tListNotasi = new ArrayList<notasi>();
        String[] ts = sumber[0].split("\t");
        String[] td = sumber[1].split("\t");
        String[][] tt = new String[10][ts.length];
        for (int i = 0; i < 10; i++) {
            tt[i] = sumber[i + 2].split("\t");
        }
        String[][] transLirik = new String[ts.length][10];
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < ts.length; j++) {
                transLirik[j][i] = "";
            }
            // A lyric line longer than the code list is cut at ts.length; a shorter one leaves the
            // remaining cells empty.
            if (tt[i].length > 0) {
                if (tt[i].length <= ts.length) {
                    for (int j = 0; j < tt[i].length; j++) {
                        transLirik[j][i] = tt[i][j];
                    }
                } else {
                    for (int j = 0; j < ts.length; j++) {
                        transLirik[j][i] = tt[i][j];
                    }
                }
            }
        }
        // An entry whose code or second value is missing or not an integer is not added.
        for (int i = 0; i < ts.length; i++) {
            try {
                tListNotasi.add(i, new notasi(Integer.parseInt(ts[i]), Integer.parseInt(td[i]), transLirik[i]));
            } catch (Exception e1) {
            }
        }
        return tListNotasi;
    }

	/**
	 * Stops pending timers and current playback, rebuilds the MIDI file from pos through
	 * listKeNotasi, then plays it and schedules the first cursor step one beat later, e.g. 60000 /
	 * 120 = 500 ms at tempo 120. A negative pos plays nothing, and tempo is read only after
	 * listKeNotasi has set it.
	 */
	private void playMidi(int pos) {

        tmrKetuk.removeCallbacks(tmrRunable);
        hndlBPM.removeCallbacks(runBPM);
		if(mp.isPlaying()) {
			mp.stop();
			mp.reset();
		}
        if (pos >= 0) {
            if (listKeNotasi(pos)) {
                if(outputMidi.exists()) {
                    try {
                        // The stream can be closed once setDataSource returns; prepare then reads
                        // the file through the player's own reference.
                        FileInputStream fisAudio = new FileInputStream(outputMidi);
                        try {
                            mp.setDataSource(fisAudio.getFD());
                        } finally {
                            fisAudio.close();
                        }
                        mp.prepare();
                        mp.start();
                        btnPlay.setImageResource(R.drawable.ic_action_pause);
                        tmrKetuk.postDelayed(tmrRunable, 60000 / tempo);
                    } catch (Exception e) {
                        mp.reset();
                        btnPlay.setImageResource(R.drawable.ic_action_play);
                    }
                }
            }
        }
	}

    /**
     * Each scale event beyond the pembanding threshold widens or narrows the cells by 2 pixels,
     * within 24 to 256, and rebuilds the canvas, which also resets the cursor to 0. Returning
     * false for tiny changes lets the detector keep accumulating the factor, so slow pinches still
     * add up.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor = detector.getScaleFactor();
            if (mScaleFactor > 1+pembanding) {
                if (lebar < 256) {
                    lebar += 2;
                    tinggi = lebar * 2;
                    setIsiKanvas(iBait);
                }
            } else if (mScaleFactor < 1-pembanding) {
                if (lebar > 24) {
                    lebar -=2;
                    tinggi = lebar * 2;
                    setIsiKanvas(iBait);
                }
            } else return false;
            return true;
        }
    }

	/**
	 * Writes one voice into tTrack: positive pitches are shifted by the key offset and oktaf
	 * octaves, vlc accumulates each entry's d value, and pitch, velocity, start and length are
	 * clamped to their ranges before insertNote.
	 */
	private MidiTrack addChannel(MidiTrack tTrack, ArrayList<notasi> notasina, int ch, int vlc, int oktaf) {
		ListNotasi tListNotasi = new ListNotasi(notasina, 0);
        int ndDasar = spinnerNdDasar.getSelectedItemPosition();
        // Key positions above 6 become downward shifts, e.g. position 9 gives -3 semitones while
        // position 2 gives +2.
        if (ndDasar > 6) ndDasar -= 12;
		for (int i = 0; i < tListNotasi.p.size(); i++) {
			int transpose = tListNotasi.p.get(i);
			vlc += tListNotasi.d.get(i);
			if (transpose > 0) {
				transpose = transpose + ndDasar + (oktaf * 12);
			}
			if (ch < 0 || ch > 15) ch = 1;
			if (vlc < 0) vlc = 0;
			else if (vlc > 127) vlc = 127;
			int awl = tListNotasi.m.get(i);
			if (awl < 0) awl = 0;
			int jlh = tListNotasi.k.get(i);
			if (jlh < 0) jlh = 0;
			// A pitch that falls outside 0 to 127 after shifting is written as pitch 0.
			if (transpose < 0 || transpose > 127) transpose = 0;
			tTrack.insertNote(ch, transpose, vlc, awl, jlh);
		}
		return tTrack;
		
	}

	/**
	 * Reparses the notation only when it split into exactly 124 parts; otherwise only the title
	 * and verse label change. Part 1 holds the birama position, parts 4 to 99 eight voices of 12
	 * parts each, 100 to 107 the enable flags, 108 to 115 the programs and 116 to 119 the octave
	 * values.
	 */
	private void setIsiKanvas(int baitna) {
		jdlView.setText(cJudul);
        // The label counts verses from 1, e.g. iBait 0 shows "bait: 1".
        String ketNomor = cBuku + " No. " + cNomor + " bait: " + Integer.toString(iBait + 1);
        baitView.setText(ketNomor);
        if (arrNotasi.length == 124) {

            try {
                spinnerBirama.setSelection(getSelIndex(arrNotasi[1], 4));
            } catch (Exception e1) {
            }

			String[] subna = new String[12];
			System.arraycopy(arrNotasi, 4, subna, 0, 12);
			sn = getListNotasi(subna);
			subna = new String[12];
			System.arraycopy(arrNotasi, 16, subna, 0, 12);
			an = getListNotasi(subna);
			subna = new String[12];
			System.arraycopy(arrNotasi, 28, subna, 0, 12);
			tn = getListNotasi(subna);
			subna = new String[12];
			System.arraycopy(arrNotasi, 40, subna, 0, 12);
			bn = getListNotasi(subna);
            subna = new String[12];
            System.arraycopy(arrNotasi, 52, subna, 0, 12);
            e1n = getListNotasi(subna);
            subna = new String[12];
            System.arraycopy(arrNotasi, 64, subna, 0, 12);
            e2n = getListNotasi(subna);
            subna = new String[12];
            System.arraycopy(arrNotasi, 76, subna, 0, 12);
            e3n = getListNotasi(subna);
            subna = new String[12];
            System.arraycopy(arrNotasi, 88, subna, 0, 12);
            e4n = getListNotasi(subna);
            System.arraycopy(arrNotasi, 100, cbInst, 0, 8);
            for (int i = 0; i < 8; i++) {
                spInst[i] = Integer.parseInt(arrNotasi[i + 108]);
            }
            // Stored octave values are offset by 3, so a stored 3 means no shift and a stored 4
            // means one octave up.
            octave[0] = Integer.parseInt(arrNotasi[116]) - 3;
            octave[1] = Integer.parseInt(arrNotasi[117]) - 3;
            octave[2] = Integer.parseInt(arrNotasi[118]) - 3;
            octave[3] = Integer.parseInt(arrNotasi[119]) - 3;

			// The canvas and the playback timing follow the first voice.
			jn = sn;
			if (sn.size() > 0) {
				kAdapter.setIsi(sn, baitna);
				kAdapter.notifyDataSetChanged();
			}
            // Any reparse returns the cursor to the first cell.
            lastKanvasTouchPos = 0;
			lastKanvasPos = 0;
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// The width left over after whole columns becomes side padding, with any odd pixel on
			// the right: 1081 pixels at width 100 leaves 81, giving 40 left and 41 right.
			int sisaKanvas = displayMetrics.widthPixels % lebar;
			int mrgnKiri = sisaKanvas/2;
			int mrgnKanan = (sisaKanvas % 2);
			mrgnKanan += mrgnKiri;
			kanvasGV.setPadding(mrgnKiri, 10, mrgnKanan, 10);
			kanvasGV.setColumnWidth(lebar);

            listBait.clear();
            // At most ten verse buttons are listed. In portrait, up to five fit one row and more
            // use two rows, e.g. 7 verses gives ceil(3.5) = 4 columns; in landscape they form one
            // or two columns.
            int tJlh = iJlhBait;
            // A single verse needs no selector, so the grid is hidden.
            if (tJlh <= 1) {
                gdBait.setVisibility(View.GONE);
            } else {
                gdBait.setVisibility(View.VISIBLE);
                for (int i = 0; i < tJlh; i++) {
                    if (i < 10) {
                        listBait.add(Integer.toString(i + 1));
                    }
                }
                if (this.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
                    if (tJlh > 10) tJlh = 10;
                    if (tJlh <= 5) {
                        gdBait.setNumColumns(tJlh);
                    } else {
                        gdBait.setNumColumns((int) Math.ceil(tJlh / 2f));
                    }
                } else {
                    if (iJlhBait <= 5) {
                        gdBait.setNumColumns(1);
                    } else {
                        gdBait.setNumColumns(2);
                    }
                }
            }
			adapterBait.notifyDataSetChanged();

			setSiPokus();
		}

	}

    /**
     * Highlights the current verse button only when iBait falls within the listed buttons; a verse
     * beyond the tenth has no button and is not highlighted.
     */
    private void setSiPokus() {
        if ((iBait>=0) && (iBait<adapterBait.getCount())) {
            gdBait.setSelection(iBait);
            gdBait.setSelected(true);
            gdBait.requestFocusFromTouch();
        }
    }

    /**
     * The song row keeps the key, instrument and tempo positions, stored as strings in the columns
     * nadaDasar, birama and tempo. Row 1000001 keeps the cell width and the loop flag.
     */
    private void simpanSetting() {
        // Two separate update calls, one per row; an update whose row does not exist changes
        // nothing.
        SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("nadaDasar", Integer.toString(spinnerNdDasar.getSelectedItemPosition()));
        values.put("birama", Integer.toString(sopranoSpinner.getSelectedItemPosition()));
        values.put("tempo", Integer.toString(spinnerTempo.getSelectedItemPosition()));
        db.update("lagu", values, "_id='" + Integer.toString(idLagu) + "'",null);
        db.close();
        db = new DatabaseHelper(this).getWritableDatabase();
        ContentValues values1 = new ContentValues();
        values1.put("nadaDasar", Integer.toString(lebar));
        if(cbLoop.isChecked()) {
            values1.put("birama","1");
        } else {
            values1.put("birama","0");
        }
        db.update("lagu", values1, "_id='1000001'",null);
        db.close();
    }

	/**
	 * Settings are also saved when the system saves state, so they persist even when the screen is
	 * left without back or the menu.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		simpanSetting();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notasi, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		// The contents-list item saves settings and closes this screen.
		if (id == R.id.action_daftar_isi) {
            simpanSetting();
			finish();
            result = true;
		} else  {
            result = super.onOptionsItemSelected(item);
        }
		return result;
	}

    /**
     * Saves before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        simpanSetting();
        super.onBackPressed();
    }

    /**
     * Moves the grid selection to lastKanvasPos when it lies inside jn; an index outside jn is
     * ignored.
     */
    private static void setPosKanvas() {
        if ((lastKanvasPos>=0) && (lastKanvasPos<jn.size())) {
            kanvasGV.setSelection(lastKanvasPos);
            kanvasGV.setSelected(true);
            kanvasGV.requestFocusFromTouch();
        }
    }

    /**
     * Created in onCreate; each one removes or posts the other, so both must exist before playback
     * starts.
     */
    private Runnable runBPM, tmrRunable;

    /**
     * Pads n with entries of codes 1 to 4 until its getKetukan total reaches mx, taking the
     * largest of 24, 12, 6 and 3 that still fits; e.g. from 0 to 45 it adds codes 1, 2, 3 and 4
     * (24 + 12 + 6 + 3). A gap that is not a multiple of 3 ends with one code 4 that goes past mx.
     * The list passed in is changed and also returned.
     */
    private ArrayList<notasi> syncNol2(ArrayList<notasi> n, int mx) {
        int tMax = 0;
        for (int i = 0; i < n.size(); i++) {
            tMax += kAdapter.getKetukan(n.get(i).nada);
        }
        while (tMax < mx) {
            if ((tMax + 24) <= mx) {
                n.add(new notasi(1, 0));
                tMax += 24;
            } else if ((tMax + 12) <= mx) {
                n.add(new notasi(2, 0));
                tMax += 12;
            } else if ((tMax + 6) <= mx) {
                n.add(new notasi(3, 0));
                tMax += 6;
            } else {
                n.add(new notasi(4, 0));
                tMax += 3;
            }
        }
        return n;
    }

    /**
     * Sum of getKetukan over all entries; 0 for an empty list.
     */
    private int ttlKetuk(ArrayList<notasi> sora) {
        int ketuk = 0;
        for (int i = 0; i < sora.size(); i++) {
            ketuk += kAdapter.getKetukan(sora.get(i).nada);
        }
        return ketuk;
    }

    /**
     * Returns {position, value} of the first strictly largest element, with the position counted
     * from 1; an all-zero or empty array gives {0, 0}.
     */
    private int[] getMax(int[] arrayna) {
        int max = 0; int pos = 0;
        for (int i = 0; i < arrayna.length; i++) {
            if (arrayna[i] > max) {
                max = arrayna[i];
                pos = i + 1;
            }
        }
        return new int[] {pos, max};
    }

    /**
     * Pads every working list except the longest one up to the longest total; case k stands for
     * arKetuk[k-1]. With all totals 0, getMax returns position 0, no case matches and nothing is
     * padded.
     */
    private void syncZero() {
        int[] arKetuk = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        arKetuk[0] = ttlKetuk(tempSopranoNotes);
        arKetuk[1] = ttlKetuk(tempAltoNotes);
        arKetuk[2] = ttlKetuk(tempTenorNotes);
        arKetuk[3] = ttlKetuk(tempBassNotes);
        arKetuk[4] = ttlKetuk(tempExtraNotes1);
        arKetuk[5] = ttlKetuk(tempExtraNotes2);
        arKetuk[6] = ttlKetuk(tempExtraNotes3);
        arKetuk[7] = ttlKetuk(tempExtraNotes4);
        arKetuk[8] = ttlKetuk(tempKanvasNotes);
        int[] maxKetuk = getMax(arKetuk);
        switch (maxKetuk[0]) {
            case 1:
                syncNol2(tempAltoNotes, maxKetuk[1]);
                syncNol2(tempTenorNotes, maxKetuk[1]);
                syncNol2(tempBassNotes, maxKetuk[1]);
                syncNol2(tempExtraNotes1, maxKetuk[1]);
                syncNol2(tempExtraNotes2, maxKetuk[1]);
                syncNol2(tempExtraNotes3, maxKetuk[1]);
                syncNol2(tempExtraNotes4, maxKetuk[1]);
                syncNol2(tempKanvasNotes, maxKetuk[1]);
                break;
            case 2:
                syncNol2(tempSopranoNotes, maxKetuk[1]);
                syncNol2(tempTenorNotes, maxKetuk[1]);
                syncNol2(tempBassNotes, maxKetuk[1]);
                syncNol2(tempExtraNotes1, maxKetuk[1]);
                syncNol2(tempExtraNotes2, maxKetuk[1]);
                syncNol2(tempExtraNotes3, maxKetuk[1]);
                syncNol2(tempExtraNotes4, maxKetuk[1]);
                syncNol2(tempKanvasNotes, maxKetuk[1]);
                break;
            case 3:
                syncNol2(tempAltoNotes, maxKetuk[1]);
                syncNol2(tempSopranoNotes, maxKetuk[1]);
                syncNol2(tempBassNotes, maxKetuk[1]);
                syncNol2(tempExtraNotes1, maxKetuk[1]);
                syncNol2(tempExtraNotes2, maxKetuk[1]);
                syncNol2(tempExtraNotes3, maxKetuk[1]);
                syncNol2(tempExtraNotes4, maxKetuk[1]);
                syncNol2(tempKanvasNotes, maxKetuk[1]);
                break;
            case 4:
                syncNol2(tempAltoNotes, maxKetuk[1]);
                syncNol2(tempTenorNotes, maxKetuk[1]);
                syncNol2(tempSopranoNotes, maxKetuk[1]);
                syncNol2(tempExtraNotes1, maxKetuk[1]);
                syncNol2(tempExtraNotes2, maxKetuk[1]);
                syncNol2(tempExtraNotes3, maxKetuk[1]);
                syncNol2(tempExtraNotes4, maxKetuk[1]);
                syncNol2(tempKanvasNotes, maxKetuk[1]);
                break;
            case 5:
                syncNol2(tempAltoNotes, maxKetuk[1]);
                syncNol2(tempTenorNotes, maxKetuk[1]);
                syncNol2(tempBassNotes, maxKetuk[1]);
                syncNol2(tempSopranoNotes, maxKetuk[1]);
                syncNol2(tempExtraNotes2, maxKetuk[1]);
                syncNol2(tempExtraNotes3, maxKetuk[1]);
                syncNol2(tempExtraNotes4, maxKetuk[1]);
                syncNol2(tempKanvasNotes, maxKetuk[1]);
                break;
            case 6:
                syncNol2(tempAltoNotes, maxKetuk[1]);
                syncNol2(tempTenorNotes, maxKetuk[1]);
                syncNol2(tempBassNotes, maxKetuk[1]);
                syncNol2(tempExtraNotes1, maxKetuk[1]);
                syncNol2(tempSopranoNotes, maxKetuk[1]);
                syncNol2(tempExtraNotes3, maxKetuk[1]);
                syncNol2(tempExtraNotes4, maxKetuk[1]);
                syncNol2(tempKanvasNotes, maxKetuk[1]);
                break;
            case 7:
                syncNol2(tempAltoNotes, maxKetuk[1]);
                syncNol2(tempTenorNotes, maxKetuk[1]);
                syncNol2(tempBassNotes, maxKetuk[1]);
                syncNol2(tempExtraNotes1, maxKetuk[1]);
                syncNol2(tempExtraNotes2, maxKetuk[1]);
                syncNol2(tempSopranoNotes, maxKetuk[1]);
                syncNol2(tempExtraNotes4, maxKetuk[1]);
                syncNol2(tempKanvasNotes, maxKetuk[1]);
                break;
            case 8:
                syncNol2(tempAltoNotes, maxKetuk[1]);
                syncNol2(tempTenorNotes, maxKetuk[1]);
                syncNol2(tempBassNotes, maxKetuk[1]);
                syncNol2(tempExtraNotes1, maxKetuk[1]);
                syncNol2(tempExtraNotes2, maxKetuk[1]);
                syncNol2(tempExtraNotes3, maxKetuk[1]);
                syncNol2(tempSopranoNotes, maxKetuk[1]);
                syncNol2(tempKanvasNotes, maxKetuk[1]);
                break;
            case 9:
                syncNol2(tempAltoNotes, maxKetuk[1]);
                syncNol2(tempTenorNotes, maxKetuk[1]);
                syncNol2(tempBassNotes, maxKetuk[1]);
                syncNol2(tempExtraNotes1, maxKetuk[1]);
                syncNol2(tempExtraNotes2, maxKetuk[1]);
                syncNol2(tempExtraNotes3, maxKetuk[1]);
                syncNol2(tempExtraNotes4, maxKetuk[1]);
                syncNol2(tempSopranoNotes, maxKetuk[1]);
                break;
        }
    }

    /**
     * Walks the soprano copy and records each bar code (nada 9 or 27 to 30) together with the
     * running getKetukan total including that entry.
     */
    private void initBar() {
        listBar.clear();
        barKetukanKe.clear();
        int ttlKetuk= 0;
        for (int i = 0; i < tempSopranoNotes.size(); i++) {
            ttlKetuk += kAdapter.getKetukan(tempSopranoNotes.get(i).nada);
            if ( tempSopranoNotes.get(i).nada == 9 ||
                    (tempSopranoNotes.get(i).nada >=27 && tempSopranoNotes.get(i).nada <=30) ) {
                listBar.add(tempSopranoNotes.get(i).nada);
                barKetukanKe.add(ttlKetuk);
            }
        }
    }

    /**
     * Collects the bar codes at the very end of the soprano, scanning backwards until the first
     * other entry, so they are stored last-first; an ending without bar codes leaves the list
     * empty.
     */
    private void initPenutup() {
        penutup.clear();
        for(int i = tempSopranoNotes.size()-1; i >=0 ; i--) {
            if ( tempSopranoNotes.get(i).nada == 9 ||
                    (tempSopranoNotes.get(i).nada >=27 && tempSopranoNotes.get(i).nada <=30) ) {
                penutup.add(tempSopranoNotes.get(i).nada);
            } else {
                break;
            }
        }
    }

    /**
     * Appends the ending bar codes to every working list in their original order, iterating
     * penutup backwards to undo initPenutup's reversal.
     */
    private void addPenutup() {
        for(int i = penutup.size()-1; i >=0; i--) {
            if (i>=0) {
                tempSopranoNotes.add(tempSopranoNotes.size(), new notasi(penutup.get(i), 0));
                tempAltoNotes.add(tempAltoNotes.size(), new notasi(penutup.get(i), 0));
                tempTenorNotes.add(tempTenorNotes.size(), new notasi(penutup.get(i), 0));
                tempBassNotes.add(tempBassNotes.size(), new notasi(penutup.get(i), 0));
                tempExtraNotes1.add(tempExtraNotes1.size(), new notasi(penutup.get(i), 0));
                tempExtraNotes2.add(tempExtraNotes2.size(), new notasi(penutup.get(i), 0));
                tempExtraNotes3.add(tempExtraNotes3.size(), new notasi(penutup.get(i), 0));
                tempExtraNotes4.add(tempExtraNotes4.size(), new notasi(penutup.get(i), 0));
                tempKanvasNotes.add(tempKanvasNotes.size(), new notasi(penutup.get(i), 0));
            }
        }
    }

    /**
     * Reinserts the soprano's bar codes into n: when the next entry would push the running total
     * past the next recorded total, the bar code is inserted before that entry and the entry's
     * share is taken back, so the entry is counted again on the next pass. Bars whose total is
     * never exceeded, such as those at the very end, are not inserted here.
     */
    private void addBar(ArrayList<notasi> n) {
        int ttlKetuk = 0;
        int ktkStart = 0;
        for (int i = 0; i < n.size(); i++) {
            ttlKetuk += kAdapter.getKetukan(n.get(i).nada);
            if (ktkStart<barKetukanKe.size()) {
                if (ttlKetuk>barKetukanKe.get(ktkStart)) {
                    ttlKetuk -= kAdapter.getKetukan(n.get(i).nada);
                    n.add(i, new notasi(listBar.get(ktkStart), 0));
                    ktkStart++;
                }
            }
        }
    }

    /**
     * Removes every bar code; i steps back after each removal so the entry that slides into its
     * place is checked too.
     */
    private void removeBar(ArrayList<notasi> n) {
        for (int i = 0; i < n.size(); i++) {
            if (n.get(i).nada == 9 || (n.get(i).nada >=27 && n.get(i).nada <=30)) {
                n.remove(i);
                i--;
            }
        }
    }

	/**
	 * Builds the MIDI file for playback from canvas index pos and fills the sync lists for the
	 * cursor timers. It works on copies of every voice: pads them to a common total, puts the
	 * soprano's bar codes in the same places in every voice, then starts each voice at the point
	 * matching the chosen start. Returns true in every path, even when writing the file fails.
	 */
	private boolean listKeNotasi(int pos) {

		MidiTrack tempoTrack = new MidiTrack();
		MidiTrack sTrack = new MidiTrack();
		MidiTrack aTrack = new MidiTrack();
		MidiTrack tTrack = new MidiTrack();
		MidiTrack bTrack = new MidiTrack();
        MidiTrack pTrack = new MidiTrack();
		
		TimeSignature ts = new TimeSignature();
		// Defaults to 4/4 when the birama selection is not two integers separated by a slash.
		birama = 4; perBirama = 4;
        String[] tBirama = spinnerBirama.getSelectedItem().toString().split("/");
        if (tBirama.length == 2) {
            try {
                birama = Integer.parseInt(tBirama[0]);
                perBirama = Integer.parseInt(tBirama[1]);
            } catch (Exception e1) {
            }
        }
		// Tempo is the spinner position plus 40, doubled for a /2 time, then rounded down to a
		// multiple of birama: position 81 in 4/4 gives 121 - 1 = 120, and position 50 in 3/2 gives
		// 180, unchanged.
		tempo = spinnerTempo.getSelectedItemPosition() + 40;
		if (perBirama == 2) tempo = tempo * 2;
		ts.setTimeSignature(birama, perBirama, 24, 8);
		Tempo t = new Tempo();
		tempo -= (tempo % birama);
		t.setBpm(tempo);
		tempoTrack.insertEvent(ts);
		tempoTrack.insertEvent(t);

		// The first voice uses channels 1 to 4 with the program chosen in sopranoSpinner; alto,
		// tenor and bass each use two channels with programs from spInst, and pTrack gets no
		// program change.
		sTrack.insertEvent(new ProgramChange(0, 1, sopranoSpinner.getSelectedItemPosition()));
        sTrack.insertEvent(new ProgramChange(0, 2, sopranoSpinner.getSelectedItemPosition()));
        sTrack.insertEvent(new ProgramChange(0, 3, sopranoSpinner.getSelectedItemPosition()));
        sTrack.insertEvent(new ProgramChange(0, 4, sopranoSpinner.getSelectedItemPosition()));
		aTrack.insertEvent(new ProgramChange(0, 5, spInst[1]));
        aTrack.insertEvent(new ProgramChange(0, 6, spInst[1]));
		tTrack.insertEvent(new ProgramChange(0, 7, spInst[2]));
        tTrack.insertEvent(new ProgramChange(0, 8, spInst[2]));
		bTrack.insertEvent(new ProgramChange(0, 10, spInst[3]));
        bTrack.insertEvent(new ProgramChange(0, 11, spInst[3]));

        // Working copies are rebuilt from the parsed voices each time, so padding and bar
        // insertion never pile up between plays.
        tempSopranoNotes.clear(); tempAltoNotes.clear(); tempTenorNotes.clear(); tempBassNotes.clear();
        tempExtraNotes1.clear(); tempExtraNotes2.clear(); tempExtraNotes3.clear(); tempExtraNotes4.clear();
        tempKanvasNotes.clear();
        tempSopranoNotes.addAll(sn); tempAltoNotes.addAll(an);
        tempTenorNotes.addAll(tn); tempBassNotes.addAll(bn);
        tempExtraNotes1.addAll(e1n); tempExtraNotes2.addAll(e2n);
        tempExtraNotes3.addAll(e3n); tempExtraNotes4.addAll(e4n);
        tempKanvasNotes.addAll(jn);

        // Order matters: bars are recorded from the padded soprano before they are removed from
        // every list, then put back, with the ending codes appended last.
        syncZero();
        initBar();
        initPenutup();
        removeBar(tempSopranoNotes); removeBar(tempAltoNotes); removeBar(tempTenorNotes); removeBar(tempBassNotes);
        removeBar(tempExtraNotes1); removeBar(tempExtraNotes2); removeBar(tempExtraNotes3); removeBar(tempExtraNotes4);
        removeBar(tempKanvasNotes);
        addBar(tempSopranoNotes); addBar(tempAltoNotes); addBar(tempTenorNotes); addBar(tempBassNotes);
        addBar(tempExtraNotes1); addBar(tempExtraNotes2); addBar(tempExtraNotes3); addBar(tempExtraNotes4);
        addBar(tempKanvasNotes);
        addPenutup();

        int tItem = tempKanvasNotes.size();
        lastKanvasPos -= Math.abs(tempKanvasNotes.size() - tItem);
        if (lastKanvasPos < 0) lastKanvasPos = 0;
        setPosKanvas();

        ListNotasi[] ln = new ListNotasi[8];

        // skip forward to the first note (100 and above) or rest (1..4)
        int newPos =pos;
        while ((newPos < jn.size()) &&
                ((jn.get(newPos).nada < 100) &&
                   ((jn.get(newPos).nada < 1) || (jn.get(newPos).nada > 4)))) newPos++;
        // If no such entry exists, playback starts from the last entry.
        if (newPos>=jn.size()) newPos = jn.size()-1;
        int jlhKetuk = 0;
        for (int i = 0; i < newPos; i++) {
            jlhKetuk+=kAdapter.getKetukan(jn.get(i).nada);
        }
        // jlhKetuk is the total before the start entry; stepping back until it is a multiple of 24
        // moves the start to the nearest earlier entry with such a total, or to 0. E.g. with
        // entries worth 24 and 12, starting at index 2 (total 36) steps back to index 1 (total
        // 24).
        while ( !(jlhKetuk % 24 == 0) && (newPos > 0) ) {
            newPos--;
            jlhKetuk-=kAdapter.getKetukan(jn.get(newPos).nada);
        }
        lastKanvasPos = newPos;

        ktkSync.clear(); knvsSync.clear(); BPMSync.clear();
        ctrKtkSync = 0; ctrBPM = 0;

        // Each canvas entry from the start adds one step: its index, its delay from getNilaiKetuk
        // at the current tempo and, for nada 9, a BPMSync record.
        for (int i = newPos; i < jn.size(); i++) {
            knvsSync.add(i);
            if (jn.get(i).nada == 9) {
                BPMSync.add(i);
            }
            ktkSync.add(kAdapter.getNilaiKetuk(jn.get(i).nada, tempo));
            // At a nada 29, the steps are followed by a replay of the range from the nearest
            // earlier nada 28 up to, but not including, the first 27 or 30 in that range, or up to
            // this entry if there is none. With no 28 found the range starts at index 0.
            if ((jn.get(i).nada == 29)) {
                int tub = 0;
                for (int j = (i-1); j >0; j--) {
                    if ((jn.get(j).nada == 28)) {
                        tub = j;
                        break;
                    }
                }
                int tut = i;
                for (int j = tub; j < i; j++) {
                    if ((jn.get(j).nada == 27) || (jn.get(j).nada == 30)) {
                        tut = j;
                        break;
                    }
                }
                for (int j = tub; j < tut; j++) {
                    knvsSync.add(j);
                    if (jn.get(j).nada == 9) {
                        BPMSync.add(j);
                    }
                    ktkSync.add(kAdapter.getNilaiKetuk(jn.get(j).nada, tempo));
                }
            }
        }

        // Each voice starts at the first entry whose running total exceeds jlhKetuk, e.g. entries
        // worth 24 and 24 with jlhKetuk 24 start at index 1; a voice shorter than that total
        // starts past its end.
        int tPos = 0;
        int tJlhKetuk = 0;
		for (; tPos < tempSopranoNotes.size(); tPos++) {
			tJlhKetuk+=kAdapter.getKetukan(tempSopranoNotes.get(tPos).nada);
			if (tJlhKetuk>jlhKetuk) {
				break;
			}
		}
        ln[0] = new ListNotasi(tempSopranoNotes, tPos);

        tPos = 0;
        tJlhKetuk = 0;
		for (; tPos < tempAltoNotes.size(); tPos++) {
			tJlhKetuk+=kAdapter.getKetukan(tempAltoNotes.get(tPos).nada);
			if (tJlhKetuk>jlhKetuk) {
				break;
			}
		}
		ln[1] = new ListNotasi(tempAltoNotes, tPos);
        tPos = 0;
        tJlhKetuk = 0;
		for (; tPos < tempTenorNotes.size(); tPos++) {
			tJlhKetuk+=kAdapter.getKetukan(tempTenorNotes.get(tPos).nada);
			if (tJlhKetuk>jlhKetuk) {
				break;
			}
		}
        ln[2] = new ListNotasi(tempTenorNotes, tPos);
        tPos = 0;
        tJlhKetuk = 0;
		for (; tPos < tempBassNotes.size(); tPos++) {
			tJlhKetuk+=kAdapter.getKetukan(tempBassNotes.get(tPos).nada);
			if (tJlhKetuk>jlhKetuk) {
				break;
			}
		}
        ln[3] = new ListNotasi(tempBassNotes, tPos);

        tPos = 0;
        tJlhKetuk = 0;
        for (; tPos < tempExtraNotes1.size(); tPos++) {
            tJlhKetuk+=kAdapter.getKetukan(tempExtraNotes1.get(tPos).nada);
            if (tJlhKetuk>jlhKetuk) {
                break;
            }
        }
        ln[4] = new ListNotasi(tempExtraNotes1, tPos);
        tPos = 0;
        tJlhKetuk = 0;
        for (; tPos < tempExtraNotes2.size(); tPos++) {
            tJlhKetuk+=kAdapter.getKetukan(tempExtraNotes2.get(tPos).nada);
            if (tJlhKetuk>jlhKetuk) {
                break;
            }
        }
        ln[5] = new ListNotasi(tempExtraNotes2, tPos);
        tPos = 0;
        tJlhKetuk = 0;
        for (; tPos < tempExtraNotes3.size(); tPos++) {
            tJlhKetuk+=kAdapter.getKetukan(tempExtraNotes3.get(tPos).nada);
            if (tJlhKetuk>jlhKetuk) {
                break;
            }
        }
        ln[6] = new ListNotasi(tempExtraNotes3, tPos);
        tPos = 0;
        tJlhKetuk = 0;
        for (; tPos < tempExtraNotes4.size(); tPos++) {
            tJlhKetuk+=kAdapter.getKetukan(tempExtraNotes4.get(tPos).nada);
            if (tJlhKetuk>jlhKetuk) {
                break;
            }
        }
        ln[7] = new ListNotasi(tempExtraNotes4, tPos);
		
        // Same key offset as in addChannel; only the four main voices (j < 4) are transposed,
        // while the extra voices keep their raw values.
        ndDasar = spinnerNdDasar.getSelectedItemPosition();
        if (ndDasar > 6) ndDasar -= 12;
        for (int j = 0; j <= 7; j++) {
            // A voice is written only if its cbInst flag is "1" and its ListNotasi has entries.
            if (( (j==0) && (cbInst[0].equals("1")) ) ||
                 ( (j==1) && (cbInst[1].equals("1")) ) ||
                    ( (j==2) && (cbInst[2].equals("1")) ) ||
                    ( (j==3) && (cbInst[3].equals("1")) ) ||
                    ( (j==4) && (cbInst[4].equals("1")) ) ||
                    ( (j==5) && (cbInst[5].equals("1")) ) ||
                    ( (j==6) && (cbInst[6].equals("1")) ) ||
                    ( (j==7) && (cbInst[7].equals("1")) )
                ) {
                if (ln[j].p.size() > 0) {
                    int ch = j+1;
                    for (int i = 0; i < ln[j].p.size(); i++) {
                        int transpose = ln[j].p.get(i);
                        // Velocity is volSATB plus the entry's d value, clamped to 0 to 127, e.g.
                        // 100 + 40 becomes 127.
                        int vlc = volSATB + ln[j].d.get(i);
                        if ((transpose > 0) && (j<4)) {
                            transpose = transpose + ndDasar + (octave[j] * 12);
                        }
                        if (ch < 0 || ch > 15) ch = 1;
                        if (vlc < 0) vlc = 0;
                        else if (vlc > 127) vlc = 127;
                        int awl = ln[j].m.get(i);
                        if (awl < 0) awl = 0;
                        int jlh = ln[j].k.get(i);
                        if (jlh < 0) jlh = 0;
                        if (transpose < 0 || transpose > 127) transpose = 0;
                        // The first voice is doubled on channels 1 to 4, alto on 5 and 6, tenor on
                        // 7 and 8 and bass on 10 and 11; all four extra voices share channel 9 on
                        // pTrack.
                        if (j==0) {
                            sTrack.insertNote(1, transpose, vlc, awl, jlh);
                            sTrack.insertNote(2, transpose, vlc, awl, jlh);
                            sTrack.insertNote(3, transpose, vlc, awl, jlh);
                            sTrack.insertNote(4, transpose, vlc, awl, jlh);
                        }
                        if (j==1) {
                            aTrack.insertNote(5, transpose, vlc, awl, jlh);
                            aTrack.insertNote(6, transpose, vlc, awl, jlh);
                        }
                        if (j==2) {
                            tTrack.insertNote(7, transpose, vlc, awl, jlh);
                            tTrack.insertNote(8, transpose, vlc, awl, jlh);
                        }
                        if (j==3) {
                            bTrack.insertNote(10, transpose, vlc, awl, jlh);
                            bTrack.insertNote(11, transpose, vlc, awl, jlh);
                        }
                        if (j==4) {
                            pTrack.insertNote(9, transpose, vlc, awl, jlh);
                        }
                        if (j==5) {
                            pTrack.insertNote(9, transpose, vlc, awl, jlh);
                        }
                        if (j==6) {
                            pTrack.insertNote(9, transpose, vlc, awl, jlh);
                        }
                        if (j==7) {
                            pTrack.insertNote(9, transpose, vlc, awl, jlh);
                        }
                    }
                }
            }
        }
		// The tempo and time signature track comes first, ahead of the five note tracks.
		ArrayList<MidiTrack> tracks = new ArrayList<MidiTrack>();
		tracks.add(tempoTrack);
        tracks.add(sTrack);
        tracks.add(aTrack);
        tracks.add(tTrack);
        tracks.add(bTrack);
        tracks.add(pTrack);
		MidiFile midi = new MidiFile(480, tracks);
		// A write failure is only printed; the method still returns true, and playMidi then plays
		// whatever file already exists.
		try {
            midi.writeToFile(outputMidi);
		} catch(IOException e) {
			System.err.println(e);
		}
		return true;
	}

}
