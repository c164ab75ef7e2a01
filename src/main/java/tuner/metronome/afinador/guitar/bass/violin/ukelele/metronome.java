/*
 * Runs a metronome in a Fragment: a Handler re-posts one Runnable every 60000 / BPM milliseconds,
 * and each run plays a click from a shared SoundPool. When stressing is on, the first beat of each
 * bar plays a bell instead. Tempo, play state, the pool, the Handler and the view references are
 * static, so they outlive one fragment instance and are shared with callers of the static upTime
 * and downTime. The seek bar, the plus and minus buttons and the tempo popup all set BPM and then
 * call setTempo, which turns BPM into a tempo name. Starting also builds an ongoing notification
 * whose four actions broadcast to ActionReceiver.
 */
package tuner.metronome.afinador.guitar.bass.violin.ukelele;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link metronome#newInstance} factory method to
 * create an instance of this fragment.
 */
public class metronome extends Fragment {

    /**
     * Stream ID returned by the latest SoundPool.play call; each tick overwrites it.
     */
    public static int streamID;
    /**
     * Shared by all instances and read by the tick on every beat, so ticks always play through the
     * most recently created pool.
     */
    public static SoundPool sp;
    /**
     * Sound IDs from sp.load: beat is the ordinary click and beat2 is the bell used for the
     * stressed first beat.
     */
    public static int beat;
    public static int beat2;
    /**
     * Position within the bar, from 1 to numberOfBeats, while stressing is on. It belongs to the
     * instance, and the tick Runnable reads the fields of the instance that started it.
     */
    private int beatCount = 0;
    /**
     * Upper limit for numberOfBeats, enforced by the up-beats button; the down-beats button keeps
     * the lower limit of 1.
     */
    private int maxNumBeats = 12;
    public static NotificationCompat.Builder builder;
    public static Intent intent;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_NOTIFICATIONS_PERMISSION = 300;

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAMBPM = "param1";
    private static final String ARG_PARAMNumberOfBeats = "param2";
    private static final String ARG_PARAMStressBeat = "param3";

    /**
     * Current tempo. It divides 60000 to give the tick delay, so it must stay positive, and
     * setTempo needs it to be at least temposMin[0].
     */
    public static int BPM = 100;
    public static int notificationMetronomeId = 0;
    public static int numberOfBeats = 4;
    /**
     * Bounds enforced by upTime, downTime and the seek bar listener; maxBPM is also the seek bar's
     * maximum.
     */
    public static int maxBPM = 232;
    public static int minBPM = 25;
    /**
     * True while the tick is scheduled; startMetronome reads it to decide between starting and
     * stopping.
     */
    public static boolean play = false;
    /**
     * The self-rescheduling tick, kept so the stop branch can remove its pending post.
     */
    public static Runnable runnable;
    public static final Handler handler = new Handler();
    public ImageButton ibUp, ibDown, ibStart, ibDownBeats, ibUpBeats;
    public static SeekBar sb_time;
    public static TextView tvBPM, tvTempo;
    public static SwitchMaterial stressSwitch;
    public static String tempo;
    /**
     * Parallel with temposMin: temposMin[i] is the lowest BPM for tempos[i], in ascending order,
     * so setTempo needs both arrays to keep the same length and order.
     */
    public static String[] tempos = {"Grave", "Largo", "Lento", "Larghetto", "Adagio", "Andante", "Moderato", "Allegretto", "Allegro moderato", "Allegro", "Vivace", "Presto", "Prestissimo"};
    public static int[] temposMin = {25, 40, 45, 60, 66, 76, 90, 105, 116, 120, 132, 168, 200};
    private boolean stressBeat = false;
    public TextView tvBeats, tvBeatsTitle;

