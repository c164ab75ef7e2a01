/*
 * Handles button presses from the metronome and tuning-fork notifications by changing the shared
 * static state of metronome, fork and MainActivity. Each broadcast carries an "action" extra, and
 * onReceive sends it to one handler. The tempo and note handlers update the stored notification
 * builder and post it again under the same id, so the visible notification is replaced in place.
 * Each toggle keeps the play flag of metronome or fork in step with the matching On flag in
 * MainActivity.
 */
package tuner.metronome.afinador.guitar.bass.violin.ukelele;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

public class ActionReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //get a hold of the extras that are sent inside the intent
        Bundle extras;
        extras = intent.getExtras();
        // A missing "action" key yields "null", which matches no branch below, so such a broadcast
        // changes nothing.
        String action = extras.getString("action", "null");

        // A notification left from a process that has ended finds neither builder: nothing plays
        // any more, so the notification is removed and the press does nothing else.
        if (metronome.builder == null && fork.builder == null) {
            NotificationManagerCompat.from(context).cancelAll();
            return;
        }

        if(action.equals("actionplay")){
            performActionplay(context);
        }else if(action.equals("actionclose")){
            performActionclose(context);
        }else if(action.equals("actionupTempo")){
            performActionupTempo(context);
        }else if(action.equals("actiondownTempo")){
            performActiondownTempo(context);
        }else if(action.equals("actionplayFork")){
            performActionplayFork(context);
        }else if(action.equals("actioncloseFork")){
            performActioncloseFork(context);
        }else if(action.equals("actionupNote")){
            performActionupNote(context);
        }else if(action.equals("actiondownNote")){
            performActiondownNote(context);
        }
    }

    public void performActiondownTempo(Context context) {
        metronome.downTime();

        // The title shows the BPM value that downTime left behind, and the text shows
        // metronome.tempo.
        metronome.builder.setContentTitle("BPM: " + metronome.BPM).setContentText(metronome.tempo);

        // Posting again with notificationMetronomeId replaces the existing notification rather
        // than adding a second one.
        NotificationManagerCompat.from(context).notify(metronome.notificationMetronomeId, metronome.builder.build());

    }

    public void performActionupTempo(Context context) {
        metronome.upTime();

        metronome.builder.setContentTitle("BPM: " + metronome.BPM).setContentText(metronome.tempo);

        NotificationManagerCompat.from(context).notify(metronome.notificationMetronomeId, metronome.builder.build());

    }

    public void performActionplay(Context context) {
        // Stopping goes through MainActivity.stopMetronome, while starting posts
        // metronome.runnable to metronome.handler.
        if (metronome.play) {
            MainActivity.stopMetronome();
            MainActivity.metronomeOn = false;
            metronome.play = false;
        } else {
            metronome.handler.post(metronome.runnable);
            MainActivity.metronomeOn = true;
            metronome.play = true;
        }
    }

    public void performActionclose(Context context) {
        // Only the metronome's notification is removed; the fork's stays with the fork.
        NotificationManagerCompat.from(context).cancel(metronome.notificationMetronomeId);
        if (metronome.play) {
            MainActivity.stopMetronome();
            MainActivity.metronomeOn = false;
            metronome.play = false;
        }
    }

    public void performActioncloseFork(Context context) {
        NotificationManagerCompat.from(context).cancel(fork.notificationForkId);
        if (fork.play) {
            // Closing releases the sound pool, whereas the play toggle only pauses and resumes the
            // stream held in fork.idplay.
            fork.sp.release();
            MainActivity.forkOn = false;
            fork.play = false;
        }
    }

    public void performActionplayFork(Context context) {
        if (fork.play) {
            fork.sp.pause(fork.idplay);
            MainActivity.forkOn = false;
            fork.play = false;
        } else {
            fork.sp.resume(fork.idplay);
            MainActivity.forkOn = true;
            fork.play = true;
        }
    }

    public void performActionupNote(Context context) {
        fork.upNote();

        // freqs holds 12 entries per octave starting at octave 2, and note counts from 1; for
        // octave 4, note 10 the index is (4 - 2) * 12 + 10 - 1 = 33.
        fork.builder.setContentTitle( fork.noteText + fork.octave).setContentText(fork.freqs[((fork.octave - 2) * 12) + fork.note - 1] + " Hz");

        NotificationManagerCompat.from(context).notify(fork.notificationForkId, fork.builder.build());

    }

    public void performActiondownNote(Context context) {
        fork.downNote();

        // The same index is used as in performActionupNote, read after downNote has changed note
        // and octave.
        fork.builder.setContentTitle( fork.noteText + fork.octave).setContentText(fork.freqs[((fork.octave - 2) * 12) + fork.note - 1] + " Hz");

        NotificationManagerCompat.from(context).notify(fork.notificationForkId, fork.builder.build());
    }

}
