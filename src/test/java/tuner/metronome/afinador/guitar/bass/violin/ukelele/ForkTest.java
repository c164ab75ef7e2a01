/*
 * Checks the tuning-fork tab through its views and the statics in fork: note and octave text,
 * frequency text, the play flag, and the plays of each raw sample. It also covers the background
 * notification with its four buttons and the state kept across a recreate. played reads the shadow
 * SoundPool, so counts add up over a whole test. The last two tests call fork's note-stepping
 * methods and read its sample and frequency arrays directly.
 */
package tuner.metronome.afinador.guitar.bass.violin.ukelele;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.widget.RadioButton;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

public class ForkTest extends AppTestSupport {

    private List<ShadowSoundPool.Playback> played(int raw) {
        return shadowOf(fork.sp).getResourcePlaybacks(raw);
    }

    private void openFork() {
        launch();
        tap(R.id.forkFragment);
    }

    private void assertShows(String note, String frequency) {
        assertEquals(note, text(R.id.tvOctave));
        assertEquals(frequency, text(R.id.tvFreq));
    }

    @Test
    public void playLoopsTheA4SampleAndPlayAgainStops() {
        openFork();
        assertShows("A4", "440.0Hz");
        assertTrue(((RadioButton) activity.findViewById(R.id.rbTone10)).isChecked());

        tap(R.id.ibPlay);
        assertEquals(1, played(R.raw.a4).size());
        // A loop value of -1 makes SoundPool repeat the sample until it is stopped.
        assertEquals(-1, played(R.raw.a4).get(0).loop);
        assertTrue(fork.play);

        tap(R.id.ibPlay);
        assertFalse(fork.play);
    }

    @Test
    public void notesAndOctavesSwitchTheSampleWithinOctavesThreeToFive() {
        openFork();
        tap(R.id.ibPlay);

        // rbTone1 is C; choosing it while playing starts c4 once and unchecks rbTone10, the A.
        tap(R.id.rbTone1);
        assertShows("C4", "261.6Hz");
        assertEquals(1, played(R.raw.c4).size());
        assertFalse(((RadioButton) activity.findViewById(R.id.rbTone10)).isChecked());

        // The first tap reaches C5. The second finds octave 5 already at the top: the text stays
        // C5 but the sample starts again, hence two plays of c5.
        tap(R.id.ibUpOct);
        tap(R.id.ibUpOct);
        assertShows("C5", "523.3Hz");
        assertEquals(2, played(R.raw.c5).size());

        // Going down runs C4, C3, then stays at C3, which again replays c3 for two plays.
        for (int i = 0; i < 3; i++) tap(R.id.ibDownOct);
        assertShows("C3", "130.8Hz");
        assertEquals(2, played(R.raw.c3).size());
        assertTrue(fork.play);
    }

    @Test
    public void notificationInTheBackgroundStepsPausesAndCloses() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        openFork();
        tap(R.id.ibPlay);
        // Pausing the activity while the fork plays posts the notification, whose title and text
        // match the screen.
        controller.pause();

        Notification shown = notifications().get(0);
        assertEquals("A4", title(shown));
        assertEquals("440.0 Hz", content(shown));
        assertEquals(4, shown.actions.length);

        // Button 2 steps up a semitone, A4 to A#4 to B4 to C5, crossing into the next octave and
        // playing c5 once. Button 0 steps back down to B4. Presses go through the first
        // notification object's intents even after it was updated.
        for (int i = 0; i < 3; i++) press(shown, 2);
        Notification stepped = notifications().get(0);
        assertEquals("C5", title(stepped));
        assertEquals("523.3 Hz", content(stepped));
        assertEquals(1, played(R.raw.c5).size());
        press(shown, 0);
        assertEquals("B4", title(notifications().get(0)));

        // Button 1 toggles play off and on again; button 3 removes the notification and stops
        // play.
        press(shown, 1);
        assertFalse(fork.play);
        press(shown, 1);
        assertTrue(fork.play);

        press(shown, 3);
        assertTrue(notifications().isEmpty());
        assertFalse(fork.play);
    }

    @Test
    public void rotationKeepsNoteOctaveAndSampleIds() {
        openFork();
        tap(R.id.rbTone1);
        tap(R.id.ibUpOct);
        // The clone holds the sample ids loaded before the recreate, so a refill with different
        // ids would fail the comparison.
        int[] samples = fork.notes.clone();

        controller.recreate();
        activity = controller.get();
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof fork);
        assertShows("C5", "523.3Hz");
        assertTrue(((RadioButton) activity.findViewById(R.id.rbTone1)).isChecked());
        assertArrayEquals(samples, fork.notes);
    }

    // ---- The rules under the fork: note steps at the octave bounds and the shared index.

    @Test
    public void noteStepsWrapBetweenOctavesAndStopAtTheEnds() {
        openFork();
        // note is 1-based, 1 for C through 12 for B. Down from C4 wraps to B3; down from C3 and up
        // from B5 stay put, the ends of octaves 3 to 5.
        fork.note = 1;
        fork.downNote();
        assertEquals("B3", fork.noteText + fork.octave);

        fork.note = 1;
        fork.octave = 3;
        fork.downNote();
        assertEquals("C3", fork.noteText + fork.octave);

        fork.note = 12;
        fork.octave = 5;
        fork.upNote();
        assertEquals("B5", fork.noteText + fork.octave);
    }

    @Test
    public void freqsAndNotesShareOneIndexFromC2() throws Exception {
        openFork();
        String[] names = {"c", "cs", "d", "ds", "e", "f", "fs", "g", "gs", "a", "as", "b"};
        for (int octave = 3; octave <= 5; octave++) {
            for (int note = 1; note <= 12; note++) {
                // Index 0 is C2, so A4 (octave 4, note 10) is (4-2)*12+9 = 33, the zero point of
                // the expected frequency. C4 at index 24 gives 440·2^(-9/12) ≈ 261.6 Hz.
                int index = (octave - 2) * 12 + note - 1;
                String name = names[note - 1];
                // Builds the field name from letter, octave and an "s" for sharps: C#4 becomes
                // "c4s" and A3 becomes "a3".
                String field = name.charAt(0) + String.valueOf(octave) + (name.length() > 1 ? "s" : "");
                // Reflection reads the public static int of that name, and notes must hold the
                // same value at the shared index.
                assertEquals(field, fork.class.getField(field).getInt(null), fork.notes[index]);
                assertEquals(field, 440 * Math.pow(2, (index - 33) / 12.0), fork.freqs[index], 0.2);
            }
        }
    }
}
