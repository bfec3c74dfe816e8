/*
 * Robolectric tests of the song screen, always opened by tapping the song list so the intent
 * carries the same extras the app sends. They inspect the screen through its views and through
 * NotAngkaActivity's static fields kAdapter, bp, lebar, tinggi and lastKanvasPos. They also read
 * the kee.mid file written to the cache directory. Playback time is moved forward by idling the
 * main looper's clock, and saved settings are checked by opening the song again within the same
 * test.
 */
package com.zalretix.lagugbkp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotAngkaActivityTest {

    /**
     * Set by buka and read by the view helpers below.
     */
    private NotAngkaActivity lagu;

    @Before
    public void siapkan() {
        // Every MediaPlayer source reports a length of 5000 ms and no preparation delay. This is
        // why the loop test moves the clock 5100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(sumber -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Opens the song at that place of the table of contents by a tap, as the app does. */
    private NotAngkaActivity buka(int posisi) {
        // Goes through DaftarIsiActivity, so the extras come from the database row just as the app
        // reads them.
        DaftarIsiActivity daftar = Robolectric.setupActivity(DaftarIsiActivity.class);
        ListView lv = (ListView) ((ViewGroup) daftar.findViewById(android.R.id.content)).getChildAt(0);
        // The position also serves as the id, and the view may be null because the listener uses
        // only the position.
        lv.performItemClick(null, posisi, posisi);
        Intent intent = shadowOf(daftar).getNextStartedActivity();
        // setup() brings the song screen to resumed, with its views laid out.
        lagu = Robolectric.buildActivity(NotAngkaActivity.class, intent).setup().get();
        return lagu;
    }

    private Spinner spinner(int id) {
        return (Spinner) lagu.findViewById(id);
    }

    private String teks(int id) {
        return ((TextView) lagu.findViewById(id)).getText().toString();
    }

    /** The picture of a grid cell as the grid shows it. */
    private Bitmap sel(int posisi) {
        GridView kanvas = (GridView) lagu.findViewById(R.id.Kanvas_GV);
        // getView with no recycled view draws the cell again at the current lebar and tinggi.
        ImageView sel = (ImageView) kanvas.getAdapter().getView(posisi, null, kanvas);
        return ((BitmapDrawable) sel.getDrawable()).getBitmap();
    }

    /** The picture of a cell of that code with that syllable. */
    private static Bitmap sel(int nada, String suku) {
        // Uses the same static drawer and size, so equal pixels mean the same code, syllable and
        // size.
        return ((BitmapDrawable) NotAngkaActivity.bp.gambarSel(new notasi(nada, 0, new String[] {suku}), 0,
                NotAngkaActivity.lebar, NotAngkaActivity.tinggi)).getBitmap();
    }

    private Sequence midi() throws Exception {
        // Reads the file the activity writes. The cell-tap test checks the same path to show that
        // nothing was written.
        return MidiSystem.getSequence(new File(lagu.getCacheDir(), "kee.mid"));
    }

    /** Each message of a track as "command/channel/data1/data2@tick"; "meta type@tick" for a meta event. */
    static List<String> pesan(Sequence midi, int trek) {
        List<String> hasil = new ArrayList<String>();
        Track t = midi.getTracks()[trek];
        for (int i = 0; i < t.size(); i++) {
            MidiMessage m = t.get(i).getMessage();
            // getCommand gives the status high nibble as a number, such as 144 for note on, 128
            // for note off and 192 for program change.
            String isi = (m instanceof ShortMessage)
                    ? ((ShortMessage) m).getCommand() + "/" + ((ShortMessage) m).getChannel() + "/"
                    + ((ShortMessage) m).getData1() + "/" + ((ShortMessage) m).getData2()
                    : "meta " + ((MetaMessage) m).getType() + Arrays.toString(((MetaMessage) m).getData());
            hasil.add(isi + "@" + t.get(i).getTick());
        }
        return hasil;
    }

    /** "pitch@tick" of each note on of a channel in a track. */
    private static List<String> nada(Sequence midi, int trek, int kanal) {
        List<String> hasil = new ArrayList<String>();
        for (String p : pesan(midi, trek)) {
            // Splitting on "/" and "@" gives command, channel, data1, data2 and, at index 4, the
            // tick. Meta lines never start with "144".
            String[] b = p.split("[/@]");
            if (b[0].equals("144") && b[1].equals(Integer.toString(kanal))) hasil.add(b[2] + "@" + b[4]);
        }
        return hasil;
    }

    private static void jalan(long milidetik) {
        // Moves the paused main looper's clock and runs every task due in that time, so timed
        // playback steps run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milidetik));
    }

    @Test
    public void bukaLaguMenampilkanJudulNotasiDanSetelan() {
        // Position 1 is the second song in the list.
        buka(1);
        assertEquals("Tidurlah", teks(R.id.jdlLagu));
        assertEquals("Contoh No. 2 bait: 1", teks(R.id.baitKe));
        assertEquals(16, NotAngkaActivity.kAdapter.getCount());
        // The first cell's picture matches code 160 with syllable "Ti" of verse 1.
        assertTrue(sel(0).sameAs(sel(160, "Ti")));
        // The syllable changes the pixels, so the check above does not pass on the sign alone.
        assertFalse(sel(0).sameAs(sel(160, "")));
        assertEquals("3/4", spinner(R.id.birama).getSelectedItem());
        // The tempo spinner and the seek bar open at the same position, 60.
        assertEquals(60, spinner(R.id.tempo).getSelectedItemPosition());
        assertEquals(60, ((SeekBar) lagu.findViewById(R.id.seekBarTempo)).getProgress());
        // The verse buttons are hidden for this song.
        assertEquals(View.GONE, lagu.findViewById(R.id.gridView).getVisibility());
    }

    @Test
    public void tombolBaitMenggantiLirikDanLabel() {
        buka(0);
        GridView bait = (GridView) lagu.findViewById(R.id.gridView);
        // One verse button for each of song 0's three verses, matching jlhBait.
        assertEquals(3, bait.getAdapter().getCount());
        assertTrue(sel(1).sameAs(sel(164, "Ma")));
        // Choosing verse 2 updates the label and redraws the cells with that verse's syllables.
        bait.performItemClick(null, 1, 1);
        assertEquals("Contoh No. 1 bait: 2", teks(R.id.baitKe));
        assertTrue(sel(1).sameAs(sel(164, "Bu")));
    }

    @Test
    public void tombolMainMenulisMidiDanSorotanBerjalan() throws Exception {
        buka(0);
        ImageButton main = (ImageButton) lagu.findViewById(R.id.tblPlay);
        // The first click starts playback, swaps the icon to pause and writes kee.mid before
        // returning, since the file is read right after.
        main.performClick();
        assertEquals(R.drawable.ic_action_pause, shadowOf(main.getDrawable()).getCreatedFromResId());
        Sequence midi = midi();
        // 480 ticks a quarter note matches ListNotasi's 20 ticks a count at 24 counts a beat.
        assertEquals(480, midi.getResolution());
        assertEquals(6, midi.getTracks().length);
        // Track 0 holds only the time signature, the tempo and the end of track.
        assertEquals("[meta 88[4, 2, 24, 8]@0, meta 81[7, -95, 32]@0, meta 47[]@0]", pesan(midi, 0).toString());
        // Each voice track sets its program on its own channel at tick 0.
        assertTrue(pesan(midi, 1).contains("192/1/0/0@0"));
        assertTrue(pesan(midi, 2).contains("192/5/52/0@0"));
        assertTrue(pesan(midi, 4).contains("192/10/32/0@0"));
        // Soprano: the bars to the first ending, the first ending, the bars again, the second ending.
        List<String> sopran = nada(midi, 1, 1);
        assertEquals(30, sopran.size());
        assertEquals("64@0", sopran.get(0));
        assertEquals("[64@5760, 62@6480, 62@6720]", sopran.subList(12, 15).toString());
        assertEquals("64@7680", sopran.get(15));
        assertEquals("[62@13440, 60@14160, 60@14400]", sopran.subList(27, 30).toString());
        // Track 1 also carries the soprano on channel 4, note for note.
        assertEquals(sopran, nada(midi, 1, 4));
        // The first note of track 2 on channel 5 and of track 4 on channel 11 are checked.
        assertEquals("60@0", nada(midi, 2, 5).get(0));
        assertEquals("48@0", nada(midi, 4, 11).get(0));

        // After 1200 ms of looper time, the highlight has reached cell 2.
        jalan(1200);
        assertEquals(2, NotAngkaActivity.lastKanvasPos);
        main.performClick();
        assertEquals(R.drawable.ic_action_play, shadowOf(main.getDrawable()).getCreatedFromResId());
        // Pausing stops the highlight: 2000 ms more leave it on cell 2.
        jalan(2000);
        assertEquals(2, NotAngkaActivity.lastKanvasPos);
    }

    @Test
    public void ketukanKeduaPadaSelMemainkanDariAwalKetukannya() throws Exception {
        buka(0);
        GridView kanvas = (GridView) lagu.findViewById(R.id.Kanvas_GV);
        // Cell 19 is the eighth note of the first ending. Its beat starts half way through the
        // dotted note before it, so the sound starts with that eighth's worth of silence.
        kanvas.performItemClick(null, 19, 19);
        // A single tap on a cell does not play, as no file is written.
        assertFalse(new File(lagu.getCacheDir(), "kee.mid").exists());
        kanvas.performItemClick(null, 19, 19);
        // The second tap plays. Its first sound comes 240 ticks in, half of a 480-tick beat.
        assertEquals("[62@240, 62@480, 64@1440, 64@1920]", nada(midi(), 1, 1).subList(0, 4).toString());
    }

    @Test
    public void gantiNadaDasarSaatMainMenulisUlangTertransposisi() throws Exception {
        buka(0);
        lagu.findViewById(R.id.tblPlay).performClick();
        // Changing the key while playing rewrites kee.mid within 20 ms. Position 2 raises the
        // first soprano note from 64 to 66.
        spinner(R.id.nada_dasar).setSelection(2);
        jalan(20);
        assertEquals("66@0", nada(midi(), 1, 1).get(0));
        // Positions 7..11 go down: 9 is three semitones below.
        spinner(R.id.nada_dasar).setSelection(9);
        jalan(20);
        assertEquals("61@0", nada(midi(), 1, 1).get(0));
    }

    @Test
    public void ulangMemainkanBaitBerikutSaatSelesai() {
        buka(0);
        ((CheckBox) lagu.findViewById(R.id.cbLoop)).setChecked(true);
        ImageButton main = (ImageButton) lagu.findViewById(R.id.tblPlay);
        main.performClick();
        // 5100 ms passes the 5000 ms media length. With loop on, playback moves to verse 2,
        // redraws its syllables and keeps the pause icon.
        jalan(5100);
        assertEquals("Contoh No. 1 bait: 2", teks(R.id.baitKe));
        assertTrue(sel(1).sameAs(sel(164, "Bu")));
        assertEquals(R.drawable.ic_action_pause, shadowOf(main.getDrawable()).getCreatedFromResId());
    }

    private static MotionEvent sentuh(int aksi, int jari, float jarak) {
        MotionEvent.PointerProperties[] sifat = new MotionEvent.PointerProperties[jari];
        MotionEvent.PointerCoords[] letak = new MotionEvent.PointerCoords[jari];
        for (int i = 0; i < jari; i++) {
            sifat[i] = new MotionEvent.PointerProperties();
            sifat[i].id = i;
            sifat[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            letak[i] = new MotionEvent.PointerCoords();
            // The fingers sit at y 300, mirrored around x 500, so two fingers are 2 * jarak apart.
            // One finger sits at 500 - jarak.
            letak[i].x = 500 + (i == 0 ? -jarak : jarak);
            letak[i].y = 300;
        }
        // Down and event time share one clock reading, and the source is set to touchscreen.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), aksi, jari, sifat, letak, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void cubitMelebarkanSel() {
        buka(0);
        GridView kanvas = (GridView) lagu.findViewById(R.id.Kanvas_GV);
        kanvas.dispatchTouchEvent(sentuh(MotionEvent.ACTION_DOWN, 1, 100));
        // The second finger goes down, with pointer index 1 in the action's index bits.
        kanvas.dispatchTouchEvent(sentuh(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
        // The fingers spread from 200 to 600 pixels apart in four moves.
        for (int jarak = 150; jarak <= 300; jarak += 50) {
            kanvas.dispatchTouchEvent(sentuh(MotionEvent.ACTION_MOVE, 2, jarak));
        }
        jalan(20);
        // The width grows past the saved default of 48.
        assertTrue(NotAngkaActivity.lebar > 48);
        // The height follows the width at twice its size, and the grid's column width takes the
        // new width.
        assertEquals(NotAngkaActivity.lebar * 2, NotAngkaActivity.tinggi);
        assertEquals(NotAngkaActivity.lebar, kanvas.getColumnWidth());
    }

    @Test
    public void kembaliMenyimpanSetelanUntukPembukaanBerikut() {
        buka(0);
        spinner(R.id.nada_dasar).setSelection(3);
        spinner(R.id.SopranSPINNER).setSelection(5);
        spinner(R.id.tempo).setSelection(100);
        ((CheckBox) lagu.findViewById(R.id.cbLoop)).setChecked(true);
        // lebar is set directly, not by a pinch. Back must still save it to the settings row.
        NotAngkaActivity.lebar = 60;
        // Back saves the key, the SopranSPINNER choice, the tempo, the loop flag and lebar, then
        // finishes the activity.
        lagu.onBackPressed();
        assertTrue(lagu.isFinishing());
        // Opening the song again reads the saved row, so each setting returns to the value set
        // above.
        buka(0);
        assertEquals(3, spinner(R.id.nada_dasar).getSelectedItemPosition());
        assertEquals(5, spinner(R.id.SopranSPINNER).getSelectedItemPosition());
        assertEquals(100, spinner(R.id.tempo).getSelectedItemPosition());
        assertTrue(((CheckBox) lagu.findViewById(R.id.cbLoop)).isChecked());
        assertEquals(60, NotAngkaActivity.lebar);
    }

    @Test
    public void menuDaftarIsiMenyimpanDanMenutupLagu() {
        buka(1);
        spinner(R.id.tempo).setSelection(70);
        // The contents menu item also saves and finishes, like back.
        shadowOf(lagu).clickMenuItem(R.id.action_daftar_isi);
        assertTrue(lagu.isFinishing());
        buka(1);
        // The tempo saved through the menu, 70, comes back when song 2 is opened again.
        assertEquals(70, spinner(R.id.tempo).getSelectedItemPosition());
    }
}
