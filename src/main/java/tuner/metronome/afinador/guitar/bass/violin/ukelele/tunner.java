/*
 * Listens to the microphone and shows the nearest piano note, its frequency and a cent-offset
 * needle. onCreate builds an 88-key table around A4, chooses sample rate, encoding and buffer
 * size, and precomputes FFT twiddles for that length; onResume, once RECORD_AUDIO is granted,
 * starts a capture thread matching the encoding. Each pass reads a block, maps it to [0,1],
 * measures RMS and, above vol_threshold, takes an FFT magnitude, picks the peak bin between
 * min_freq and max_freq and converts it to Hz, key and cents. Results reach the views via
 * runOnUiThread, where animate steps the needle in 5-cent spans. Threads stop through
 * mShouldContinue and captureNumber.
 */
package tuner.metronome.afinador.guitar.bass.violin.ukelele;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Lifecycle order matters: onCreate builds the note and FFT tables before any view exists,
 * onCreateView binds the views and loads the animations, onStart asks for the microphone, and
 * onResume starts capture; the capture threads touch views only through runOnUiThread.
 */
public class tunner extends Fragment implements LifecycleObserver {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private static final String LOG_TAG = "AudioRecordTest";
    // Requesting permission to RECORD_AUDIO
    private boolean permissionToRecordAccepted = false;
    /**
     * Single-entry array handed to requestPermissions, so grantResults[0] in the result callback
     * refers to RECORD_AUDIO.
     */
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};

    /**
     * Read once when the fragment is constructed; below API 23 get_parameters picks 16-bit
     * samples, and the float loop skips its read.
     */
    int android_version = android.os.Build.VERSION.SDK_INT;
    int channel_config = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Set by getValidSampleRate to the first rate in its list that AudioRecord accepts; stays 0 if
     * none is accepted on the first call.
     */
    int SAMPLE_RATE;
    /**
     * An AudioFormat encoding constant; it sets the bytes per sample in getBufferSize and decides
     * which capture loop onResume and the permission callback start.
     */
    int encoding;
    /**
     * Recorder buffer size in bytes, one of the powers of two tried by getBufferSize.
     */
    int bufferSize;
    /**
     * Samples per read and FFT length: bufferSize divided by the encoding's byte width, e.g.
     * 262144 bytes of float samples gives 65536.
     */
    int samples;
    /**
     * Width of one FFT bin in Hz, SAMPLE_RATE / samples; at 44100 Hz and 65536 samples it is about
     * 0.673 Hz.
     */
    float final_resolution;
    /**
     * Twiddle tables of length samples/2 built by trigonometric_arrays; the three FFT routines
     * read them, so the array they transform must have exactly samples entries.
     */
    double[] cos;
    double[] sin;
    /**
     * Reference pitch for A4 in Hz; every entry of the note table scales with it.
     */
    int A4 = 440;
    /**
     * Limits for the A4 buttons: upA4Freq and downA4Freq stop changing A4 at these values.
     */
    int minA4 = 430;
    int maxA4 = 450;
    /**
     * Upper bound in Hz on bin width; getBufferSize takes the first buffer whose
     * SAMPLE_RATE/samples is at or below it.
     */
    float freq_res_tolerance = 0.8f;
    /**
     * Lower edge of the peak search band; max_amplitude_index_* turns it into a bin index by
     * dividing by final_resolution.
     */
    float min_freq = 55; //hace referencia a A1
    /**
     * Upper edge of the peak search band, converted to a bin index the same way.
     */
    float max_freq = 1396.913f; //hace referencia a F6

    /**
     * Compared with the RMS of the signal mapped to [0,1]. A silent float buffer maps every sample
     * to 0.5, so its RMS is exactly 0.5, just below this value.
     */
    float vol_threshold = 0.500007f;
    /**
     * Written by process_short, process_float and process_floatApprox; the capture loops copy it
     * to a local straight after the call.
     */
    float RMS;

    /**
     * Frequencies of the 88 piano keys, index 0 for A0 up to index 87 for C8, filled by
     * pianoFreqs.
     */
    float[] freqValues = new float[88];
    /**
     * Names matching freqValues index for index, e.g. index 48 is "A 4".
     */
    String[] freqNames = new String[88];

    private String mParam1;
    private String mParam2;

    /**
     * Bound in onCreateView; the capture threads change these views only inside runOnUiThread
     * runnables.
     */
    public TextView tv_note;
    public TextView tv_freq;
    public TextView tvA4;
    public ImageButton ibUpA4;
    public ImageButton ibDownA4;
    public ImageView iv_vol;
    public ImageView iv_mic;
    public ImageView iv_tunner_bar;

    Animation animLeftRight;

    Animation p50_to_p45;
    Animation p45_to_p40;
    Animation p40_to_p35;
    Animation p35_to_p30;
    Animation p30_to_p25;
    Animation p25_to_p20;
    Animation p20_to_p15;
    Animation p15_to_p10;
    Animation p10_to_p5;
    Animation p5_to_zero;

    Animation zero_to_p5;
    Animation p5_to_p10;
    Animation p10_to_p15;
    Animation p15_to_p20;
    Animation p20_to_p25;
    Animation p25_to_p30;
    Animation p30_to_p35;
    Animation p35_to_p40;
    Animation p40_to_p45;
    Animation p45_to_p50;

    Animation m50_to_m45;
    Animation m45_to_m40;
    Animation m40_to_m35;
    Animation m35_to_m30;
    Animation m30_to_m25;
    Animation m25_to_m20;
    Animation m20_to_m15;
    Animation m15_to_m10;
    Animation m10_to_m5;
    Animation m5_to_zero;

    Animation zero_to_m5;
    Animation m5_to_m10;
    Animation m10_to_m15;
    Animation m15_to_m20;
    Animation m20_to_m25;
    Animation m25_to_m30;
    Animation m30_to_m35;
    Animation m35_to_m40;
    Animation m40_to_m45;
    Animation m45_to_m50;

    /**
     * animations[i] moves the needle from -50+5i to -45+5i cents; backwardAnimations[i] covers the
     * same 5-cent span in the opposite direction, so one index names one span in both arrays.
     */
    Animation[] animations;
    Animation[] backwardAnimations;

    /**
     * Run flag shared by all capture threads: onResume sets it, onPause clears it, and the loops
     * test it before and after each read and between the analysis steps.
     */
    public static boolean mShouldContinue = false;
    /**
     * Numbers each capture thread as it starts. A loop goes on only while its number is the
     * newest, so a thread still blocked in a read when another one starts ends at its next check.
     */
    static volatile int captureNumber = 0;

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and take no arguments.
     */
    public tunner() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the argument bundle, which onCreate reads back into mParam1 and
     * mParam2.
     */
    public static tunner newInstance(String param1, String param2) {
        tunner fragment = new tunner();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        pianoFreqs();
        // Order matters: get_parameters sets samples, and trigonometric_arrays sizes the twiddle
        // tables from it; with samples still 0 the tables would have length 0.
        get_parameters();
        trigonometric_arrays(samples);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_tunner, container, false);
        tv_note = root.findViewById(R.id.tv_note);
        tv_freq = root.findViewById(R.id.tv_freq);
        tvA4 = root.findViewById(R.id.tvA4);
        ibUpA4 = root.findViewById(R.id.ibUpA4);
        ibDownA4 = root.findViewById(R.id.ibDownA4);
        iv_vol = root.findViewById(R.id.iv_vol);
        iv_mic = root.findViewById(R.id.iv_mic);
        iv_tunner_bar = root.findViewById(R.id.iv_tunner_bar);

        // Label mirrors A4; each button handler below refreshes it after a change.
        tvA4.setText("A4 = " + A4 + "Hz");

        // Each press moves A4 by 1 Hz within 430 to 450 and rebuilds the note table, so later
        // readings are named and scored against the new reference.
        ibUpA4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upA4Freq();
                tvA4.setText("A4 = " + A4 + "Hz");
            }
        });

        ibDownA4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downA4Freq();
                tvA4.setText("A4 = " + A4 + "Hz");
            }
        });

        // Loading needs the activity context, available here; animate relies on both animation
        // arrays being filled.
        loadAnimations();

        return root;
    }

    @Override
    public void onAttach(Context cont){
        super.onAttach(cont);
        // Observes the host activity's lifecycle so onCreateEvent runs when the activity reaches
        // ON_CREATE.
        requireActivity().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void onCreateEvent(){
        // Deregisters at once, so the observer reacts to that single event only.
        requireActivity().getLifecycle().removeObserver(this);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Asks only when the permission is missing; on a grant, onRequestPermissionsResult starts
        // the capture, or leaves it to onResume when the grant comes while the fragment is paused.
        getPermissions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is raised before the thread starts so the new loop's first check passes.
        mShouldContinue = true;
        if (ContextCompat.checkSelfPermission(requireActivity().getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // The loop must match encoding, since AudioRecord reads into a short array for 16-bit
            // samples and a float array for float samples.
            if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                recordAudio_float();
            } else {
                recordAudio_short();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag lets the running loop leave after its current blocking read and
        // release the recorder; the read itself is not interrupted.
        mShouldContinue = false;
    }

    private void loadAnimations(){

        // Every animation is loaded with the application context, so none keeps a reference to the
        // activity.
        animLeftRight = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.left_right);

        //Hacia la derecha
        m50_to_m45  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m50_to_m45);
        m45_to_m40  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m45_to_m40);
        m40_to_m35  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m40_to_m35);
        m35_to_m30  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m35_to_m30);
        m30_to_m25  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m30_to_m25);
        m25_to_m20  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m25_to_m20);
        m20_to_m15  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m20_to_m15);
        m15_to_m10  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m15_to_m10);
        m10_to_m5   = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m10_to_m5);
        m5_to_zero  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m5_to_zero);
        zero_to_p5  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.zero_to_p5);
        p5_to_p10   = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p5_to_p10);
        p10_to_p15  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p10_to_p15);
        p15_to_p20  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p15_to_p20);
        p20_to_p25  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p20_to_p25);
        p25_to_p30  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p25_to_p30);
        p30_to_p35  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p30_to_p35);
        p35_to_p40  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p35_to_p40);
        p40_to_p45  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p40_to_p45);
        p45_to_p50  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p45_to_p50);

        // Ordered from -50 to +45 by starting cent, so index = (start + 50) / 5; the step starting
        // at -10 is index 8, m10_to_m5.
        animations = new Animation[]{ m50_to_m45,  m45_to_m40,  m40_to_m35,  m35_to_m30,  m30_to_m25,  m25_to_m20,  m20_to_m15,  m15_to_m10,  m10_to_m5,  m5_to_zero,  zero_to_p5 ,  p5_to_p10,  p10_to_p15,  p15_to_p20,  p20_to_p25,  p25_to_p30,  p30_to_p35,  p35_to_p40,  p40_to_p45,  p45_to_p50};

        //Hacia la izquierda
        m45_to_m50  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m45_to_m50);
        m40_to_m45  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m40_to_m45);
        m35_to_m40  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m35_to_m40);
        m30_to_m35  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m30_to_m35);
        m25_to_m30  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m25_to_m30);
        m20_to_m25  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m20_to_m25);
        m15_to_m20  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m15_to_m20);
        m10_to_m15  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m10_to_m15);
        m5_to_m10   = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.m5_to_m10);
        zero_to_m5  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.zero_to_m5);
        p5_to_zero  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p5_to_zero);
        p10_to_p5   = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p10_to_p5);
        p15_to_p10  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p15_to_p10);
        p20_to_p15  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p20_to_p15);
        p25_to_p20  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p25_to_p20);
        p30_to_p25  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p30_to_p25);
        p35_to_p30  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p35_to_p30);
        p40_to_p35  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p40_to_p35);
        p45_to_p40  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p45_to_p40);
        p50_to_p45  = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.p50_to_p45);

        // Same indexing as animations: index 10 is p5_to_zero, the reverse of zero_to_p5 at index
        // 10 above.
        backwardAnimations = new Animation[]{ m45_to_m50,  m40_to_m45,  m35_to_m40,  m30_to_m35,  m25_to_m30,  m20_to_m25,  m15_to_m20,  m10_to_m15,  m5_to_m10,  zero_to_m5,  p5_to_zero ,  p10_to_p5,  p15_to_p10,  p20_to_p15,  p25_to_p20,  p30_to_p25,  p35_to_p30,  p40_to_p35,  p45_to_p40,  p50_to_p45};

    }

    /**
     * Math.round on a float gives the nearest int with halves rounded up: 12 becomes 10, 13
     * becomes 15, and -12.5 becomes -10.
     */
    private int round2ClosestMultipleOf5(float cents){
        return 5 * (Math.round(cents/5));
    }

    /**
     * Weights for n steps falling linearly from 1: n=4 gives 1, 0.75, 0.5 and 0.25. For n of 1, 0
     * or less the list holds the single weight 1.0.
     */
    private ArrayList<Float> createDistributionVectorLinearlyDecreasing(int n){
        ArrayList<Float> result = new ArrayList<>();

        if(n > 1){
            float constant =  1/(float) n;

            for(int i=0; i<n; i++){
                result.add(constant * (n-i));
            }

        }else {
            result.add(1.0f);
        }

        return result;
    }

    /**
     * Each weight is multiplied by delayRate*(i+1) and the products are scaled to add up to
     * totalDuration. With the n=4 weights the products are r, 1.5r, 1.5r and r, sum 5r, so 500 ms
     * splits into 100, 150, 150 and 100; delayRate cancels out. Rounding can shift the sum by a
     * millisecond or so, and a zero delayRate makes every part 0, since NaN rounds to 0.
     */
    private ArrayList<Integer> getDurationsArrayList(ArrayList<Float> v1, int delayRate, int totalDuration){

        ArrayList<Float> realDurations = new ArrayList<>();
        ArrayList<Integer> results = new ArrayList<>();
        float sum = 0;

        for(int i=0; i<v1.size(); i++){
            float multiplication = (v1.get(i) * (delayRate * (i+1)));
            sum += multiplication;
            realDurations.add(multiplication);
        }

        for(int i=0; i<realDurations.size(); i++) {
            results.add(Math.round(totalDuration * realDurations.get(i) / sum));
        }

        return results;
    }

    /**
     * Moves the needle image from previousCents to nowCents as a chain of 5-cent steps whose
     * lengths add up to about tunningTimeMillis. Both values must be multiples of 5 within
     * -50..50, which round2ClosestMultipleOf5 of a clamped getCents result provides.
     */
    private void animate(int previousCents, int nowCents, int tunningTimeMillis){
        // E.g. -10 to 5 is 3 steps. Equal values give 0 steps; then no span is selected below and
        // nothing is started.
        int animationNumbers = Math.abs(nowCents - previousCents) / 5;

        int tunningTimePerAnimation = Math.round((float)tunningTimeMillis/(float)animationNumbers);
        Log.i("durationPerAnimation: ", String.valueOf(tunningTimePerAnimation));

        // For the 3-step example over 300 ms the weights 1, 2/3 and 1/3 become durations of 90,
        // 120 and 90 ms.
        ArrayList<Float> distribution = createDistributionVectorLinearlyDecreasing(animationNumbers);
        ArrayList<Integer> animationsDuration = getDurationsArrayList(distribution, tunningTimePerAnimation, tunningTimeMillis);

        ArrayList<Animation> currentAnimations = new ArrayList<>();
        int minCents, maxCents;
        // centValue walks the span starts -50, -45, ..., 45 in step with index i.
        int centValue = -50;

        if(previousCents < nowCents){
            minCents = previousCents;
            maxCents = nowCents;
        }else{
            minCents = nowCents;
            maxCents = previousCents;
        }

        for(int i=0; i<animations.length; i++){

            // Spans starting in [min, max) are taken; for -10 to 5 that is -10, -5 and 0, indexes
            // 8 to 10.
            if(centValue >= minCents && centValue < maxCents){

                // When the new reading is above the shown one, the needle moves up with forward
                // steps; otherwise it uses reverse steps.
                if(previousCents < nowCents){
                    currentAnimations.add(animations[i]);
                }else {
                    currentAnimations.add(backwardAnimations[i]);
                }

            }else if(centValue >= maxCents){
                // Spans come in rising order, so nothing past maxCents can match.
                break;
            }

            centValue += 5;
        }

        // Each step starts when the steps before it have run, after the sum of their durations.
        int delay = 0;
        for(int i=0; i<currentAnimations.size(); i++){

            final Animation currentAnimation;

            // Downward moves play the picked reverse steps from the highest span down: 5 to -10
            // runs p5_to_zero, zero_to_m5, then m5_to_m10.
            if(previousCents < nowCents) {
                currentAnimation = currentAnimations.get(i);
            }else{
                currentAnimation = currentAnimations.get(currentAnimations.size() - 1 - i);
            }

            // The shared Animation objects are reconfigured here, so each animate call overrides
            // the durations set by the previous one; fill-after keeps the needle at each step's
            // end until the next step starts.
            currentAnimation.setDuration(animationsDuration.get(i));
            currentAnimation.setFillAfter(true);

            // The first step starts at once; later ones are posted on the view with the running
            // delay.
            if(i==0) {
                iv_tunner_bar.startAnimation(currentAnimation);
            }else{
                iv_tunner_bar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        iv_tunner_bar.startAnimation(currentAnimation);
                    }
                }, delay);
            }
            delay += animationsDuration.get(i);
        }
    }

    public void upA4Freq(){
        // Stops at maxA4; pianoFreqs runs only when A4 actually changed.
        if (A4 < maxA4){
            A4++;
            pianoFreqs();
        }
    }

    public void downA4Freq(){
        // Stops at minA4; pianoFreqs runs only when A4 actually changed.
        if (A4 > minA4){
            A4--;
            pianoFreqs();
        }
    }

    /**
     * Requests RECORD_AUDIO only when not yet granted; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void getPermissions(){
        if (ContextCompat.checkSelfPermission(requireActivity().getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    permissions,
                    REQUEST_RECORD_AUDIO_PERMISSION
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Make sure it's our original RECORD_AUDIO request
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // A denial, or an empty result array, switches the views to the no-microphone
            // messages.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // onResume starts the capture when the grant comes while the fragment is paused.
                if (!isResumed()) return;
                // Same encoding-based choice of capture loop as in onResume.
                if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                    recordAudio_float();
                } else {
                    recordAudio_short();
                }
            } else {
                iv_mic.setImageResource(R.drawable.ic_mic_off);
                iv_vol.setImageResource(R.drawable.ic_vol_low);
                tv_note.setBackgroundColor(Color.parseColor("#FCB100"));
                tv_note.setText(getResources().getString(R.string.not_mic));
                tv_freq.setText(getResources().getString(R.string.not_mic_message));
            }
        }
    }


    /**
     * Fills cos[i] and sin[i] with the cosine and sine of the angle -2π·i/N for i below N/2. Each
     * FFT stage l reads index k in steps of 2^(nu-l-1), so reads stay under N/2: for N=8 the
     * stages read k=0, then 0 and 2, then 0 to 3.
     */
    public void trigonometric_arrays(int N){
        int length = N/2;
        cos = new double[length];
        sin = new double[length];

        for(int i=0; i<length; i++){
            cos[i] = Math.cos(-2*Math.PI*i/N);
            sin[i] = Math.sin(-2*Math.PI*i/N);
        }
    }

    /**
     * Direct discrete Fourier transform in O(N²): for each k it sums x[n]·cos and -x[n]·sin of
     * 2πkn/N, each term divided by N. Row 0 holds real parts, row 1 imaginary parts and row 2 the
     * value k·Fs/N².
     */
    public double[][] FT(double[] x, double Fs){

        int N = x.length;
        double[][] X = new double[3][N];
        double aux_re, aux_im;

        for (int k=0; k<N-1;k++){
            aux_re = 0;
            aux_im = 0;
            for(int n=0; n<N-1; n++){
                aux_re += x[n] * Math.cos(2*Math.PI/N * k * n)/N;
                aux_im -= x[n] * Math.sin(2*Math.PI/N * k * n)/N;
            }
            X[0][k] = aux_re;
            X[1][k] = aux_im;
            X[2][k] = k*Fs/Math.pow(N, 2);
        }

        return(X);

    }

    /**
     * In-place radix-2 FFT of real input: x is overwritten and the imaginary parts live in the
     * local y, which starts at zero. Only x, the real part of each bin, is returned; cos and sin
     * must have been built for this same length.
     */
    public double[] FFT_Real(double[] x){
        int n = x.length;
        double[] y = new double[n];
        // nu is log2(n) truncated; the check rejects any n that is not exactly 2^nu, e.g. 1000
        // gives nu=9 and 512 ≠ 1000.
        int nu = (int) (Math.log(n) / Math.log(2));
        if (n != (1 << nu)) {
            throw new RuntimeException("FFT length must be power of 2");
        }
        int n2 = n / 2;
        int nu1 = nu - 1;
        double tReal, tImag, c, s;

        // j es igual al reverse bit de n
        int j = 0;
        // Puts the data in bit-reversed order, swapping each pair once when i < j; for n=8, j runs
        // 4, 2, 6, 1, 5, 3 for i = 1 to 6, so only 1↔4 and 3↔6 are swapped.
        for (int i = 1; i < n - 1; i++) {
            int k = n2;
            while (j >= k) {
                j = j - k;
                k = k / 2;
            }
            j = j + k;
            if (i < j) {
                tReal = x[i];
                x[i] = x[j];
                x[j] = tReal;
                tImag = y[i];
                y[i] = y[j];
                y[j] = tImag;
            }
        }

        // Calcula la FFT para cada stage
        for (int l = 0; l <= nu1; l++) {
            // Stage l combines entries l1 = 2^l apart within groups of l2 = 2·l1; the twiddle
            // index k advances by n/l2 per position in the group.
            int l1 = (int) Math.pow(2, l);
            int l2 = 2 * l1;
            int k = 0;
            for (int l3 = 0; l3 < l1; l3++) {
                c = cos[k];
                s = sin[k];
                k = k + (1 << (nu - l - 1));

                // Butterfly with W = c + i·s: t = W·x[j], then x[j] = x[i] - t and x[i] = x[i] +
                // t.
                for (int i = l3; i < n; i = i + l2) {
                    j = i + l1;
                    tReal = x[j] * c - y[j] * s;
                    tImag = x[j] * s + y[j] * c;
                    x[j] = x[i] - tReal;
                    y[j] = y[i] - tImag;
                    x[i] = x[i] + tReal;
                    y[i] = y[i] + tImag;
                }
            }
        }

        return(x);
    }

    /**
     * Fills entries 0 to N-2 with i·Fs/N²; the last entry is left 0.
     */
    public double[] FFT_freqs(int N, int Fs){
        double[] freqs = new double[N];

        for(int i=0; i<N-1; i++){
            freqs[i] = i * Fs / Math.pow(N, 2);
        }

        return(freqs);
    }

    /**
     * Same formula as FFT_freqs for a single index; the capture loops use freq_resolution, which
     * divides by N instead.
     */
    public double freq(int i, int N, int Fs){
        return(i * Fs / Math.pow(N, 2));
    }

    /**
     * Float variant of FFT_Real; it overwrites x_f in place with the magnitude of each bin and
     * returns it.
     */
    public float[] FFT_Real_float(float[] x_f){
        int n = x_f.length;
        // Imaginary parts start at zero since the input is real; the butterflies compute in double
        // and store back as float after each step.
        float[] y_f = new float[n];
        int nu = (int) (Math.log(n) / Math.log(2));
        if (n != (1 << nu)) {
            throw new RuntimeException("FFT length must be power of 2");
        }
        int n2 = n / 2;
        int nu1 = nu - 1;
        double tReal, tImag, c, s;

        // j es igual al reverse bit de n
        int j = 0;
        for (int i = 1; i < n - 1; i++) {
            int k = n2;
            while (j >= k) {
                j = j - k;
                k = k / 2;
            }
            j = j + k;
            if (i < j) {
                tReal = x_f[i];
                x_f[i] = x_f[j];
                x_f[j] = (float) tReal;
                tImag = y_f[i];
                y_f[i] = y_f[j];
                y_f[j] = (float) tImag;
            }
        }

        // Calcula la FFT para cada stage
        for (int l = 0; l <= nu1; l++) {
            int l1 = (int) Math.pow(2, l);
            int l2 = 2 * l1;
            int k = 0;
            for (int l3 = 0; l3 < l1; l3++) {
                c = cos[k];
                s = sin[k];
                k = k + (1 << (nu - l - 1));

                for (int i = l3; i < n; i = i + l2) {
                    j = i + l1;
                    tReal = x_f[j] * c - y_f[j] * s;
                    tImag = x_f[j] * s + y_f[j] * c;
                    x_f[j] = (float) (x_f[i] - tReal);
                    y_f[j] = (float) (y_f[i] - tImag);
                    x_f[i] = (float) (x_f[i] + tReal);
                    y_f[i] = (float) (y_f[i] + tImag);
                }
            }
        }

        // The magnitude, unlike the real part, does not depend on the tone's phase.
        for (int i = 0; i < n; i++) {
            x_f[i] = (float) Math.sqrt(x_f[i] * x_f[i] + y_f[i] * y_f[i]);
        }

        return(x_f);
    }

    /**
     * Copies the samples into a new double array, so the caller's short array is left as it was;
     * returns only the real part, as FFT_Real does.
     */
    public double[] FFT_Real_short (short[] x_s){
        int n = x_s.length;
        double[] x = new double[n];
        for (int i=0;i<x.length ; i++){
            x[i] = x_s[i];
        }
        double[] y = new double[n];
        int nu = (int) (Math.log(n) / Math.log(2));
        if (n != (1 << nu)) {
            throw new RuntimeException("FFT length must be power of 2");
        }
        int n2 = n / 2;
        int nu1 = nu - 1;
        double tReal, tImag, c, s;

        // j es igual al reverse bit de n
        int j = 0;
        for (int i = 1; i < n - 1; i++) {
            int k = n2;
            while (j >= k) {
                j = j - k;
                k = k / 2;
            }
            j = j + k;
            if (i < j) {
                tReal = x[i];
                x[i] = x[j];
                x[j] = tReal;
                tImag = y[i];
                y[i] = y[j];
                y[j] = tImag;
            }
        }

        // Calcula la FFT para cada stage
        for (int l = 0; l <= nu1; l++) {
            int l1 = (int) Math.pow(2, l);
            int l2 = 2 * l1;
            int k = 0;
            for (int l3 = 0; l3 < l1; l3++) {
                c = cos[k];
                s = sin[k];
                k = k + (1 << (nu - l - 1));

                for (int i = l3; i < n; i = i + l2) {
                    j = i + l1;
                    tReal = x[j] * c - y[j] * s;
                    tImag = x[j] * s + y[j] * c;
                    x[j] = x[i] - tReal;
                    y[j] = y[i] - tImag;
                    x[i] = x[i] + tReal;
                    y[i] = y[i] + tImag;
                }
            }
        }

        return(x);
    }

    /**
     * Returns the bin with the largest value from round(min_freq/final_resolution) on, stopping at
     * round(max_freq/final_resolution) or half the array, whichever comes first; at 0.673 Hz per
     * bin that is bins 82 to 2076. Ties keep the lower bin, since only a strictly larger value
     * replaces the maximum.
     */
    public int max_amplitude_index_double(double[] data)
    {
        int start_cnt = Math.round(min_freq/final_resolution);
        double maxVal = data[start_cnt];
        int maxPosI = start_cnt;
        int end_cnt = Math.round(max_freq/final_resolution);

        Log.i("message", "start index is i= " + start_cnt + "/" + data.length/2);

        for (int i=start_cnt+1;i<=data.length/2;i++){ //los arrays que entregan las FFT tienen un simetría con el máximo
            // de frecuencia en la mitad del array, por lo tanto no hay que revisar mas allá de la mitad para saber el
            // pico máximo de frentuencia analizado (nyquist=Fs/2 └ length = Fs reales).
            if(data[i] > maxVal) {
                maxVal = data[i];
                maxPosI = i;
            }

            if(i >= end_cnt){
                Log.i("message", "break on i= " + i + "/" + data.length/2);
                break;
            }
        }

        return maxPosI;
    }

    /**
     * Checks bins start to end inclusive, 82 to 2076 at 0.673 Hz per bin, keeping the first of
     * equal maxima; data must have more than end_cnt entries. The test at the loop's end only
     * logs.
     */
    public int max_amplitude_index_float(float[] data)
    {
        int start_cnt = Math.round(min_freq/final_resolution);
        double maxVal = data[start_cnt];
        int maxPosI = start_cnt;
        int end_cnt = Math.round(max_freq/final_resolution);

        Log.i("message", "start index is i= " + start_cnt + "/" + data.length/2);

        for (int i=start_cnt+1;i<=end_cnt;i++){//los arrays que entregan las FFT tienen un simetría con el máximo
            // de frecuencia en la mitad del array, por lo tanto no hay que revisar mas allá de la mitad para saber el
            // pico máximo de frentuencia analizado (nyquist=Fs/2 └ length = Fs reales).
            if(data[i] > maxVal){
                maxVal = data[i];
                maxPosI = i;
            }

            if(i == end_cnt){
                Log.i("message", "break on i= " + i + "/" + data.length/2);
            }
        }

        return maxPosI;
    }

    /**
     * Frequencies of bins 1 to samples/2, entry 0 staying 0; it reads the fields, so
     * get_parameters must have run first.
     */
    public float[] possibleFreqs(){

        float[] freqs = new float[samples/2 + 1];

        for (int i=1; i <= samples/2;i++){
            freqs[i] = freq_resolution(i, samples, SAMPLE_RATE);
        }
        return(freqs);
    }

    public void getValidAudioEncoding(){

        // Encodings tried in order at 44100 Hz. If none passes, encoding keeps its previous value.
        int[] encodings = new int[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_FLOAT};

        for (int i : encodings){
            int buffSize = AudioRecord.getMinBufferSize(44100, channel_config, i);
            if(buffSize > 0){
                encoding = i;
                Log.i("message", "Codificación permitida es " + encoding);
                break;
            }
        }

    }

    /**
     * Takes the first rate in list order, not the lowest, that getMinBufferSize accepts for 16-bit
     * mono. If none is accepted, SAMPLE_RATE keeps its previous value.
     */
    public void getValidSampleRate(){

        int[] validSampleRates = new int[] { 37800 ,  44056 , 44100 , 32000 , 22050 , 16000 , 11025 , 8000};

        int buffSize;

        if (android_version < android.os.Build.VERSION_CODES.M){

            for (int i : validSampleRates){
                buffSize = AudioRecord.getMinBufferSize(i, channel_config, AudioFormat.ENCODING_PCM_16BIT);
                if(buffSize > 0){
                    SAMPLE_RATE = i;
                    Log.i("message", "Sample rate mínimo permitido es " + i);
                    break;
                }
            }

        }else{

            for (int i : validSampleRates){
                buffSize = AudioRecord.getMinBufferSize(i, channel_config, AudioFormat.ENCODING_PCM_16BIT);
                if(buffSize > 0){
                    SAMPLE_RATE = i;
                    Log.i("message", "Sample rate mínimo permitido es " + i);
                    break;
                }
            }

        }

    }

    public void getBufferSize(){
        //Recorre todos  los tamaños de buffer posibles, consiguiendo el mínimo válido y óptimo para hacer una análisis mayor o igual a la muestra analizada

        int encoding_bytes;

        // Bytes per sample turn the byte sizes below into sample counts; any other encoding counts
        // as 2 bytes.
        switch (encoding){
            case AudioFormat.ENCODING_PCM_8BIT:
                encoding_bytes = 1;
                break;
            
            case AudioFormat.ENCODING_PCM_16BIT: //la codificación de 16bits es soportada por todos los dispositivos, debe funcionar siempre 
                encoding_bytes = 2;
                break;

            case AudioFormat.ENCODING_PCM_FLOAT:
                encoding_bytes = 4;
                break;

            default:
                encoding_bytes = 2;
                break;
        }

        int min_buff_size = AudioRecord.getMinBufferSize(SAMPLE_RATE, channel_config, encoding);

        // When the platform reports an error, one second of audio in bytes is used as the minimum
        // instead, e.g. 44100 × 4 = 176400 for float.
        if(min_buff_size == AudioRecord.ERROR || min_buff_size == AudioRecord.ERROR_BAD_VALUE ){
            min_buff_size = SAMPLE_RATE * encoding_bytes;
        }

        int size_found = 0;
        int[] buffer_sizes = new int[]{ 1024 , 2048 , 4096 , 8192 , 16384 , 32768 , 65536 , 131072 , 262144 , 524288};

        // The first size with a bin width of at most 0.8 Hz that meets the minimum wins. At 44100
        // Hz, float samples need 55125 samples, so 262144 bytes (65536 samples) is chosen; 16-bit
        // reaches 65536 samples at 131072 bytes.
        for (int i: buffer_sizes){

            samples = i / encoding_bytes;
            float freq_res = (float)SAMPLE_RATE/samples;

            if(freq_res <= freq_res_tolerance && i >= min_buff_size){
                bufferSize = i;
                size_found = 1;
                break;
            }

        }

        // If no size qualifies, the largest, 524288 bytes, is used anyway.
        if (size_found == 0){
            bufferSize = buffer_sizes[buffer_sizes.length-1];
        }

        Log.i("message", "BufferSize requerido es " + bufferSize);
        // samples and final_resolution are recomputed from the final bufferSize, so they agree
        // whichever way the loop ended.
        samples = bufferSize / encoding_bytes;

        Log.i("message", "Samples por iteración " + samples);
        final_resolution = (float) SAMPLE_RATE/samples;
        Log.i("message", "La resolución de la FFT será de  " + final_resolution + " Hz");

    }

    public void get_parameters(){

        // The sample rate comes first because getBufferSize reads both SAMPLE_RATE and encoding.
        getValidSampleRate();

        // Float samples are used from API 23, the level the blocking float read needs; earlier
        // versions get 16-bit samples.
        if(android_version < android.os.Build.VERSION_CODES.M){

            encoding = AudioFormat.ENCODING_PCM_16BIT;
            Log.i("message", "Codificación permitida es " + encoding);
        }else{
            encoding = AudioFormat.ENCODING_PCM_FLOAT;
        }
    
        getBufferSize();

    }

    private int get_valid_source(Context con) {
        // Probes each source in this order with the current rate, encoding and buffer size and
        // returns the first that initializes, or -1 if none does; callers then fall back to
        // DEFAULT.
        int[] sources = new int[]{MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_CALL, MediaRecorder.AudioSource.VOICE_RECOGNITION};

        for(int i=0;i<sources.length;i++){

            if (ActivityCompat.checkSelfPermission(con, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return i;
            }
            AudioRecord aux = new AudioRecord(sources[i], SAMPLE_RATE, channel_config, encoding, bufferSize);
            
            // Each probe is released at once, so the microphone is free for the real recorder.
            if(aux.getState() == AudioRecord.STATE_INITIALIZED){
                aux.release();
                Log.i("Audio Source will be: ", String.valueOf(sources[i]));
                return sources[i];
            }
            aux.release();
            
        }
        return -1;
    }

    /**
     * Arithmetic mean; an empty array gives NaN from 0/0.
     */
    float mean(float[] signal){

        float media = 0;

        for (int i = 0 ; i < signal.length ; i++){
            media += signal[i];
        }

        return media/signal.length;
    }

    /**
     * Maps each 16-bit sample onto [0,1]: -32768 becomes 0, 0 becomes 32768/65535 ≈ 0.500008 and
     * 32767 becomes 1. Mapped values at or below 0.05, samples of about -29492 and lower, are set
     * to 0, and the RMS of the result is left in the RMS field.
     */
    float[] process_short(short[] signal){

        int n = signal.length;
        float[] FBP = new float[n];
        RMS = 0;


        for (int i=0; i<n; i++){
            FBP[i] = (signal[i] - (float)Short.MIN_VALUE)/(Short.MAX_VALUE-Short.MIN_VALUE);
            
            if(FBP[i] <= 0.05){
                FBP[i] = 0;
            }

            RMS += FBP[i] * FBP[i];
        }
        RMS = (float) Math.pow(RMS/n, 0.5);

        return FBP;
    }

    /**
     * Same mapping for float samples in [-1,1]: -1 becomes 0, 0 becomes 0.5 and 1 becomes 1;
     * inputs at or below -0.9 map to 0.05 or less and are zeroed.
     */
    float[] process_float(float[] signal){

        int n = signal.length;
        float[] FBP = new float[n];
        RMS = 0;

        for (int i=0; i<n; i++){
            FBP[i] = (signal[i] - (float)-1)/(1-(float)-1);
            
            if(FBP[i] <= 0.05){
                FBP[i] = 0;
            }

            RMS += FBP[i] * FBP[i];
        }
        RMS = (float) Math.pow(RMS/n, 0.5);

        return FBP;
    }

    /**
     * Maps only the first quarter of the input, without the 0.05 cut, and returns an array a
     * quarter as long; RMS covers that quarter only.
     */
    float[] process_floatApprox(float[] signal){

        int n = signal.length/4;
        float[] FBP = new float[n];
        RMS = 0;

        for (int i=0; i<n; i++){
            FBP[i] = (signal[i] - (float)-1)/(1-(float)-1);
            RMS += FBP[i] * FBP[i];
        }
        RMS = (float) Math.pow(RMS/n, 0.5);

        return FBP;
    }

    /**
     * Starts one capture thread for 16-bit samples. It finds a source, opens the recorder, then
     * loops: read a block, map it and measure RMS, run the FFT, find the peak, turn it into note
     * and cents, and post the result to the UI. Leaving the loop, by pause, a newer thread or a
     * failed read, stops and releases the recorder.
     */
    void recordAudio_short(){

        // Incremented on the calling thread before the new thread exists, so an older loop already
        // sees a newer number at its next check.
        final int number = ++captureNumber;
        new Thread(new Runnable() {
            @Override
            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                DecimalFormat format;
                // Formats the frequency with exactly two decimals in the default locale, so the
                // decimal separator follows the device settings.
                format = (DecimalFormat)NumberFormat.getInstance();
                format.setMaximumFractionDigits(2);
                format.setMinimumFractionDigits(2);
                format.setRoundingMode(RoundingMode.HALF_EVEN);

                int source;
                // Buffers sized from samples; the FFT needs exactly this power-of-two length.
                short[] lecture = new short[samples];
                float[] FBP = new float[samples];
                float[] re = new float[samples];

                // Checked again before opening the recorder; without the permission the thread
                // ends without touching the views.
                if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // Probing opens and releases trial recorders, so it must finish before the real
                // recorder is created.
                source = get_valid_source(requireContext());

                if (source == -1) {
                    source = MediaRecorder.AudioSource.DEFAULT;
                }
                AudioRecord recorder = new AudioRecord(source, SAMPLE_RATE, channel_config, encoding, bufferSize);

                // A recorder that fails to initialize shows the error messages and ends the
                // thread. requireActivity throws once the fragment is detached, hence the catch
                // around each UI post.
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.i("ERROR!!!!!!!!!", "Audio Record can't initialize!");

                    try {
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                iv_mic.setImageResource(R.drawable.ic_mic_off);
                                iv_vol.setImageResource(R.drawable.ic_vol_low);
                                tv_note.setBackgroundColor(Color.parseColor("#FCB100"));
                                tv_note.setText(getResources().getString(R.string.error));
                                tv_freq.setText(getResources().getString(R.string.error_short_text));

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                try {
                    // startRecording throws IllegalStateException if the recorder is not ready;
                    // the thread then ends.
                    recorder.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e("startRecording", e.getMessage());
                    return;
                }
                Log.i("STATE", "Start recording");

                // Needle position shown last, starting at the centre 0; a one-element array so the
                // UI runnables can update it, and only they read or write it.
                final int[] arrayCentCurrent = {0};

                while (mShouldContinue && number == captureNumber) {
                    // Start of this cycle; the UI side sizes the needle animation from the time
                    // elapsed since.
                    long start = System.currentTimeMillis();
                    // Blocking read of up to samples shorts.
                    int numberRead = recorder.read(lecture, 0, lecture.length);

                    // An error code or an empty read shows the busy-microphone messages and ends
                    // the loop, after which the recorder is stopped and released.
                    if (numberRead == AudioRecord.ERROR || numberRead == AudioRecord.ERROR_BAD_VALUE || numberRead == AudioRecord.ERROR_DEAD_OBJECT || numberRead == AudioRecord.ERROR_INVALID_OPERATION || numberRead == 0) {
                        Log.i("ERROR!!!!!!!!!", "MIC OCUPADO!!");

                        try {
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iv_mic.setImageResource(R.drawable.ic_mic_off);
                                    iv_vol.setImageResource(R.drawable.ic_vol_low);
                                    tv_note.setBackgroundColor(Color.parseColor("#FCB100"));
                                    tv_note.setText(getResources().getString(R.string.micbusy));
                                    tv_freq.setText(getResources().getString(R.string.micbusy_short_text));

                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mShouldContinue = true;
                        break;
                    } else {
                        Log.i("message", "se escribieron " + numberRead);
                    }
                    // Rechecked after the read, which can block, so a pause or a newer thread that
                    // arrived meanwhile stops the loop before any analysis.
                    if (!mShouldContinue || number != captureNumber) {
                        break;
                    }

                    FBP = process_short(lecture);
                    // Copied at once because RMS is a shared field that the next process call, in
                    // this or another capture thread, overwrites.
                    final float rms = RMS;
                    Log.i("message", "Mean signal volume is " + RMS);

                    if (rms >= vol_threshold) {

                        if (!mShouldContinue) {
                            break;
                        }

                        // Transforms FBP in place into bin magnitudes; re and FBP then refer to
                        // the same array.
                        re = FFT_Real_float(FBP);

                        if (!mShouldContinue) {
                            break;
                        }

                        // Peak bin to Hz: at 65536 samples and 44100 Hz, bin 654 gives 654 × 44100
                        // / 65536 ≈ 440.09 Hz.
                        final int i = max_amplitude_index_float(re);
                        final float frequency = freq_resolution(i, samples, SAMPLE_RATE);

                        Log.i("message", "frecuencia medida " + frequency);

                        // Nearest key and its cent offset, clamped to ±50; with A4 = 440, 440.09
                        // Hz is index 48, "A 4", at 0 cents.
                        final int index = getNote(frequency);
                        final String note = freqNames[index];
                        final float cent = getCents(frequency, index);

                        if (!mShouldContinue) {
                            break;
                        }

                        try {
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    tv_freq.setText(format.format(frequency) + "Hz");
                                    iv_mic.setImageResource(R.drawable.ic_mic_on);
                                    // Medium icon when rms is at most a hundred-thousandth of the
                                    // threshold above it, about 0.500012; high icon above that.
                                    if (rms <= (vol_threshold + (vol_threshold / 100000))) {
                                        iv_vol.setImageResource(R.drawable.ic_vol_medium);
                                    } else {
                                        iv_vol.setImageResource(R.drawable.ic_vol_high);
                                    }
                                    tv_note.setText(note);

                                    int currentCent = round2ClosestMultipleOf5(cent);
                                    // Time since the read began, capped at 3000 ms, becomes the
                                    // length of the whole needle move.
                                    int tunningTimeMillis = (int) (System.currentTimeMillis() - start);

                                    if(tunningTimeMillis > 3000) tunningTimeMillis = 3000;

                                    animate(arrayCentCurrent[0], currentCent, tunningTimeMillis);
                                    Log.i("Animate TIME!!!!", String.valueOf(tunningTimeMillis));

                                    arrayCentCurrent[0] = currentCent;

                                    // Within ±10 cents the note gets the in-tune background,
                                    // otherwise the out-of-tune one.
                                    if (cent >= -10 && cent <= 10) {
                                        tv_note.setBackgroundColor(Color.parseColor("#9AED3A"));
                                    } else {
                                        tv_note.setBackgroundColor(Color.parseColor("#FFF44336"));
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {

                        // Below the threshold only the volume icon changes; note, frequency and
                        // needle keep their last values.
                        Log.i("message", rms + " is below volume threshold " + vol_threshold);

                        try {
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iv_vol.setImageResource(R.drawable.ic_vol_low);
                                }
                            });
                        } catch (Exception e) {
                            Log.e("Error", "exception", e);
                        }
                    }
                }
                // Reached whenever the loop ends, so the microphone is released for the next
                // capture thread.
                recorder.stop();
                recorder.release();

            }
        }

        ).start();

    }

    /**
     * Float-sample twin of recordAudio_short; it differs in the read call, in using process_float
     * and in a strict > volume test.
     */
    void recordAudio_float(){

        // Same numbering as in recordAudio_short, so starting either loop ends any older one.
        final int number = ++captureNumber;
        new Thread(new Runnable() {
            @Override
            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                DecimalFormat format;
                format = (DecimalFormat) NumberFormat.getInstance();
                format.setMaximumFractionDigits(2);
                format.setMinimumFractionDigits(2);
                format.setRoundingMode(RoundingMode.HALF_EVEN);

                int source;
                // Float buffers of samples entries; the FFT requires this power-of-two length.
                float[] lecture = new float[samples];
                float[] FBP = new float[samples];
                float[] re = new float[samples];

                if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                source = get_valid_source(requireContext());

                if (source == -1) {
                    source = MediaRecorder.AudioSource.DEFAULT;
                }
                AudioRecord recorder = new AudioRecord(source, SAMPLE_RATE, channel_config, encoding, bufferSize);

                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.i("ERROR!!!!!!!!!", "Audio Record can't initialize!");

                    try {
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                iv_mic.setImageResource(R.drawable.ic_mic_off);
                                iv_vol.setImageResource(R.drawable.ic_vol_low);
                                tv_note.setBackgroundColor(Color.parseColor("#FCB100"));
                                tv_note.setText(getResources().getString(R.string.error));
                                tv_freq.setText(getResources().getString(R.string.error_short_text));

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                try {
                    recorder.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e("startRecording", e.getMessage());
                    return;
                }
                Log.i("STATE", "Start recording");

                // Needle position shown last, starting at the centre; read and written only by the
                // UI runnables.
                final int[] arrayCentCurrent = {0};

                while (mShouldContinue && number == captureNumber) {
                    long start = System.currentTimeMillis();

                    // The float read with a blocking mode exists only from API 23; below that
                    // numberRead stays 0 and the failure branch ends the loop.
                    int numberRead = 0;
                    if (android_version >= android.os.Build.VERSION_CODES.M) {
                        numberRead = recorder.read(lecture, 0, lecture.length, AudioRecord.READ_BLOCKING);
                    }

                    if (numberRead == AudioRecord.ERROR || numberRead == AudioRecord.ERROR_BAD_VALUE || numberRead == AudioRecord.ERROR_DEAD_OBJECT || numberRead == AudioRecord.ERROR_INVALID_OPERATION || numberRead == 0) {
                        Log.i("ERROR!!!!!!!!!", "MIC OCUPADO!!");

                        try {
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iv_mic.setImageResource(R.drawable.ic_mic_off);
                                    iv_vol.setImageResource(R.drawable.ic_vol_low);
                                    tv_note.setBackgroundColor(Color.parseColor("#FCB100"));
                                    tv_note.setText(getResources().getString(R.string.micbusy));
                                    tv_freq.setText(getResources().getString(R.string.micbusy_short_text));
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mShouldContinue = true;
                        break;
                    } else {
                        Log.i("message", "se escribieron " + numberRead);
                    }
                    // Rechecked after the blocking read so a pause or newer thread stops the loop
                    // before analysis.
                    if (!mShouldContinue || number != captureNumber) {
                        break;
                    }

                    FBP = process_float(lecture);

                    // Copied at once because RMS is a shared field overwritten by the next process
                    // call.
                    final float rms = RMS;
                    Log.i("message", "Mean signal volume is " + RMS);

                    // Strictly above the threshold, so a silent buffer with RMS exactly 0.5 never
                    // gets here.
                    if (rms > vol_threshold) {

                        if (!mShouldContinue) {
                            break;
                        }

                        re = FFT_Real_float(FBP);

                        if (!mShouldContinue) {
                            break;
                        }

                        // Peak bin index within the min_freq..max_freq band; converted to Hz on
                        // the next line.
                        int i = max_amplitude_index_float(re);
                        final float frequency = freq_resolution(i, samples, SAMPLE_RATE);

                        Log.i("message", "frecuencia medida " + frequency);

                        final int index = getNote(frequency);
                        final String note = freqNames[index];
                        final float cent = getCents(frequency, index);

                        if (!mShouldContinue) {
                            break;
                        }

                        try {
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    tv_freq.setText(format.format(frequency) + "Hz");
                                    iv_mic.setImageResource(R.drawable.ic_mic_on);
                                    if (rms <= (vol_threshold + (vol_threshold / 100000))) {
                                        iv_vol.setImageResource(R.drawable.ic_vol_medium);
                                    } else {
                                        iv_vol.setImageResource(R.drawable.ic_vol_high);
                                    }
                                    tv_note.setText(note);

                                    // Rounded to the 5-cent grid that the needle animations cover,
                                    // e.g. 19 cents becomes 20.
                                    int currentCent = round2ClosestMultipleOf5(cent);
                                    int tunningTimeMillis = (int) (System.currentTimeMillis() - start);

                                    if(tunningTimeMillis > 3000) tunningTimeMillis = 3000;

                                    animate(arrayCentCurrent[0], currentCent, tunningTimeMillis);
                                    Log.i("Animate TIME!!!!", String.valueOf(tunningTimeMillis));

                                    arrayCentCurrent[0] = currentCent;

                                    if (cent >= -10 && cent <= 10) {
                                        tv_note.setBackgroundColor(Color.parseColor("#9AED3A"));
                                    } else {
                                        tv_note.setBackgroundColor(Color.parseColor("#FFF44336"));
                                    }

                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {

                        Log.i("message", rms + " is below volume threshold " + vol_threshold);

                        try {
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iv_vol.setImageResource(R.drawable.ic_vol_low);
                                }
                            });
                        } catch (Exception e) {
                            Log.e("Error", "exception", e);
                        }
                    }
                }
                // Reached whenever the loop ends, freeing the microphone for the next capture
                // thread.
                recorder.stop();
                recorder.release();
            }
        }

        ).start();

    }

    /**
     * Key i gets A4 × 2^((i+1-49)/12), so index 48 is A4 itself, index 0 is A4/16 (27.5 Hz at 440)
     * and index 87 is about 4186 Hz. Names cycle from A and the octave number rises each time C is
     * reached: A0, A#0, B0, C1, up to C8. Natural names carry a trailing space, e.g. "A 4".
     */
    void pianoFreqs(){


        int j = 0;
        int octave = 0;
        String[] notes = new String[] {"A ","A#","B ","C ","C#","D ","D#","E ","F ","F#","G ","G#"};
        int n = 88;

        for (int i=0; i < n; i++){
            double c = (A4 * Math.pow(Math.pow(2, (float)1/12), i+1-49));
            freqValues[i] = (float) c;
            if(notes[j].equals("C ")) { // A --> A#.... B --> C (NO TIENE SOSTENIDO) ..... C --> C# .... D# --> E y ...F --> F# ... G# -->A ('.' (0-11 notas por octava)
                octave++;
            }
            freqNames[i] = notes[j]+octave; //sumado con 'octave' porque comienza a numerar los pianos a partir de A0
            // j wraps after G#, index 11, back to A.
            if (j == 11){j = 0;}
            else{j++;}

        }

        for (int i=0;i<n;i++){
            Log.i("Note: ", freqNames[i] + "= " + freqValues[i] );
        }
    }

    /**
     * Returns the key whose frequency is nearest to f relative to that key's frequency; ties keep
     * the lower index. The start value is signed, so any f below key 0 returns 0.
     */
    int getNote(float f){

        float minDesv = (f - freqValues[0])/freqValues[0];
        int index = 0;

        for(int i=1; i < freqValues.length;i++){
            
            float nueva = Math.abs((f - freqValues[i])/freqValues[i]);
            
            if (minDesv > nueva){
                index = i;
                minDesv = nueva;
            }
        }

        return(index);
    }

    /**
     * Offsets are linear in Hz: the gap to the neighbouring key on the side of f is split into 100
     * equal parts. With A4 = 440, 445 Hz uses the gap up to 466.16 Hz, 0.2616 Hz per cent, giving
     * 19; 435 Hz uses the gap down to 415.30 Hz, -0.2470 Hz per cent, giving -20.
     */
    float getCents(float f, int index){

        float centsAux;
        float aux;
        float divciones;
        float cents;

        if (f > freqValues[index]){

            if (index != freqValues.length-1){
                aux = freqValues[index+1];
            }else{
                aux = (float) (freqValues[index] + A4 * Math.pow(Math.pow(2, (float)1/12), index+1-49));
            }

            divciones = (aux - freqValues[index])/100;
            centsAux = f - freqValues[index];
            cents = centsAux / divciones;

        }else if(f < freqValues[index]){

            if (index != 0){
                aux = freqValues[index-1];
                divciones = (aux - freqValues[index])/100;
                centsAux = freqValues[index] - f;
                cents = centsAux / divciones;
            }else{ //&& index == 0
                aux = (float) (freqValues[index] - A4 * Math.pow(Math.pow(2, (float)1/12), -49.0));
                divciones = (aux - freqValues[index])/100;
                centsAux = f - freqValues[index];
                cents = centsAux / divciones;
            }

        }else{//significa que son iguales
            cents = 0;
        }

        // Rounded to whole cents, then clamped to -50..50, the range the needle animations cover.
        cents = Math.round(cents);

        if (cents < -50) cents = -50;
        else if(cents > 50) cents = 50;

        return (cents);
    }

    public float freq_resolution(int index , int N, int f_sample){

        // Hz of bin index for N samples at f_sample; index is cast to float first, so the product
        // is never an int. E.g. bin 82 of 65536 at 44100 Hz is about 55.18 Hz.
        float freq = (float) index * f_sample / N;

        return(freq);
    }

}
