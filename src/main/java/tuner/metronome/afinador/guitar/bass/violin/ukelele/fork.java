/*
 * Drives a tuning-fork screen. It keeps the current note (1 to 12, C to B) and octave in static
 * fields and maps them to one index into a 48-entry frequency table and into a matching table of
 * SoundPool sample ids, then loops the matching sample. onCreate must run first, because it
 * creates the pool, loads the samples and builds the id table that every play path reads.
 * onCreateView wires the octave buttons and the twelve note radio buttons so that each one updates
 * the shared note and octave, refreshes the labels and calls startTone. startTone starts, switches
 * or stops the looping stream and rebuilds a media-style notification builder with four broadcast
 * actions. The static upNote, downNote and startToneFromNotification change the pitch using only
 * static state, so they need no view or Context.
 */
package tuner.metronome.afinador.guitar.bass.violin.ukelele;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Every playback and selection field is static, so all instances share it and it outlives any
 * single view. The instance fields hold only widget references, constructor arguments and the
 * channel id.
 */
public class fork extends Fragment {
    //Pagina de diapason

    //Correr el metodo upOctave para subir una octava.
    //Correr el metodo downOctave para bajar una octava.
    //Correr el metodo upNote para subir una nota.
    //Correr el metodo downNote para bajar una nota.

    //A = 440 hz
    public static float[] freqs = { // Frecuencias, de C2 a B5
            65.40f, 69.30f, 73.40f, 77.78f, 82.40f, 87.30f,
            92.50f, 98.00f, 103.80f, 110.00f, 116.50f,
            123.50f, 130.8f, 138.6f, 146.8f, 155.6f,
            164.8f, 174.6f, 185.0f, 196.0f, 207.6f, 220.0f,
            233.1f, 246.9f, 261.6f, 277.2f, 293.7f, 311.1f,
            329.6f, 349.2f, 370.0f, 392.0f, 415.3f, 440.0f,
            466.2f, 493.9f, 523.3f, 554.4f, 587.3f, 622.3f,
            659.3f, 698.5f, 740.0f, 784.0f, 830.6f, 880.0f,
            932.3f, 987.8f};

    /**
     * Sample ids from SoundPool.load, laid out like freqs at index (octave - 2) * 12 + note - 1,
     * so slot 33 holds the A4 sample that matches 440 Hz. The table is rebuilt from the per-note
     * statics at the end of each onCreate.
     */
    public static int[] notes; // Notas de C2 a B5 Es la lista que llenare con las variables int.
    /**
     * Selected semitone, 1 for C through 12 for B. The default 10 together with octave 4 gives
     * index 2 * 12 + 9 = 33, which is the 440 Hz A.
     */
    public static int note = 10;
    /**
     * Label paired with note. It must be updated whenever note changes, by updateNoteText or by
     * the switch and listeners, because the labels and the notification title read it directly.
     */
    public static String noteText = "A";
    /**
     * Upper octave bound, checked with != in upOctave and upNote. Since octave starts at 4 and
     * moves by one step, it stays within 3 to 5, and every lookup lands on indices 12 to 47.
     */
    public static int max_octave = 5;
    /**
     * Lower octave bound, checked with != in downOctave and downNote. The lowest reachable index
     * is therefore (3 - 2) * 12 + 1 - 1 = 12, the C3 slot.
     */
    public static int min_octave = 3;
    /**
     * Per-note sample ids. onCreate loads none of the octave-2 row, so those fields keep the
     * default 0, and the octave bounds never reach them.
     */
    public static int c2,c2s,d2,d2s,e2,f2,f2s,g2,g2s,a2,a2s,b2;
    public static int c3,c3s,d3,d3s,e3,f3,f3s,g3,g3s,a3,a3s,b3;
    public static int c4,c4s,d4,d4s,e4,f4,f4s,g4,g4s,a4,a4s,b4;
    public static int c5,c5s,d5,d5s,e5,f5,f5s,g5,g5s,a5,a5s,b5;
    /**
     * Pool created in onCreate with a single stream, so only one tone sounds at a time.
     */
    public static SoundPool sp;
    /**
     * True while a stream is looping. Both startTone and startToneFromNotification branch on it to
     * choose between starting, switching and stopping.
     */
    public static boolean play;
    /**
     * Stream id returned by the last sp.play and used for stop and pause. A value of 0 means that
     * play call failed.
     */
    public static int idplay;
    /**
     * Current octave. Together with note, it selects both the frequency shown and the sample
     * played.
     */
    public static int octave = 4;
    public static int notificationForkId = 1;
    /**
     * Replaced in startTone after each successful start or switch so that it carries the latest
     * title and frequency. This class builds it but never calls notify with it.
     */
    public static NotificationCompat.Builder builder;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the reply to the
     * notification permission request.
     */
    private static final int REQUEST_NOTIFICATIONS_PERMISSION = 300;
    public static Intent intent;
    /**
     * Shared by createNotificationChannel and the builder. Both must use the same string for the
     * notification to go to the low-importance channel created here.
     */
    public String CHANNEL_ID = "forkNotification";

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM_OCTAVE = "param1";
    private static final String ARG_PARAM_NOTE = "param2";
    private static final String ARG_PARAM_NOTES = "param3";
    private int mParamOctave;
    private int mParamNote;
    private int[] mParamNotes;