    /**
     * The same ID must be used to register the channel and to build the notification.
     */
    public String CHANNEL_ID = "metronomeNotification";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment metronome.
     */
    public static metronome newInstance(int bpm, int NumberOfBeats, boolean stressBeat) {
        // All three values go into the arguments Bundle, which the fragment keeps when the system
        // recreates it, so onCreate finds them again.
        metronome fragment = new metronome();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAMBPM, bpm);
        args.putInt(ARG_PARAMNumberOfBeats, NumberOfBeats);
        args.putBoolean(ARG_PARAMStressBeat, stressBeat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When arguments are present, they replace the shared static settings and playback starts
        // without pressing the start button.
        if (getArguments() != null) {
            // The defaults apply only to an absent key: 120 for BPM and 0 for the beat count.
            // newInstance always writes all three keys.
            BPM = getArguments().getInt(ARG_PARAMBPM, 120);
            numberOfBeats = getArguments().getInt(ARG_PARAMNumberOfBeats);
            stressBeat = getArguments().getBoolean(ARG_PARAMStressBeat);
            // The switch only exists once a view has been created
            if (stressSwitch != null) {
                stressSwitch.setChecked(stressBeat);
            }
            // The first tick is posted rather than run now, so sp is created below before anything
            // plays. startMetronome toggles, so it is called only while stopped: a metronome that
            // already plays keeps playing.
            if (!play) {
                startMetronome();
            }
        }


        // The pool of an earlier instance is released before this one replaces it.
        if (sp != null) {
            sp.release();
        }
        // Allows up to 10 overlapping streams on the music stream. load returns a sound ID at once
        // while decoding continues in the background.
        sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
        beat = sp.load(requireActivity().getApplicationContext(),R.raw.beat3_short, 1);
        beat2 = sp.load(requireActivity().getApplicationContext(),R.raw.bell, 1);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; a request is made only while the permission is not yet granted.
        getPermissions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_metronome, container, false);

        // Views are stored in static fields so the static upTime, downTime and setTempo can update
        // them; they always point at the most recently created view.
        sb_time = view.findViewById(R.id.sb_time);
        tvBPM = view.findViewById(R.id.tvBPM);
        tvTempo = view.findViewById(R.id.tvTempo);
        ibUp = view.findViewById(R.id.ibUp);
        ibDown = view.findViewById(R.id.ibDown);
        ibStart = view.findViewById(R.id.ibStart);
        ibDownBeats = view.findViewById(R.id.ibDownBeats);
        ibUpBeats = view.findViewById(R.id.ibUpBeats);
        tvBeats = view.findViewById(R.id.tvBeats);
        stressSwitch = view.findViewById(R.id.stressSwitch);
        tvBeatsTitle = view.findViewById(R.id.tvBeatsTitle);

        // The maximum is set before setProgress below, so a BPM up to 232 is not clipped.
        sb_time.setMax(maxBPM);
        tvBeats.setText(String.valueOf(numberOfBeats));
        stressSwitch.setChecked(stressBeat);
        stressSwitch.setText(getString(R.string.stressBeat));
        tvBeatsTitle.setText(getString(R.string.beats));

        ibDownBeats.setOnClickListener(view1 -> {
            if (numberOfBeats > 1) {
                numberOfBeats = numberOfBeats - 1;
                tvBeats.setText(String.valueOf(numberOfBeats));
                // Restarting the bar keeps beatCount within 1 to numberOfBeats. Without it,
                // shrinking from 6 beats to 4 at count 5 would never meet the equality that wraps
                // the count, and the count would keep growing with no further bell.
                beatCount = 1; // Reinicia el conteo de beats
            }
        });

        ibUpBeats.setOnClickListener(view1 -> {
            if (numberOfBeats < maxNumBeats) {
                numberOfBeats = numberOfBeats + 1;
                tvBeats.setText(String.valueOf(numberOfBeats));
                beatCount = 1; // Reinicia el conteo de beats
            }
        });

        stressSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            // Restarting at 1 means the next tick after turning stressing on is the bell.
            stressBeat = b;
            beatCount = 1; // Reinicia el conteo de beats
        });

        sb_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads getProgress rather than the progress argument. A value below minBPM is
                // pushed back to 25, and that setProgress runs this listener again with 25.
                if (seekBar.getProgress() >= minBPM) {
                    BPM = seekBar.getProgress();
                } else {
                    seekBar.setProgress(minBPM);
                    BPM = minBPM;
                }
                // Also runs when code calls setProgress, so upTime, downTime, the tempo menu and
                // onCreateView pass through here a second time with the same BPM.
                tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                setTempo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ibStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button both starts and stops, because startMetronome toggles on play.
                startMetronome();
            }
        });

        ibDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downTime();
            }
        });

        ibUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upTime();
            }
        });

        tvTempo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tempoMenu(view);
            }
        });

        // BPM is static, so a recreated view shows the tempo already in use instead of a default.
        tvBPM.setText(String.valueOf(BPM) + "\nBPM");
        sb_time.setProgress(BPM);
        setTempo();

        return view;
    }

    private void getPermissions() {
        // Check and request POST_NOTIFICATIONS permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireActivity().getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Uses the fragment's own requestPermissions, so the answer arrives in this
                // fragment's onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_NOTIFICATIONS_PERMISSION && grantResults.length > 0) {
            int result = grantResults[0];
        }
    }

    /**
     * Called by startMetronome before the notification is built, since on API 26 and later a
     * notification needs a registered channel.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name_metronome);
            String description = getString(R.string.channel_description_metronome);
            // Low importance means the ongoing notification makes no sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = requireActivity().getSystemService(NotificationManager.class);
            // Registering an ID that already exists does not add a second channel, so calling this
            // on every start is allowed.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Static, but it writes to the static views, so a view must have been created first. At 232 a
     * press leaves BPM unchanged and only refreshes the display.
     */
    public static void upTime() {
        if (BPM < maxBPM) {
            BPM = BPM + 1;
        }
        tvBPM.setText(String.valueOf(BPM) + "\nBPM");
        sb_time.setProgress(BPM);
        setTempo();
    }

    /**
     * Mirror of upTime: at 25 a press leaves BPM unchanged and only refreshes the display.
     */
    public static void downTime() {
        if (BPM > minBPM) {
            BPM = BPM - 1;
        }
        tvBPM.setText(String.valueOf(BPM) + "\nBPM");
        sb_time.setProgress(BPM);
        setTempo();
    }

    /**
     * Toggles playback. When stopped, it schedules the tick and builds the notification; when
     * playing, it cancels the pending tick. beatCount starts at 1, so with stressing on the first
     * tick is the bell.
     */
    public void startMetronome() {
        if (!play) {
            play = true;
            beatCount = 1; // Iniciar el conteo desde 1
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (stressBeat) {
                        // With numberOfBeats 4 the ticks run 1 bell, then 2, 3 and 4 as clicks,
                        // then reset to 1, so the bell sounds every fourth tick. With one beat,
                        // every tick is a bell while beatCount keeps rising until a control resets
                        // it.
                        if (beatCount == 1 || numberOfBeats == 1) {
                            streamID = sp.play(beat2, 1, 1, 1, 0, 1);
                            beatCount++;
                        } else {
                            streamID = sp.play(beat, 1, 1, 1, 0, 1);
                            if (beatCount == numberOfBeats) {
                                beatCount = 1; // Reiniciar el conteo
                            } else {
                                beatCount++;
                            }
                        }
                    } else {
                        // Si no se debe acentuar ningún beat, reproducir el sonido normal
                        streamID = sp.play(beat, 1, 1, 1, 0, 1);
                    }
                    // Reschedules itself with an integer delay in milliseconds: 100 BPM gives 600
                    // ms, and 232 BPM gives 258 ms (258.6 truncated). BPM is read on each tick, so
                    // tempo changes apply from the next beat.
                    handler.postDelayed(this, 60000 / BPM);
                }
            };
            // Posted rather than run, so the first tick happens after this method returns, on the
            // handler's thread.
            handler.post(runnable);

            createNotificationChannel();

            // Ajustar intent para que abra MainActivity
            intent = new Intent(requireActivity().getApplicationContext(), MainActivity.class);
            intent.putExtra("frgToLoad", "metronomeFragment");

            Intent playIntent = new Intent(requireActivity().getApplicationContext(), ActionReceiver.class);
            // The four broadcast intents differ only in their action extra.
            playIntent.putExtra("action", "actionplay");

            Intent upIntent = new Intent(requireActivity().getApplicationContext(), ActionReceiver.class);
            upIntent.putExtra("action", "actionupTempo");

            Intent downIntent = new Intent(requireActivity().getApplicationContext(), ActionReceiver.class);
            downIntent.putExtra("action", "actiondownTempo");

            Intent closeIntent = new Intent(requireActivity().getApplicationContext(), ActionReceiver.class);
            closeIntent.putExtra("action", "actionclose");

            int flags;
            PendingIntent playPendingIntent;
            PendingIntent upPendingIntent;
            PendingIntent downPendingIntent;
            PendingIntent closePendingIntent;
            // FLAG_IMMUTABLE exists only from API 23, so older versions pass FLAG_UPDATE_CURRENT
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                // Distinct request codes 0 to 3 are required. Extras are ignored when
                // PendingIntents are matched, so with a single code FLAG_UPDATE_CURRENT would make
                // all four buttons share one PendingIntent carrying the last extra.
                playPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 0, playIntent, flags);
                upPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 1, upIntent, flags);
                downPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 2, downIntent, flags);
                closePendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 3, closeIntent, flags);
            } else {
                playPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                upPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 1, upIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                downPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 2, downIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                closePendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 3, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Rebuilt on each start, so the title and text show the BPM and tempo name at that
            // moment. setShowActionsInCompactView(1) picks the play/pause action, because indices
            // follow the addAction order: minus 0, play 1, plus 2, cancel 3.
            builder = new NotificationCompat.Builder(requireActivity().getApplicationContext(), CHANNEL_ID)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.ic_metronome32)
                    .setContentTitle("BPM: " + BPM)
                    .setContentText(tempo)
                    .addAction(R.drawable.ic_minus, getResources().getString(R.string.downMButton), downPendingIntent)
                    .addAction(R.drawable.ic_play_and_pause_button, getResources().getString(R.string.playMButton), playPendingIntent)
                    .addAction(R.drawable.ic_add, getResources().getString(R.string.upMButton), upPendingIntent)
                    .addAction(R.drawable.ic_cancel, getResources().getString(R.string.closeMButton), closePendingIntent)
                    .setOngoing(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setStyle(new MediaStyle().setShowActionsInCompactView(1));
        } else {
            play = false;
            // Removes the pending repost; the tick only runs through its own reposting, so nothing
            // plays after this.
            handler.removeCallbacks(runnable);
        }
    }



    /**
     * Finds the first minimum above BPM and takes the name before it. For 100 BPM the first larger
     * minimum is 105 at index 7, giving tempos[6], Moderato. At 200 or more no minimum is larger,
     * so reaching the last index sets Prestissimo. BPM below temposMin[0] would read index -1.
     */
    public static void setTempo() {
        for (int i = 0; i < temposMin.length; i++) {
            if (BPM < temposMin[i]) {
                tempo = tempos[i - 1];
                break;
            } else if (i == tempos.length - 1) {
                tempo = tempos[tempos.length - 1];
            }
        }
        tvTempo.setText(tempo);
    }

    //Método que crea el menú al hacer clic desde tvTempo
    public void tempoMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(requireActivity().getApplicationContext(), view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Each item from tempo1 to tempo13 sets BPM to the matching temposMin entry, the
                // lowest BPM of that tempo, so setTempo shows the chosen name. For example, tempo8
                // gives 105 and Allegretto.
                if (menuItem.getItemId() == R.id.tempo1) {
                    BPM = temposMin[0];
                    tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                    sb_time.setProgress(BPM);
                    setTempo();
                    return true;
                } else if (menuItem.getItemId() == R.id.tempo2) {
                    BPM = temposMin[1];
                    tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                    sb_time.setProgress(BPM);
                    setTempo();
                    return true;
                } else if (menuItem.getItemId() == R.id.tempo3) {
                    BPM = temposMin[2];
                    tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                    sb_time.setProgress(BPM);
                    setTempo();
                    return true;
                } else if (menuItem.getItemId() == R.id.tempo4) {
                    BPM = temposMin[3];
                    tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                    sb_time.setProgress(BPM);
                    setTempo();
                    return true;
                } else if (menuItem.getItemId() == R.id.tempo5) {
                    BPM = temposMin[4];
                    tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                    sb_time.setProgress(BPM);
                    setTempo();
                    return true;
                } else if (menuItem.getItemId() == R.id.tempo6) {
                    BPM = temposMin[5];
                    tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                    sb_time.setProgress(BPM);
                    setTempo();
                    return true;
                } else if (menuItem.getItemId() == R.id.tempo7) {
                    BPM = temposMin[6];
                    tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                    sb_time.setProgress(BPM);
                    setTempo();
                    return true;
                } else if (menuItem.getItemId() == R.id.tempo8) {
                    BPM = temposMin[7];
                    tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                    sb_time.setProgress(BPM);
                    setTempo();
                    return true;
                } else if (menuItem.getItemId() == R.id.tempo9) {
                    BPM = temposMin[8];
                    tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                    sb_time.setProgress(BPM);
                    setTempo();
                    return true;
                } else if (menuItem.getItemId() == R.id.tempo10) {
                    BPM = temposMin[9];
                    tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                    sb_time.setProgress(BPM);
                    setTempo();
                    return true;
                } else if (menuItem.getItemId() == R.id.tempo11) {
                    BPM = temposMin[10];
                    tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                    sb_time.setProgress(BPM);
                    setTempo();
                    return true;
                } else if (menuItem.getItemId() == R.id.tempo12) {
                    BPM = temposMin[11];
                    tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                    sb_time.setProgress(BPM);
                    setTempo();
                    return true;
                } else if (menuItem.getItemId() == R.id.tempo13) {
                    BPM = temposMin[12];
                    tvBPM.setText(String.valueOf(BPM) + "\nBPM");
                    sb_time.setProgress(BPM);
                    setTempo();
                    return true;
                } else {
                    // Any other item ID is reported as not handled.
                    return false;
                }
            }
        });
        // Inflated from tempo_menu, whose item IDs must be tempo1 to tempo13 for the listener
        // above to react to them.
        popupMenu.inflate(R.menu.tempo_menu);
        popupMenu.show();
    }
}
