/*
 * Drives the metronome tab and counts ticks as plays on metronome's shadow SoundPool: bell for an
 * accented beat, beat3_short for the others. Time moves only on the main looper, so each scheduled
 * tick lands at its exact millisecond. Other tests cover tempo text and bounds from the seek bar,
 * the buttons and the popup menu, and the background notification's four buttons. They also cover
 * a button press after the statics were cleared, a recreate, and bars of one beat.
 */
package tuner.metronome.afinador.guitar.bass.violin.ukelele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.widget.SeekBar;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

public class MetronomeTest extends AppTestSupport {

    private int clicks() {
        return shadowOf(metronome.sp).getResourcePlaybacks(R.raw.beat3_short).size();
    }

    private int bells() {
        return shadowOf(metronome.sp).getResourcePlaybacks(R.raw.bell).size();
    }

    private void openMetronome() {
        launch();
        tap(R.id.metronomeFragment);
    }

    private void assertTicks(int expectedBells, int expectedClicks) {
        assertEquals("bells", expectedBells, bells());
        assertEquals("clicks", expectedClicks, clicks());
    }

    @Test
    public void startTicksAtTheBpmWithTheAccentedFirstBeatAndStartAgainStops() {
        openMetronome();
        tap(R.id.stressSwitch);
        // The stress switch turns on the accent; start plays the first beat at once, and with the
        // accent on that beat is a bell.
        tap(R.id.ibStart);

        // 100 BPM: a tick every 600 ms; 4 beats: bell, click, click, click, bell.
        assertTicks(1, 0);
        // 60000 / 100 BPM = 600 ms between ticks: nothing at 599 ms, the second beat at exactly
        // 600 ms.
        advance(599);
        assertTicks(1, 0);
        advance(1);
        assertTicks(1, 1);
        // Ticks at 1200 and 1800 ms finish beats three and four; the tick at 2400 ms opens the
        // next bar with a bell.
        advance(1200);
        assertTicks(1, 3);
        advance(600);
        assertTicks(2, 3);

        tap(R.id.ibStart);
        // Five periods after stop bring no new play, so the pending tick callback was removed, not
        // only muted.
        advance(3000);
        assertTicks(2, 3);
        assertFalse(metronome.play);
    }

    @Test
    public void tempoFollowsTheSeekBarTheButtonsAndTheMenuWithinBounds() {
        openMetronome();

        ((SeekBar) activity.findViewById(R.id.sb_time)).setProgress(231);
        // Both up taps end at 232, the upper bound. Later a down tap from 25 leaves BPM at 25, the
        // lower bound.
        tap(R.id.ibUp);
        tap(R.id.ibUp);
        assertEquals("232\nBPM", text(R.id.tvBPM));
        assertEquals("Prestissimo", text(R.id.tvTempo));

        ((SeekBar) activity.findViewById(R.id.sb_time)).setProgress(10);
        assertEquals("25\nBPM", text(R.id.tvBPM));
        tap(R.id.ibDown);
        assertEquals(25, metronome.BPM);
        assertEquals("Grave", text(R.id.tvTempo));

        // Tapping the tempo name opens a popup; tempo6 sets 76 BPM and Andante. One step down to
        // 75 reads Adagio, so the Andante band starts at 76.
        tap(R.id.tvTempo);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.tempo6, 0);
        assertEquals("76\nBPM", text(R.id.tvBPM));
        assertEquals("Andante", text(R.id.tvTempo));
        tap(R.id.ibDown);
        assertEquals("Adagio", text(R.id.tvTempo));

        // Beats per bar stay within 1 to 12: ten ups from 4 stop at 12 and fifteen downs stop at
        // 1.
        for (int i = 0; i < 10; i++) tap(R.id.ibUpBeats);
        assertEquals("12", text(R.id.tvBeats));
        for (int i = 0; i < 15; i++) tap(R.id.ibDownBeats);
        assertEquals("1", text(R.id.tvBeats));
    }

    @Test
    public void notificationInTheBackgroundDrivesTheMetronome() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        openMetronome();
        tap(R.id.ibStart);
        controller.pause();

        Notification shown = notifications().get(0);
        assertEquals("BPM: 100", title(shown));
        assertEquals("Moderato", content(shown));
        assertEquals(4, shown.actions.length);

        // Button 2 adds one BPM and button 0 takes one away: 100 to 102, then back to 101.
        press(shown, 2);
        press(shown, 2);
        press(shown, 0);
        assertEquals(101, metronome.BPM);
        assertEquals("BPM: 101", title(notifications().get(0)));

        // Button 1 pauses: no clicks over 3000 ms. A second press resumes, and a tick comes within
        // one 600 ms period.
        press(shown, 1);
        int ticks = clicks();
        advance(3000);
        assertEquals(ticks, clicks());
        press(shown, 1);
        advance(600);
        assertTrue(clicks() > ticks);

        // Button 3 cancels the notification and stops play, and no tick follows over five periods.
        press(shown, 3);
        assertTrue(notifications().isEmpty());
        assertFalse(metronome.play);
        ticks = clicks();
        advance(3000);
        assertEquals(ticks, clicks());
    }

    @Test
    public void aButtonOfANotificationLeftFromAnEndedProcessRemovesIt() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        openMetronome();
        tap(R.id.ibStart);
        controller.pause().stop();
        Notification shown = notifications().get(0);

        // As after the system ended the process: nothing plays and the statics are back at their start values.
        MainActivity.stopMetronome();
        // With the builders and tvBPM null, the press must cancel the notification instead of
        // updating it, and nothing starts playing.
        metronome.builder = null;
        metronome.tvBPM = null;
        fork.builder = null;
        press(shown, 2);

        assertTrue(notifications().isEmpty());
        assertFalse(metronome.play);
    }

    @Test
    public void rotationKeepsBpmBeatsAndAccent() {
        openMetronome();
        tap(R.id.ibUp);
        tap(R.id.ibDownBeats);
        tap(R.id.stressSwitch);

        // recreate destroys and rebuilds the activity; BPM 101, 3 beats and the accent must come
        // back from the kept state.
        controller.recreate();
        activity = controller.get();
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof metronome);
        assertEquals("101\nBPM", text(R.id.tvBPM));
        assertEquals("3", text(R.id.tvBeats));
        assertTrue(((SwitchMaterial) activity.findViewById(R.id.stressSwitch)).isChecked());
    }

    // ---- The accent cycle's other branches.

    @Test
    public void oneBeatABarAccentsEveryTickAndAChangeOfBeatsRestartsTheBar() {
        openMetronome();
        // Three downs from 4 leave one beat a bar, so every tick is a bell: at 0, 600 and 1200 ms,
        // three bells.
        for (int i = 0; i < 3; i++) tap(R.id.ibDownBeats);
        tap(R.id.stressSwitch);
        tap(R.id.ibStart);
        advance(1200);
        assertTicks(3, 0);

        // Raising to two beats restarts the bar. The next tick at 1800 ms is a bell, 2400 ms a
        // click, 3000 ms a bell again.
        tap(R.id.ibUpBeats);
        advance(600);
        assertTicks(4, 0);
        advance(600);
        assertTicks(4, 1);
        advance(600);
        assertTicks(5, 1);
    }
}
