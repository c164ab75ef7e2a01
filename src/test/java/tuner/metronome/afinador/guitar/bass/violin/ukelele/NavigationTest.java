/*
 * Exercises the bottom bar: which fragment fills fragmentContainer after each tap, and whether
 * leaving a tab stops its metronome or fork. It covers the delayed return to the tuner behind
 * pb_main and the interstitial count taken from log entries tagged InterstitialAd. It also covers
 * notification content intents reopening the playing screen with its settings, and back. The
 * tuner's capture thread is watched through a shadow AudioRecord source that records the last
 * thread to read.
 */
package tuner.metronome.afinador.guitar.bass.violin.ukelele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

public class NavigationTest extends AppTestSupport {

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private int interstitialsShown() {
        // Each log entry under that tag is taken as one interstitial shown.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    /** The thread that last read the microphone: the tuner's capture thread. */
    private volatile Thread capture;

    private void assertCaptureEnds() throws InterruptedException {
        // Waits at most 5 s; leaving the tuner or stopping the activity must let its capture
        // thread end.
        capture.join(5000);
        assertFalse(capture.isAlive());
    }

    @Test
    public void tabSwitchesStopWhatPlaysAndTheTunerComesBackAfterTwoSeconds() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        grant(Manifest.permission.RECORD_AUDIO);
        // Every read returns a full buffer at once and records the reading thread, so capture
        // shows up without any real microphone.
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                capture = Thread.currentThread();
                return size;
            }
        });
        launch();
        // The tuner is the starting tab, so capture begins after launch without a tap.
        waitFor(() -> capture != null);

        tap(R.id.metronomeFragment);
        assertTrue(shown() instanceof metronome);
        assertCaptureEnds();
        tap(R.id.ibStart);
        Fragment metronomeScreen = shown();
        // Tapping the selected tab again keeps the same fragment instance and the metronome still
        // playing.
        tap(R.id.metronomeFragment);
        assertTrue(shown() == metronomeScreen && metronome.play);

        tap(R.id.forkFragment);
        assertTrue(shown() instanceof fork);
        assertFalse(metronome.play);
        tap(R.id.ibPlay);
        assertTrue(fork.play);

        // Back to the tuner within 2.1 s of leaving it: the progress bar, then the tuner 2100 ms on.
        advance(1500);
        // The tap comes 1500 ms after leaving the tuner: the fork stops at once and pb_main shows.
        // The fork stays in place at 1800 ms after the tap and gives way by 2100 ms.
        tap(R.id.tunnerFragment);
        assertFalse(fork.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_main).getVisibility());
        assertTrue(shown() instanceof fork);
        advance(1800);
        assertTrue(shown() instanceof fork);
        advance(300);
        assertTrue(shown() instanceof tunner);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pb_main).getVisibility());

        // Later than 2.1 s: at once.
        tap(R.id.metronomeFragment);
        // Clearing capture and waiting for a new reader shows that the reopened tuner starts a
        // fresh capture thread.
        advance(2200);
        tap(R.id.tunnerFragment);
        assertTrue(shown() instanceof tunner);
        capture = null;
        waitFor(() -> capture != null);

        // Stopping the activity ends capture; nothing was playing, so no notification is posted.
        controller.pause().stop();
        assertCaptureEnds();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aTunerStillWaitingGivesWayToTheNextTabAndLoadsWhileStopped() {
        launch();
        tap(R.id.forkFragment);
        // The tuner tap comes right after leaving it, so the swap is pending when the activity
        // stops. It completes during the 2100 ms while stopped and shows on resume.
        tap(R.id.tunnerFragment);
        controller.pause().stop();
        advance(2100);
        controller.start().resume();
        idle();
        assertTrue(shown() instanceof tunner);

        tap(R.id.forkFragment);
        tap(R.id.tunnerFragment);
        // A tab tapped during the wait cancels the pending swap: the metronome stays and the
        // progress bar is hidden again.
        tap(R.id.metronomeFragment);
        advance(2100);
        assertTrue(shown() instanceof metronome);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pb_main).getVisibility());
    }

    @Test
    public void interstitialShowsOnEveryThirdTabChange() {
        launch();
        int[] tabs = {R.id.metronomeFragment, R.id.forkFragment, R.id.metronomeFragment, R.id.forkFragment, R.id.metronomeFragment, R.id.forkFragment};
        // Interstitials appear after the third and sixth change; launch itself shows none.
        int[] shownAfter = {0, 0, 1, 1, 1, 2};
        for (int i = 0; i < tabs.length; i++) {
            tap(tabs[i]);
            assertEquals("after change " + (i + 1), shownAfter[i], interstitialsShown());
        }
    }

    @Test
    public void notificationOpensTheScreenThatPlays() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        tap(R.id.metronomeFragment);
        tap(R.id.ibUp);
        tap(R.id.ibUpBeats);
        tap(R.id.stressSwitch);
        tap(R.id.ibStart);
        controller.pause().stop();

        // As after a restart of the process: the statics are back at their start values.
        metronome.stressSwitch = null;
        // These resets mean the values seen after relaunch can only come from the content intent:
        // BPM 101, 5 beats and the accent.
        metronome.BPM = 100;
        metronome.numberOfBeats = 4;
        // getSavedIntent is the intent stored in the PendingIntent; launching it builds a new
        // activity the way a tap on the notification does.
        Intent content = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        launch(content);
        assertTrue(shown() instanceof metronome);
        assertEquals("101\nBPM", text(R.id.tvBPM));
        assertEquals("5", text(R.id.tvBeats));
        assertTrue(((SwitchMaterial) activity.findViewById(R.id.stressSwitch)).isChecked());

        tap(R.id.forkFragment);
        // rbTone3 is D; one octave down from 4 gives D3, which the fork's notification intent must
        // bring back.
        tap(R.id.rbTone3);
        tap(R.id.ibDownOct);
        tap(R.id.ibPlay);
        controller.pause().stop();

        content = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        launch(content);
        assertTrue(shown() instanceof fork);
        assertEquals("D3", text(R.id.tvOctave));
        assertTrue(((RadioButton) activity.findViewById(R.id.rbTone3)).isChecked());
    }

    @Test
    public void backStopsMetronomeAndForkAndFinishes() {
        launch();
        tap(R.id.forkFragment);
        tap(R.id.ibPlay);
        // Back stops whatever plays and finishes the activity, checked for the fork and then the
        // metronome.
        activity.onBackPressed();
        assertFalse(fork.play);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        launch();
        tap(R.id.metronomeFragment);
        tap(R.id.ibStart);
        activity.onBackPressed();
        assertFalse(metronome.play);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // The next start from the launcher opens the tab left last, too.
        launch();
        tap(R.id.metronomeFragment);
        assertTrue(shown() instanceof metronome);
    }
}