    public float freq = 440f;
    public TextView tvFreq;
    public TextView tvOctave;
    public ImageButton ibDownOct;
    public ImageButton ibUpOct;
    public ImageButton ibPlay;
    public RadioButton rbTone1;
    public RadioButton rbTone2;
    public RadioButton rbTone3;
    public RadioButton rbTone4;
    public RadioButton rbTone5;
    public RadioButton rbTone6;
    public RadioButton rbTone7;
    public RadioButton rbTone8;
    public RadioButton rbTone9;
    public RadioButton rbTone10;
    public RadioButton rbTone11;
    public RadioButton rbTone12;

    /**
     * onCreate reads only the sample-id array for its decision; the octave and note are stored but
     * the statics drive the UI.
     */
    public static fork newInstance(int paramOctave, int paramNote, int[] paramNotes) {
        // The id array goes into the bundle as given. A caller who passes a non-zero value at
        // index 47 therefore makes onCreate skip creating the pool and loading samples.
        fork fragment = new fork();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM_OCTAVE, paramOctave);
        args.putInt(ARG_PARAM_NOTE, paramNote);
        args.putIntArray(ARG_PARAM_NOTES, paramNotes);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     * Parameters arrive through the argument bundle instead.
     */
    public fork() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, a 48-slot array of zeros is used, so the index-47 check below always
        // chooses to load the samples.
        if (getArguments() != null) {
            mParamOctave = getArguments().getInt(ARG_PARAM_OCTAVE);
            mParamNote = getArguments().getInt(ARG_PARAM_NOTE);
            mParamNotes = getArguments().getIntArray(ARG_PARAM_NOTES);
        }
        else {
            mParamNotes= new int[]{0,0,0,0,0,0,0,0,0,0,0,0,
                    0,0,0,0,0,0,0,0,0,0,0,0,
                    0,0,0,0,0,0,0,0,0,0,0,0,
                    0,0,0,0,0,0,0,0,0,0,0,0};
        }
        // Index 47 is the B5 slot, and a zero there is taken to mean the pool is not loaded yet.
        // In that case a fresh SoundPool is built and 36 samples for octaves 3 to 5 are loaded.
        // Otherwise the existing static pool and ids are reused.
        if (mParamNotes[47] == 0){
            // The first argument limits the pool to one simultaneous stream, so a new play uses
            // the same single slot.
            sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);

            // load returns an id at once but decodes in the background. A play issued before
            // decoding finishes returns 0, and startTone reports that case with the wait toast.
            a4 = sp.load(requireActivity().getApplicationContext(), R.raw.a4, 1);
            c4 = sp.load(requireActivity().getApplicationContext(), R.raw.c4, 1);
            c4s = sp.load(requireActivity().getApplicationContext(), R.raw.c4s, 1);
            d4 = sp.load(requireActivity().getApplicationContext(), R.raw.d4, 1);
            d4s = sp.load(requireActivity().getApplicationContext(), R.raw.d4s, 1);
            e4 = sp.load(requireActivity().getApplicationContext(), R.raw.e4, 1);
            f4 = sp.load(requireActivity().getApplicationContext(), R.raw.f4, 1);
            f4s = sp.load(requireActivity().getApplicationContext(), R.raw.f4s, 1);
            g4 = sp.load(requireActivity().getApplicationContext(), R.raw.g4, 1);
            g4s = sp.load(requireActivity().getApplicationContext(), R.raw.g4s, 1);
            a4s = sp.load(requireActivity().getApplicationContext(), R.raw.a4s, 1);
            b4 = sp.load(requireActivity().getApplicationContext(), R.raw.b4, 1);

