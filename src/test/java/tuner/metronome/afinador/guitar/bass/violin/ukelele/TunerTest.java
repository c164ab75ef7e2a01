/*
 * Checks the tuner tab with the microphone replaced by a shadow AudioRecord source. The source
 * writes a 0.5-amplitude sine at toneHz, computed at the sample rate the tuner opened the recorder
 * with, or returns AudioRecord.ERROR while failReads is set. Tests use waitFor until the capture
 * thread's posts change the note text, its background colour, and the mic and volume icons. The
 * closing tests build a tunner directly and call pianoFreqs, getNote, getCents and the FFT helpers
 * without any activity.
 */
package tuner.metronome.afinador.guitar.bass.violin.ukelele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioRecord;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

public class TunerTest extends AppTestSupport {
    /**
     * The background colour that tv_note takes when the detected pitch counts as in tune.
     */
    private static final int IN_TUNE = Color.parseColor("#9AED3A");

    /** The microphone: a sine at the rate the tuner opened it with, or silence, or a failing read. */
    private volatile double toneHz;
    /**
     * Volatile because the test thread sets these while the capture thread reads them.
     */
    private volatile boolean failReads;

    private void feedMicrophone() {
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            // n counts samples across reads, so the sine carries on between buffers without a
            // phase jump.
            long n;

            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                if (failReads) return AudioRecord.ERROR;
                for (int i = 0; i < size; i++, n++) {
                    data[offset + i] = (float) (0.5 * Math.sin(2 * Math.PI * toneHz * n / recorder.getSampleRate()));
                }
                return size;
            }
        });
    }

    private int imageOf(int id) {
        // Robolectric's shadow reports the resource id that the drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int noteColour() {
        return ((ColorDrawable) activity.findViewById(R.id.tv_note).getBackground()).getColor();
    }

    private tunner tuner() {
        return (tunner) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void startShowsTheTunerTheBottomBarAndTheBanner() {
        launch();

        assertEquals("A4 = 440Hz", text(R.id.tvA4));
        BottomNavigationView bar = activity.findViewById(R.id.bottomNavigationView);
        assertEquals(3, bar.getMenu().size());
        assertEquals(R.id.tunnerFragment, bar.getSelectedItemId());
        android.view.ViewGroup banner = activity.findViewById(R.id.ad_view_container);
        assertTrue(banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void detectsTheNoteOfATone() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        toneHz = 329.63;
        feedMicrophone();
        launch();

        // 329.63 Hz is E4. The frequency text loses "Hz" and any thousands comma before parsing,
        // and may differ from the tone by the tuner's final_resolution.
        waitFor(() -> text(R.id.tv_note).equals("E 4"));
        float shown = Float.parseFloat(text(R.id.tv_freq).replace("Hz", "").replace(",", ""));
        assertEquals(329.63, shown, tuner().final_resolution);
        assertEquals(IN_TUNE, noteColour());
        assertEquals(R.drawable.ic_mic_on, imageOf(R.id.iv_mic));
        // At amplitude 0.5 the volume icon is medium or high.
        assertTrue(imageOf(R.id.iv_vol) == R.drawable.ic_vol_medium || imageOf(R.id.iv_vol) == R.drawable.ic_vol_high);

        toneHz = 440;
        waitFor(() -> text(R.id.tv_note).equals("A 4"));

        // With toneHz 0 every sample is 0: the volume icon falls to low while the last note name
        // stays.
        toneHz = 0;
        waitFor(() -> imageOf(R.id.iv_vol) == R.drawable.ic_vol_low);
        assertEquals("A 4", text(R.id.tv_note));
    }

    @Test
    public void referenceA4MovesByOneHertzWithinItsBoundsAndRetunes() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        toneHz = 440;
        feedMicrophone();
        launch();
        waitFor(() -> text(R.id.tv_note).equals("A 4") && noteColour() == IN_TUNE);

        // From 440, fifteen ups stop at 450, so the same 440 tone is still named A 4 but no longer
        // in tune. Twenty-five downs stop at 430, and one up shows a 1 Hz step.
        for (int i = 0; i < 15; i++) tap(R.id.ibUpA4);
        assertEquals("A4 = 450Hz", text(R.id.tvA4));
        waitFor(() -> noteColour() != IN_TUNE);
        assertEquals("A 4", text(R.id.tv_note));

        for (int i = 0; i < 25; i++) tap(R.id.ibDownA4);
        assertEquals("A4 = 430Hz", text(R.id.tvA4));
        tap(R.id.ibUpA4);
        assertEquals("A4 = 431Hz", text(R.id.tvA4));
    }

    @Test
    public void deniedMicrophoneShowsNoMic() {
        launch();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The denial is handed to the activity directly, as the permission dialog's answer would
        // be.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.not_mic), text(R.id.tv_note));
        assertEquals(R.drawable.ic_mic_off, imageOf(R.id.iv_mic));
    }

    @Test
    public void failingReadShowsMicBusy() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        failReads = true;
        feedMicrophone();
        launch();

        waitFor(() -> text(R.id.tv_note).equals(activity.getString(R.string.micbusy)));
        assertEquals(R.drawable.ic_mic_off, imageOf(R.id.iv_mic));
    }

    @Test
    public void aQuickPauseAndResumeEndsTheCaptureThreadThatWasBlockedInARead() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        CountDownLatch readsGoOn = new CountDownLatch(1);
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                readers.add(Thread.currentThread());
                try {
                    // Every reader blocks until countDown, so the first capture thread is still
                    // inside read when the activity pauses.
                    readsGoOn.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        launch();
        waitFor(() -> readers.size() == 1);
        Thread first = readers.iterator().next();

        // A pause and resume while the first thread is blocked must start a second reader. After
        // release, the first thread must leave rather than keep capturing.
        controller.pause().resume();
        waitFor(() -> readers.size() == 2);
        readsGoOn.countDown();

        first.join(5000);
        assertFalse(first.isAlive());
    }

    // ---- The rules under the tuner: note names, cents, the FFT's peak.

    @Test
    public void noteNamesFollowThePianoAcrossOctaves() {
        tunner t = new tunner();
        // pianoFreqs fills the 88 keys from A0 at index 0 to C8 at 87, with A4 at 48 and 440 Hz.
        t.pianoFreqs();

        assertEquals("A 0", t.freqNames[0]);
        assertEquals("B 0", t.freqNames[2]);
        assertEquals("C 1", t.freqNames[3]);
        assertEquals("G#4", t.freqNames[47]);
        assertEquals("A 4", t.freqNames[48]);
        assertEquals("C 8", t.freqNames[87]);
        assertEquals(440f, t.freqValues[48], 0.001f);
        // The A4–A#4 border is 440·2^(1/24) ≈ 452.9 Hz, so 452 maps to key 48 and 454 to key 49.
        assertEquals(48, t.getNote(452f));
        assertEquals(49, t.getNote(454f));
    }

    @Test
    public void centsAreSignedAndClampedToFifty() {
        tunner t = new tunner();
        t.pianoFreqs();

        // 1200·log2(445/440) ≈ 19.56 and 1200·log2(435/440) ≈ -19.79; the expected 19 and -20
        // match rounding down. 470 Hz (+114) and 410 Hz (-122) clamp to ±50.
        assertEquals(19f, t.getCents(445f, 48), 0f);
        assertEquals(-20f, t.getCents(435f, 48), 0f);
        assertEquals(0f, t.getCents(440f, 48), 0f);
        assertEquals(50f, t.getCents(470f, 48), 0f);
        assertEquals(-50f, t.getCents(410f, 48), 0f);
    }

    @Test
    public void fftPeakIsTheToneBinInsideTheSearchedBand() {
        tunner t = new tunner();
        // With rate and sample count both 4096 each FFT bin is 1 Hz wide, so bin 440 is 440 Hz.
        // trigonometric_arrays must fill its tables for that size before FFT_Real_float runs.
        t.SAMPLE_RATE = 4096;
        t.samples = 4096;
        t.final_resolution = 1f;
        t.trigonometric_arrays(t.samples);
        float[] signal = new float[t.samples];
        for (int i = 0; i < signal.length; i++) {
            // A louder 30 Hz hum lies below min_freq and must not win.
            signal[i] = (float) (0.5 + 0.3 * Math.cos(2 * Math.PI * 30 * i / 4096.0) + 0.1 * Math.cos(2 * Math.PI * 440 * i / 4096.0));
        }

        // The 0.5 offset and the louder 30 Hz hum both lie outside the searched band, so the
        // weaker 440 Hz tone must give the peak.
        assertEquals(440, t.max_amplitude_index_float(t.FFT_Real_float(signal)));

        // The same tone in sine phase has next to no real part at its bin: the peak is the magnitude's.
        for (int i = 0; i < signal.length; i++) {
            signal[i] = (float) (0.5 + 0.1 * Math.sin(2 * Math.PI * 440 * i / 4096.0));
        }
        assertEquals(440, t.max_amplitude_index_float(t.FFT_Real_float(signal)));
    }
}