            a3 = sp.load(requireActivity().getApplicationContext(), R.raw.a3, 1);
            c3 = sp.load(requireActivity().getApplicationContext(), R.raw.c3, 1);
            c3s = sp.load(requireActivity().getApplicationContext(), R.raw.c3s, 1);
            d3 = sp.load(requireActivity().getApplicationContext(), R.raw.d3, 1);
            d3s = sp.load(requireActivity().getApplicationContext(), R.raw.d3s, 1);
            e3 = sp.load(requireActivity().getApplicationContext(), R.raw.e3, 1);
            f3 = sp.load(requireActivity().getApplicationContext(), R.raw.f3, 1);
            f3s = sp.load(requireActivity().getApplicationContext(), R.raw.f3s, 1);
            g3 = sp.load(requireActivity().getApplicationContext(), R.raw.g3, 1);
            g3s = sp.load(requireActivity().getApplicationContext(), R.raw.g3s, 1);
            a3s = sp.load(requireActivity().getApplicationContext(), R.raw.a3s, 1);
            b3 = sp.load(requireActivity().getApplicationContext(), R.raw.b3, 1);

            a5 = sp.load(requireActivity().getApplicationContext(), R.raw.a5, 1);
            c5 = sp.load(requireActivity().getApplicationContext(), R.raw.c5, 1);
            c5s = sp.load(requireActivity().getApplicationContext(), R.raw.c5s, 1);
            d5 = sp.load(requireActivity().getApplicationContext(), R.raw.d5, 1);
            d5s = sp.load(requireActivity().getApplicationContext(), R.raw.d5s, 1);
            e5 = sp.load(requireActivity().getApplicationContext(), R.raw.e5, 1);
            f5 = sp.load(requireActivity().getApplicationContext(), R.raw.f5, 1);
            f5s = sp.load(requireActivity().getApplicationContext(), R.raw.f5s, 1);
            g5 = sp.load(requireActivity().getApplicationContext(), R.raw.g5, 1);
            g5s = sp.load(requireActivity().getApplicationContext(), R.raw.g5s, 1);
            a5s = sp.load(requireActivity().getApplicationContext(), R.raw.a5s, 1);
            b5 = sp.load(requireActivity().getApplicationContext(), R.raw.b5, 1);
        }
        // Rebuilt from the statics on every onCreate, after loading whenever loading ran. The
        // order here must match freqs: C to B for each octave from 2 to 5.
        notes = new int[]{c2,c2s,d2,d2s,e2,f2,f2s,g2,g2s,a2,a2s,b2,
                c3,c3s,d3,d3s,e3,f3,f3s,g3,g3s,a3,a3s,b3,
                c4,c4s,d4,d4s,e4,f4,f4s,g4,g4s,a4,a4s,b4,
                c5,c5s,d5,d5s,e5,f5,f5s,g5,g5s,a5,a5s,b5};
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. The request itself is made only while the notification permission
        // is not yet granted.
        getPermissions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_fork, container, false);

        tvFreq = v.findViewById(R.id.tvFreq);
        tvOctave = v.findViewById(R.id.tvOctave);
        ibPlay = v.findViewById(R.id.ibPlay);
        ibUpOct = v.findViewById(R.id.ibUpOct);
        ibDownOct = v.findViewById(R.id.ibDownOct);
        rbTone1 = v.findViewById(R.id.rbTone1);
        rbTone2 = v.findViewById(R.id.rbTone2);
        rbTone3 = v.findViewById(R.id.rbTone3);
        rbTone4 = v.findViewById(R.id.rbTone4);
        rbTone5 = v.findViewById(R.id.rbTone5);
        rbTone6 = v.findViewById(R.id.rbTone6);
        rbTone7 = v.findViewById(R.id.rbTone7);
        rbTone8 = v.findViewById(R.id.rbTone8);
        rbTone9 = v.findViewById(R.id.rbTone9);
        rbTone10 = v.findViewById(R.id.rbTone10);
        rbTone11 = v.findViewById(R.id.rbTone11);
        rbTone12 = v.findViewById(R.id.rbTone12);

        // Restores the check and highlight for the current static note before any listener is
        // attached, so restoring the selection starts no tone. A note outside 1 to 12 matches no
        // case and leaves noteText unchanged.
        switch (note) { // Esto cambia de nota
            case 1:
                rbTone1.setChecked(true);
                rbTone1.setBackground(getResources().getDrawable(R.drawable.tone_button));
                noteText = "C";
                break;
            case 2:
                rbTone2.setChecked(true);
                rbTone2.setBackground(getResources().getDrawable(R.drawable.tone_button));
                noteText = "C#";
                break;
            case 3:
                rbTone3.setChecked(true);
                rbTone3.setBackground(getResources().getDrawable(R.drawable.tone_button));
                noteText = "D";
                break;
            case 4:
                rbTone4.setChecked(true);
                rbTone4.setBackground(getResources().getDrawable(R.drawable.tone_button));
                noteText = "D#";
                break;
            case 5:
                rbTone5.setChecked(true);
                rbTone5.setBackground(getResources().getDrawable(R.drawable.tone_button));
                noteText = "E";
                break;
            case 6:
                rbTone6.setChecked(true);
                rbTone6.setBackground(getResources().getDrawable(R.drawable.tone_button));
                noteText = "F";
                break;
            case 7:
                rbTone7.setChecked(true);
                rbTone7.setBackground(getResources().getDrawable(R.drawable.tone_button));
                noteText = "F#";
                break;
            case 8:
                rbTone8.setChecked(true);
                rbTone8.setBackground(getResources().getDrawable(R.drawable.tone_button));
                noteText = "G";
                break;
            case 9:
                rbTone9.setChecked(true);
                rbTone9.setBackground(getResources().getDrawable(R.drawable.tone_button));
                noteText = "G#";
                break;
            case 10:
                rbTone10.setChecked(true);
                rbTone10.setBackground(getResources().getDrawable(R.drawable.tone_button));
                noteText = "A";
                break;
            case 11:
                rbTone11.setChecked(true);
                rbTone11.setBackground(getResources().getDrawable(R.drawable.tone_button));
                noteText = "A#";
                break;
            case 12:
                rbTone12.setChecked(true);
                rbTone12.setBackground(getResources().getDrawable(R.drawable.tone_button));
                noteText = "B";
                break;
        }

        // With the defaults, octave 4 and note 10, the index is 33, so the label reads 440.0Hz and
        // the octave text reads A4.
        tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
        tvOctave.setText(noteText + String.valueOf(octave));

        if(play){
            startTone(notes[(octave - 2) * 12 + note - 1],true);
        }

        // The play button passes true, so startTone starts the tone when idle and stops it when a
        // tone is already looping.
        ibPlay.setOnClickListener(new Button.OnClickListener() { public void onClick(View v){
            int i = notes[(octave - 2) * 12 + note - 1];
            startTone(i,true);
        }});

        // upOctave updates octave and the tone first, and the labels are refreshed from the new
        // value afterwards. At octave 5 the octave stays the same, but the tone call and label
        // refresh still run.
        ibUpOct.setOnClickListener(new Button.OnClickListener() { public void onClick(View v){
            upOctave();
            tvOctave.setText(noteText + String.valueOf(octave));
            tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
        }});

        // Mirror of the up button. At octave 3 the value stays the same and the labels show the
        // same pitch again.
        ibDownOct.setOnClickListener(new Button.OnClickListener() { public void onClick(View v){
            downOctave();
            tvOctave.setText(noteText + String.valueOf(octave));
            tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
        }});
        // Position i in this array is note i + 1, which is the mapping setFalse relies on when it
        // skips selectedTone - 1.
        final RadioButton[] rbTones = {rbTone1,rbTone2,rbTone3,rbTone4,rbTone5,rbTone6,
                rbTone7,rbTone8,rbTone9,rbTone10,rbTone11,rbTone12};

        // Each listener acts only when its button becomes checked. The unchecks that setFalse
        // makes call these listeners back with false, and they return without doing anything. The
        // twelve listeners differ only in the note number and the label.
        rbTone1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton button,boolean buttoncheck){
                        if (buttoncheck) {
                            // setFalse unchecks and dims the other eleven buttons, which keeps
                            // exactly one tone button checked and highlighted.
                            setFalse(1,rbTones);
                            rbTone1.setBackground(getResources().getDrawable(R.drawable.tone_button));
                            note = 1;
                            noteText = "C";
                            tvOctave.setText(noteText + String.valueOf(octave));
                            // startTone is called with false here. While a tone plays, the stream
                            // switches to the new sample. While idle, it falls to the stop branch
                            // and stays silent.
                            startTone(notes[(octave - 2) * 12 + note - 1],false);
                            tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
                        }}});

        rbTone2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button,boolean buttoncheck){
                if (buttoncheck) {
                    setFalse(2,rbTones);
                    rbTone2.setBackground(getResources().getDrawable(R.drawable.tone_button));
                    note = 2;
                    noteText = "C#";
                    tvOctave.setText(noteText + String.valueOf(octave));
                    startTone(notes[(octave - 2) * 12 + note - 1],false);
                    tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
                }}});

        rbTone3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button,boolean buttoncheck){
                if (buttoncheck) {
                    setFalse(3,rbTones);
                    rbTone3.setBackground(getResources().getDrawable(R.drawable.tone_button));
                    note = 3;
                    noteText = "D";
                    tvOctave.setText(noteText + String.valueOf(octave));
                    startTone(notes[(octave - 2) * 12 + note - 1],false);
                    tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
                }}});

        rbTone4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button,boolean buttoncheck){
                if (buttoncheck) {
                    setFalse(4,rbTones);
                    rbTone4.setBackground(getResources().getDrawable(R.drawable.tone_button));
                    note = 4;
                    noteText = "D#";
                    tvOctave.setText(noteText + String.valueOf(octave));
                    startTone(notes[(octave - 2) * 12 + note - 1],false);
                    tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
                }}});

        rbTone5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button,boolean buttoncheck){
                if (buttoncheck) {
                    setFalse(5,rbTones);
                    rbTone5.setBackground(getResources().getDrawable(R.drawable.tone_button));
                    note = 5;
                    noteText = "E";
                    tvOctave.setText(noteText + String.valueOf(octave));
                    startTone(notes[(octave - 2) * 12 + note - 1],false);
                    tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
                }}});

        rbTone6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button,boolean buttoncheck){
                if (buttoncheck) {
                    setFalse(6,rbTones);
                    rbTone6.setBackground(getResources().getDrawable(R.drawable.tone_button));
                    note = 6;
                    noteText = "F";
                    tvOctave.setText(noteText + String.valueOf(octave));
                    startTone(notes[(octave - 2) * 12 + note - 1],false);
                    tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
                }}});

        rbTone7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button,boolean buttoncheck){
                if (buttoncheck) {
                    setFalse(7,rbTones);
                    rbTone7.setBackground(getResources().getDrawable(R.drawable.tone_button));
                    note = 7;
                    noteText = "F#";
                    tvOctave.setText(noteText + String.valueOf(octave));
                    startTone(notes[(octave - 2) * 12 + note - 1],false);
                    tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
                }}});

        rbTone8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button,boolean buttoncheck){
                if (buttoncheck) {
                    setFalse(8,rbTones);
                    rbTone8.setBackground(getResources().getDrawable(R.drawable.tone_button));
                    note = 8;
                    noteText = "G";
                    tvOctave.setText(noteText + String.valueOf(octave));
                    startTone(notes[(octave - 2) * 12 + note - 1],false);
                    tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
                }}});

        rbTone9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button,boolean buttoncheck){
                if (buttoncheck) {
                    setFalse(9,rbTones);
                    rbTone9.setBackground(getResources().getDrawable(R.drawable.tone_button));
                    note = 9;
                    noteText = "G#";
                    tvOctave.setText(noteText + String.valueOf(octave));
                    startTone(notes[(octave - 2) * 12 + note - 1],false);
                    tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
                }}});

        rbTone10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button,boolean buttoncheck){
                if (buttoncheck) {
                    setFalse(10,rbTones);
                    rbTone10.setBackground(getResources().getDrawable(R.drawable.tone_button));
                    note = 10;
                    noteText = "A";
                    tvOctave.setText(noteText + String.valueOf(octave));
                    startTone(notes[(octave - 2) * 12 + note - 1],false);
                    tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
                }}});

        rbTone11.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button,boolean buttoncheck){
                if (buttoncheck) {
                    setFalse(11,rbTones);
                    rbTone11.setBackground(getResources().getDrawable(R.drawable.tone_button));
                    note = 11;
                    noteText = "A#";
                    tvOctave.setText(noteText + String.valueOf(octave));
                    startTone(notes[(octave - 2) * 12 + note - 1],false);
                    tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
                }}});

        rbTone12.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button,boolean buttoncheck){
                if (buttoncheck) {
                    setFalse(12,rbTones);
                    rbTone12.setBackground(getResources().getDrawable(R.drawable.tone_button));
                    note = 12;
                    noteText = "B";
                    tvOctave.setText(noteText + String.valueOf(octave));
                    startTone(notes[(octave - 2) * 12 + note - 1],false);
                    tvFreq.setText(String.valueOf(freqs[(octave - 2) * 12 + note - 1]) + "Hz");
                }}});

        return v;
    }

    /**
     * Only API 33 and later have a runtime notification permission, so on older releases nothing
     * is requested.
     */
    private void getPermissions(){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireActivity().getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS)!= PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_NOTIFICATIONS_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //Granted
            }
        }
    }

    /**
     * Creating a channel whose id already exists does not change its importance. Repeated calls
     * from startTone therefore keep the first settings.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name_fork);
            String description = getString(R.string.channel_description_fork);
            // Low importance means the ongoing notification appears without making a sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = requireActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Raises the octave unless it is already at max_octave, then retargets the tone with false.
     * That switches a playing stream and leaves a stopped one silent. The caller refreshes the
     * labels afterwards.
     */
    public void upOctave(){
        if(octave != max_octave){
            octave++;
        }
        // The index is recomputed after the octave change. For example, note 10 moving from octave
        // 4 to octave 5 gives 3 * 12 + 9 = 45, the A5 sample.
        startTone(notes[(octave - 2) * 12 + note - 1],false);
    }

    /**
     * Same as upOctave in the other direction, bounded by min_octave. For example, note 10 at
     * octave 4 becomes index 21, the A3 sample.
     */
    public void downOctave(){
        if(octave != min_octave){
            octave--;
        }
        startTone(notes[(octave - 2) * 12 + note - 1],false);
    }

    /**
     * Steps one semitone up and wraps from B to C of the next octave. At B5 neither value changes.
     * For example, note 12 at octave 3 becomes note 1 at octave 4, which is index 24, the C4
     * sample.
     */
    public static void upNote() {
        if(note < 12){
            note += 1;
        }else{
            if(octave != max_octave){
                note = 1;
                octave += 1;
            }
        }
        // noteText must be refreshed before playback because the labels read it.
        updateNoteText();
        // Goes through startToneFromNotification rather than startTone because this static method
        // has no fragment instance or Context to pass on.
        startToneFromNotification(notes[(octave - 2) * 12 + note - 1],false);
    }

    /**
     * Steps one semitone down and wraps from C to B of the previous octave. At C3 nothing changes.
     * For example, note 1 at octave 5 becomes note 12 at octave 4, which is index 35, the B4
     * sample.
     */
    public static void downNote() {
        if(note > 1){
            note -= 1;
        }else{
            if(octave != min_octave){
                note = 12;
                octave -= 1;
            }
        }
        updateNoteText();
        startToneFromNotification(notes[(octave - 2) * 12 + note - 1],false);
    }

    /**
     * Maps note 1 to 12 to a sharp-based label. Any other value leaves the previous label in
     * place.
     */
    public static void updateNoteText() {
        switch (note){
            case 1:
                noteText = "C";
                break;
            case 2:
                noteText = "C#";
                break;
            case 3:
                noteText = "D";
                break;
            case 4:
                noteText = "D#";
                break;
            case 5:
                noteText = "E";
                break;
            case 6:
                noteText = "F";
                break;
            case 7:
                noteText = "F#";
                break;
            case 8:
                noteText = "G";
                break;
            case 9:
                noteText = "G#";
                break;
            case 10:
                noteText = "A";
                break;
            case 11:
                noteText = "A#";
                break;
            case 12:
                noteText = "B";
                break;
        }
    }

    /**
     * Counterpart of startTone that needs no Context: it drives only the SoundPool and the play
     * flag and builds no notification. The play arguments are full volume on both channels,
     * priority 1, loop -1 (repeat until stopped) and rate 1.
     */
    public static void startToneFromNotification(int i, boolean b) {
        // When idle and asked to play, it starts looping the sample. play is set only if the pool
        // returned a non-zero stream id.
        if(!play && b) {//Play true pero play false
            idplay = sp.play(i, 1, 1, 1, -1, 1);
            if(idplay!=0) play = true;
        }else if(play && !b){//Play true y play false
            // When a tone is playing and b is false, the old stream is stopped before the new
            // sample starts, so the single stream slot is reused.
            sp.stop(idplay);
            idplay = sp.play(i, 1, 1, 1, -1, 1);
            if (idplay != 0)
                play = true;

        }else{
            // In the remaining two cases, the new sample is started, play is then set false and
            // the stream is paused. The call therefore ends with the new pitch loaded but not
            // sounding.
            sp.stop(idplay);
            idplay = sp.play(i, 1, 1, 1, -1, 1);
            if (idplay != 0)
                play = true;

            play=false;
            sp.pause(idplay);
        }
    }

    //Play, es un boolean que me pregunta si play esta activado (true) o desactivado (false)
    public void startTone(int i, boolean p) {
        // When idle and p is true, which comes from the play button, it starts looping the sample.
        // On success it sets up the channel and rebuilds the notification builder.
        if(!play && p) {//Play true pero play false
            // Returns 0 when the sample has not finished decoding or cannot be played, and that
            // case falls through to the wait toast below.
            idplay = sp.play(i, 1, 1, 1, -1, 1);
            if(idplay!=0){
                play = true;

                // On API 26 and later, the channel must exist before a notification on CHANNEL_ID
                // can be shown.
                createNotificationChannel();
                // Create an explicit intent for an Activity in your app
                intent = new Intent(requireActivity().getApplicationContext(), MainActivity.class);
                intent.putExtra("frgToLoad", "forkFragment");

                // All four action intents go to the same receiver and differ only in the action
                // extra.
                Intent playIntent = new Intent(requireActivity().getApplicationContext(), ActionReceiver.class);
                playIntent.putExtra("action","actionplayFork");

                Intent closeIntent = new Intent(requireActivity().getApplicationContext(), ActionReceiver.class);
                closeIntent.putExtra("action","actioncloseFork");

                Intent upIntent = new Intent(requireActivity().getApplicationContext(), ActionReceiver.class);
                upIntent.putExtra("action", "actionupNote");

                Intent downIntent = new Intent(requireActivity().getApplicationContext(), ActionReceiver.class);
                downIntent.putExtra("action", "actiondownNote");

                PendingIntent downPendingIntent;
                PendingIntent playPendingIntent;
                PendingIntent upPendingIntent;
                PendingIntent closePendingIntent;

                // FLAG_IMMUTABLE exists from API 23, so older releases get only
                // FLAG_UPDATE_CURRENT.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The request codes 0 to 3 keep the four PendingIntents apart. Intents that
                    // differ only in extras count as the same, so with one code
                    // FLAG_UPDATE_CURRENT would overwrite one action's extras with another's.
                    downPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 0, downIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    playPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    upPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 2, upIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    closePendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 3, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    downPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 0, downIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    playPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    upPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 2, upIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    closePendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 3, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // The title and text come from the current note, octave and freqs entry, for
                // example A4 and 440.0 Hz for the defaults. setOngoing keeps the notification from
                // being swiped away, and compact view index 1 shows the play action.
                builder = new NotificationCompat.Builder(requireActivity().getApplicationContext(), CHANNEL_ID)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.ic_sound_fork32)
                        .setContentTitle(noteText + octave)
                        .setContentText(freqs[(octave - 2) * 12 + note - 1] + " Hz")
                        .setOngoing(true)
                        // Add an action
                        .addAction(R.drawable.ic_minus, getResources().getString(R.string.downMButton), downPendingIntent)
                        .addAction(R.drawable.ic_play_and_pause_button, getResources().getString(R.string.playMButton), playPendingIntent)
                        .addAction(R.drawable.ic_add, getResources().getString(R.string.upMButton), upPendingIntent)
                        .addAction(R.drawable.ic_cancel, getResources().getString(R.string.closeMButton), closePendingIntent)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(1));
            }else{
                // A zero stream id leaves play false and idplay at 0, and the only visible effect
                // is this toast.
                Toast.makeText(requireActivity().getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
            }
        }else if(play && !p){//Play true y play false
            // When a tone is playing and p is false, which comes from a note or octave change, it
            // stops the old stream and loops the newly selected sample.
            sp.stop(idplay);
            idplay = sp.play(i, 1, 1, 1, -1, 1);
            if (idplay != 0) {
                play = true;

                // Rebuilding the builder here makes the title and frequency reflect the new pitch.
                createNotificationChannel();
                // Create an explicit intent for an Activity in your app
                intent = new Intent(requireActivity().getApplicationContext(), MainActivity.class);
                intent.putExtra("frgToLoad", "forkFragment");

                Intent playIntent = new Intent(requireActivity().getApplicationContext(), ActionReceiver.class);
                playIntent.putExtra("action","actionplayFork");

                Intent closeIntent = new Intent(requireActivity().getApplicationContext(), ActionReceiver.class);
                closeIntent.putExtra("action","actioncloseFork");

                Intent upIntent = new Intent(requireActivity().getApplicationContext(), ActionReceiver.class);
                upIntent.putExtra("action", "actionupNote");

                Intent downIntent = new Intent(requireActivity().getApplicationContext(), ActionReceiver.class);
                downIntent.putExtra("action", "actiondownNote");

                PendingIntent downPendingIntent;
                PendingIntent playPendingIntent;
                PendingIntent upPendingIntent;
                PendingIntent closePendingIntent;

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    downPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 0, downIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    playPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    upPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 2, upIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    closePendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 3, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    downPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 0, downIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    playPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    upPendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 2, upIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    closePendingIntent = PendingIntent.getBroadcast(requireActivity().getApplicationContext(), 3, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                builder = new NotificationCompat.Builder(requireActivity().getApplicationContext(), CHANNEL_ID)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.ic_sound_fork32)
                        .setContentTitle(noteText + octave)
                        .setContentText(freqs[(octave - 2) * 12 + note - 1] + " Hz")
                        .setOngoing(true)
                        // Add an action
                        .addAction(R.drawable.ic_minus, getResources().getString(R.string.downMButton), downPendingIntent)
                        .addAction(R.drawable.ic_play_and_pause_button, getResources().getString(R.string.playMButton), playPendingIntent)
                        .addAction(R.drawable.ic_add, getResources().getString(R.string.upMButton), upPendingIntent)
                        .addAction(R.drawable.ic_cancel, getResources().getString(R.string.closeMButton), closePendingIntent)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(1));
            }else{
                // Same wait message as in the start branch, shown when the pool returns no stream
                // id.
                Toast.makeText(requireActivity().getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
            }
        }else{
            // Reached when a tone is playing and p is true, which makes the play button a toggle.
            // It is also reached when idle with p false, where nothing was sounding and the tone
            // stays off.
            play = false;
            sp.stop(idplay);
        }
    }

    /**
     * Unchecks every button except the one at selectedTone - 1 and gives each of them the off
     * background. selectedTone is 1-based, like note.
     */
    public void setFalse(int selectedTone,RadioButton[] rbTones){
        for (int i=0;i<rbTones.length;i++){
            if(i != selectedTone-1){
                // Unchecking fires that button's listener with false, and the listener returns
                // without changing note or sound.
                rbTones[i].setChecked(false);
                rbTones[i].setBackground(getResources().getDrawable(R.drawable.tone_button_off));
            }
        }
    }

}
