/*
 * Swaps the tunner, metronome and fork fragments in one container driven by a bottom navigation
 * bar, and shows a banner plus, on some tab switches, an interstitial ad. The static flags
 * metronomeOn and forkOn and the instance flag tunerOn record which fragment is current. The tab
 * listener, onSaveInstanceState and onPause read these flags, and each switch to a new tab stops
 * the other players through stopMetronome and stopFork. On creation the fragment comes from saved
 * state first, then from intent extras, else the tuner opens. Metronome and fork settings travel
 * as bundle keys written by onSaveInstanceState and onPause and read back by onCreate with
 * defaults. While a player runs, onPause posts a notification carrying those settings, and
 * onResume, onStop and onDestroy clear notifications.
 */
package tuner.metronome.afinador.guitar.bass.violin.ukelele;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {
    BottomNavigationView bottomNavigationView;
    /**
     * Last interstitial handed over by the load callback, or null after a failed load;
     * startInterstitialAd shows it, and showing it does not reset this field.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Counts tab taps that actually switched the screen, starting at 0 for each activity instance;
     * loadInterstitialAd and startInterstitialAd both key off its remainder modulo 3.
     */
    private int adCounter=0;
    /**
     * metronomeOn and forkOn are static, and each start of the activity sets them for the screen
     * it opens. tunerOn is per instance and starts true each time.
     */
    boolean tunerOn = true;
    /**
     * Both hold System.nanoTime readings. startTime is taken only when a tab tap leaves the tuner
     * and finalTime when a tap returns to it, so their difference is the time spent away from the
     * tuner, however many tabs were visited in between.
     */
    long startTime = 0, finalTime = 0;
    // Runs the delayed load of the tuner; a tap on another tab removes it.
    private final Handler tunerHandler = new Handler();
    /**
     * Public so other code can reach it; the tuner tab shows it for the delayed load, and the
     * metronome and fork taps hide it again.
     */
    public ProgressBar pb_main;
    // Banner
    private FrameLayout adContainerView;
    /**
     * Created in code by start_banner and added to adContainerView; loadBanner needs it to exist
     * before it sets the size and loads.
     */
    private AdView adView;

    //Las notificaciones de metronomeFragment y forkFragment tendrán distintos ids
    public int notificationMetronomeId = 0, notificationForkId = 1;

    // Flags que indican en qué fragment nos encontramos (por defecto TunerFragment)
    static boolean metronomeOn, forkOn;

    /**
     * Order matters: views are found before the branches use pb_main and bottomNavigationView, and
     * deleteNotifications runs before any fragment is chosen, so a notification that launched the
     * activity is gone once it opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before the base class and
        // setContentView build any views.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // This setting is app-wide, so every activity stays in the light theme regardless of the
        // system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_main);

        //Para evitar que se pueda oscurecer la pantalla
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Iniciar elementos de mobileads y anuncios.
        init_mobileads();
        // The initialize listener is empty, so the banner and first interstitial requests go out
        // without waiting for initialization; adCounter is still 0 here, which lets
        // loadInterstitialAd send a request.
        start_banner();
        loadInterstitialAd();

        //ProgressBar
        pb_main = findViewById(R.id.pb_main);

        // The branches below call setSelectedItemId on this view before the listener is
        // registered, so selecting the restored tab does not run the tab logic, count toward ads
        // or build a second fragment.
        bottomNavigationView = findViewById(R.id.bottomNavigationView);

        // Borrar notificaciones
        deleteNotifications();

        //Si no hay intent y savedInstanceState = null, entonces cargamos TunerFragment.
        if (getIntent().getExtras() == null && savedInstanceState == null) {
            // Fresh launch with neither extras nor saved state. When a saved state exists it is
            // used by the next branch even if extras are also present.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, new tunner());
            transaction.commit();
            bottomNavigationView.setSelectedItemId(R.id.tunnerFragment);
            metronomeOn = false;
            forkOn = false;
        } else if (savedInstanceState != null) {
            //Depende del "frgToLoad" (metronomeFragment o forkFragment) que encontremos en el bundle del savedInstanceState
            //sabremos qué fragment va a ser cargado
            switch (savedInstanceState.getString("frgToLoad", "tunnerFragment")) {
                // An unknown frgToLoad value matches no case, so no transaction is made and no
                // flag changes here.
                case "metronomeFragment":
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // These keys mirror what onSaveInstanceState writes; defaults of 120 BPM, 4
                    // beats and no stressed beat apply to any key that is absent.
                    transaction.replace(R.id.fragmentContainer, metronome.newInstance(savedInstanceState.getInt("BPM", 120),
                            savedInstanceState.getInt("numberOfBeats", 4),
                            savedInstanceState.getBoolean("stressBeat", false)));
                    transaction.commit();
                    bottomNavigationView.setSelectedItemId(R.id.metronomeFragment);
                    getIntent().removeExtra("metronomeFragment");
                    // Pending ticks on the shared static handler are removed and play is cleared,
                    // so the new fragment's onCreate starts the metronome afresh.
                    stopMetronome();
                    // These flags are what onSaveInstanceState, onPause and the tab listener read
                    // to tell which screen is shown; a tap on the metronome tab does nothing while
                    // metronomeOn is true.
                    metronomeOn = true;
                    tunerOn = false;
                    forkOn = false;
                    break;
                case "forkFragment":
                    FragmentTransaction transaction_fork = getSupportFragmentManager().beginTransaction();
                    // Octave and note default to 4 and 10. The 48 values are passed by position,
                    // twelve keys per octave from c2 to b5, in the same order onSaveInstanceState
                    // and onPause write them, so a key added or moved must change in all four
                    // places.
                    transaction_fork.replace(R.id.fragmentContainer, fork.newInstance(savedInstanceState.getInt("Octave", 4),
                            savedInstanceState.getInt("Note", 10),
                            new int[]{savedInstanceState.getInt("c2", 0), savedInstanceState.getInt("c2s", 0), savedInstanceState.getInt("d2", 0), savedInstanceState.getInt("d2s", 0), savedInstanceState.getInt("e2", 0), savedInstanceState.getInt("f2", 0),
                                    savedInstanceState.getInt("f2s", 0), savedInstanceState.getInt("g2", 0), savedInstanceState.getInt("g2s", 0), savedInstanceState.getInt("a2", 0), savedInstanceState.getInt("a2s", 0), savedInstanceState.getInt("b2", 0),
                                    savedInstanceState.getInt("c3", 0), savedInstanceState.getInt("c3s", 0), savedInstanceState.getInt("d3", 0), savedInstanceState.getInt("d3s", 0), savedInstanceState.getInt("e3", 0), savedInstanceState.getInt("f3", 0),
                                    savedInstanceState.getInt("f3s", 0), savedInstanceState.getInt("g3", 0), savedInstanceState.getInt("g3s", 0), savedInstanceState.getInt("a3", 0), savedInstanceState.getInt("a3s", 0), savedInstanceState.getInt("b3", 0),
                                    savedInstanceState.getInt("c4", 0), savedInstanceState.getInt("c4s", 0), savedInstanceState.getInt("d4", 0), savedInstanceState.getInt("d4s", 0), savedInstanceState.getInt("e4", 0), savedInstanceState.getInt("f4", 0),
                                    savedInstanceState.getInt("f4s", 0), savedInstanceState.getInt("g4", 0), savedInstanceState.getInt("g4s", 0), savedInstanceState.getInt("a4", 0), savedInstanceState.getInt("a4s", 0), savedInstanceState.getInt("b4", 0),
                                    savedInstanceState.getInt("c5", 0), savedInstanceState.getInt("c5s", 0), savedInstanceState.getInt("d5", 0), savedInstanceState.getInt("d5s", 0), savedInstanceState.getInt("e5", 0), savedInstanceState.getInt("f5", 0),
                                    savedInstanceState.getInt("f5s", 0), savedInstanceState.getInt("g5", 0), savedInstanceState.getInt("g5s", 0), savedInstanceState.getInt("a5", 0), savedInstanceState.getInt("a5s", 0), savedInstanceState.getInt("b5", 0)}));
                    transaction_fork.commit();
                    bottomNavigationView.setSelectedItemId(R.id.forkFragment);
                    getIntent().removeExtra("forkFragment");
                    tunerOn = false;
                    metronomeOn = false;
                    forkOn = true;
                    break;
                // Reached when the saved state named the tuner and also when frgToLoad is absent,
                // through the getString default.
                case "tunnerFragment":
                    FragmentTransaction transaction_tunner = getSupportFragmentManager().beginTransaction();
                    transaction_tunner.replace(R.id.fragmentContainer, new tunner());
                    transaction_tunner.commit();
                    bottomNavigationView.setSelectedItemId(R.id.tunnerFragment);
                    tunerOn = true;
                    metronomeOn = false;
                    forkOn = false;
            }
        } else {
            //Se abre desde la notificación de Metronome o Fork.
            String frgToLoad = getIntent().getExtras().getString("frgToLoad", "metronomeFragment");
            if (frgToLoad != null) {
                switch (frgToLoad) {
                    // Extras without a frgToLoad key open the metronome, through the getString
                    // default; a value other than the two cases makes no transaction.
                    case "metronomeFragment":
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        // Metronome values are read from the extras that onPause put on
                        // metronome.intent. Missing keys fall back to 120 BPM, 4 beats and no
                        // stressed beat.
                        transaction.replace(R.id.fragmentContainer, metronome.newInstance(getIntent().getExtras().getInt("BPM", 120),
                                getIntent().getExtras().getInt("numberOfBeats", 4),
                                getIntent().getExtras().getBoolean("stressBeat", false)));
                        transaction.commit();
                        bottomNavigationView.setSelectedItemId(R.id.metronomeFragment);
                        getIntent().removeExtra("metronomeFragment");
                        stopMetronome();
                        metronomeOn = true;
                        tunerOn = false;
                        forkOn = false;
                        break;
                    case "forkFragment":
                        FragmentTransaction transaction_fork = getSupportFragmentManager().beginTransaction();
                        // Read from the extras that onPause put on fork.intent, with the same
                        // defaults and positional order as the restore branch.
                        transaction_fork.replace(R.id.fragmentContainer, fork.newInstance(getIntent().getExtras().getInt("Octave", 4),
                                getIntent().getExtras().getInt("Note", 10),
                                new int[]{getIntent().getExtras().getInt("c2", 0), getIntent().getExtras().getInt("c2s", 0), getIntent().getExtras().getInt("d2", 0), getIntent().getExtras().getInt("d2s", 0), getIntent().getExtras().getInt("e2", 0), getIntent().getExtras().getInt("f2", 0),
                                        getIntent().getExtras().getInt("f2s", 0), getIntent().getExtras().getInt("g2", 0), getIntent().getExtras().getInt("g2s", 0), getIntent().getExtras().getInt("a2", 0), getIntent().getExtras().getInt("a2s", 0), getIntent().getExtras().getInt("b2", 0),
                                        getIntent().getExtras().getInt("c3", 0), getIntent().getExtras().getInt("c3s", 0), getIntent().getExtras().getInt("d3", 0), getIntent().getExtras().getInt("d3s", 0), getIntent().getExtras().getInt("e3", 0), getIntent().getExtras().getInt("f3", 0),
                                        getIntent().getExtras().getInt("f3s", 0), getIntent().getExtras().getInt("g3", 0), getIntent().getExtras().getInt("g3s", 0), getIntent().getExtras().getInt("a3", 0), getIntent().getExtras().getInt("a3s", 0), getIntent().getExtras().getInt("b3", 0),
                                        getIntent().getExtras().getInt("c4", 0), getIntent().getExtras().getInt("c4s", 0), getIntent().getExtras().getInt("d4", 0), getIntent().getExtras().getInt("d4s", 0), getIntent().getExtras().getInt("e4", 0), getIntent().getExtras().getInt("f4", 0),
                                        getIntent().getExtras().getInt("f4s", 0), getIntent().getExtras().getInt("g4", 0), getIntent().getExtras().getInt("g4s", 0), getIntent().getExtras().getInt("a4", 0), getIntent().getExtras().getInt("a4s", 0), getIntent().getExtras().getInt("b4", 0),
                                        getIntent().getExtras().getInt("c5", 0), getIntent().getExtras().getInt("c5s", 0), getIntent().getExtras().getInt("d5", 0), getIntent().getExtras().getInt("d5s", 0), getIntent().getExtras().getInt("e5", 0), getIntent().getExtras().getInt("f5", 0),
                                        getIntent().getExtras().getInt("f5s", 0), getIntent().getExtras().getInt("g5", 0), getIntent().getExtras().getInt("g5s", 0), getIntent().getExtras().getInt("a5", 0), getIntent().getExtras().getInt("a5s", 0), getIntent().getExtras().getInt("b5", 0)}));
                        transaction_fork.commit();
                        bottomNavigationView.setSelectedItemId(R.id.forkFragment);
                        getIntent().removeExtra("forkFragment");
                        tunerOn = false;
                        metronomeOn = false;
                        forkOn = true;
                        break;
                }
            } else {
                FragmentTransaction transaction_tunner = getSupportFragmentManager().beginTransaction();
                transaction_tunner.replace(R.id.fragmentContainer, new tunner());
                transaction_tunner.commit();
            }
        }

        // Captured by the listener to cancel one notification id per switch, unlike
        // deleteNotifications, which cancels everything the app has posted.
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Each tab acts only when its own flag shows it is not already current, so repeated taps
        // on the shown tab do nothing; true is returned in every case, so the tapped item shows as
        // selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.tunnerFragment) {
                    if (!tunerOn) {
                        // Read before anything else so the away time is measured against the
                        // startTime set by the tap that left the tuner.
                        finalTime = System.nanoTime();
                        //Pulsar N veces e intentar que no se cargue N veces el mismo fragment
                        stopMetronome();
                        //Borrar su notificacion
                        notificationManager.cancel(notificationMetronomeId);

                        // Both players are stopped and both notification ids cancelled, whichever
                        // tab was left.
                        stopFork();
                        //Borrar su notificacion
                        notificationManager.cancel(notificationForkId);
                        tunerOn = true;
                        metronomeOn = false;
                        forkOn = false;
                        // Counted before the ad calls so the new value decides the cadence: after
                        // the third switch adCounter is 3, a loaded interstitial is shown and a
                        // fresh one requested, while counts 1, 2, 4 and 5 do neither.
                        adCounter++;

                        //Anuncio interstitial.
                        startInterstitialAd();
                        loadInterstitialAd();
                        Log.i("time",String.valueOf(finalTime - startTime));
                        // 2100000000 ns is 2.1 s. Tuner left at 0 s and reopened at 3 s gives 3e9
                        // ns, so the tuner is replaced at once; reopened at 1.5 s gives 1.5e9 ns
                        // and takes the delayed path. Either way no new tuner is created within
                        // 2.1 s of the tuner being left.
                        if ((finalTime - startTime) > 2100000000) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragmentContainer, new tunner());
                            transaction.commit();
                        }
                        else {
                            // The wait is always the full 2100 ms, not just the part of 2.1 s
                            // still left. The progress bar stays visible until the delayed replace
                            // runs, or until a tap on another tab removes it. It may run after
                            // the activity has stopped, so the commit allows state loss.
                            pb_main.setVisibility(View.VISIBLE);
                            // tunerHandler was built with the activity on the main thread, so the
                            // runnable touches pb_main and the fragment manager on that thread.
                            tunerHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pb_main.setVisibility(View.INVISIBLE);
                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.fragmentContainer, new tunner());
                                    transaction.commitAllowingStateLoss();
                                }
                            }, 2100);
                        }
                    }
                } else if (menuItem.getItemId() == R.id.metronomeFragment) {
                    if (!metronomeOn) {
                        if (tunerOn) {
                            // Only a departure from the tuner starts the away clock. Going from
                            // the tuner to the metronome at 0 s, to the fork at 1 s and back to
                            // the tuner at 1.8 s still counts 1.8 s.
                            startTime = System.nanoTime();
                        }
                        // Passing null removes every pending callback and message on tunerHandler,
                        // which cancels a delayed tuner load that has not run yet; the progress
                        // bar it would have hidden is hidden here instead.
                        tunerHandler.removeCallbacksAndMessages(null);
                        pb_main.setVisibility(View.INVISIBLE);
                        stopFork();
                        //Borrar su notificacion
                        notificationManager.cancel(notificationForkId);
                        metronomeOn = true;
                        tunerOn = false;
                        forkOn = false;
                        adCounter++;

                        //Anuncio interstitial.
                        startInterstitialAd();
                        loadInterstitialAd();

                        // A fresh metronome is built with no arguments, unlike the restore and
                        // notification paths that pass saved values through newInstance.
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragmentContainer, new metronome());
                        transaction.commit();
                    }
                } else if (menuItem.getItemId() == R.id.forkFragment) {
                    if (!forkOn) {
                        if (tunerOn) {
                            startTime = System.nanoTime();
                        }
                        tunerHandler.removeCallbacksAndMessages(null);
                        pb_main.setVisibility(View.INVISIBLE);
                        stopMetronome();
                        //Borrar su notificacion
                        notificationManager.cancel(notificationMetronomeId);
                        forkOn = true;
                        tunerOn = false;
                        metronomeOn = false;
                        adCounter++;

                        //Anuncio interstitial.
                        startInterstitialAd();
                        loadInterstitialAd();

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragmentContainer, new fork());
                        transaction.commit();
                    }
                }
                return true;
            }
        });

        getLifecycle().addObserver(new MyObserver(this));
    }

    //Guardamos qué fragment está activo y su información.
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only one screen is saved, checked in the order metronome, fork, tuner; if no flag is set
        // no frgToLoad is written, and onCreate's getString default then opens the tuner.
        if (metronomeOn) {
            outState.putString("frgToLoad", "metronomeFragment");
            // Values come from static fields on metronome, read at save time; onCreate hands them
            // back through metronome.newInstance.
            outState.putInt("BPM", metronome.BPM);
            outState.putBoolean("stressBeat", metronome.stressSwitch.isChecked());
            outState.putInt("numberOfBeats", metronome.numberOfBeats);
        } else if (forkOn) {
            // Octave, note and the 48 per-note values use the keys both onCreate branches read, in
            // the same twelve-per-octave order.
            outState.putString("frgToLoad", "forkFragment");
            outState.putInt("Octave", fork.octave);
            outState.putInt("Note", fork.note);
            outState.putInt("c2", fork.c2);
            outState.putInt("c2s", fork.c2s);
            outState.putInt("d2", fork.d2);
            outState.putInt("d2s", fork.d2s);
            outState.putInt("e2", fork.e2);
            outState.putInt("f2", fork.f2);
            outState.putInt("f2s", fork.f2s);
            outState.putInt("g2", fork.g2);
            outState.putInt("g2s", fork.g2s);
            outState.putInt("a2", fork.a2);
            outState.putInt("a2s", fork.a2s);
            outState.putInt("b2", fork.b2);

            outState.putInt("c3", fork.c3);
            outState.putInt("c3s", fork.c3s);
            outState.putInt("d3", fork.d3);
            outState.putInt("d3s", fork.d3s);
            outState.putInt("e3", fork.e3);
            outState.putInt("f3", fork.f3);
            outState.putInt("f3s", fork.f3s);
            outState.putInt("g3", fork.g3);
            outState.putInt("g3s", fork.g3s);
            outState.putInt("a3", fork.a3);
            outState.putInt("a3s", fork.a3s);
            outState.putInt("b3", fork.b3);

            outState.putInt("c4", fork.c4);
            outState.putInt("c4s", fork.c4s);
            outState.putInt("d4", fork.d4);
            outState.putInt("d4s", fork.d4s);
            outState.putInt("e4", fork.e4);
            outState.putInt("f4", fork.f4);
            outState.putInt("f4s", fork.f4s);
            outState.putInt("g4", fork.g4);
            outState.putInt("g4s", fork.g4s);
            outState.putInt("a4", fork.a4);
            outState.putInt("a4s", fork.a4s);
            outState.putInt("b4", fork.b4);

            outState.putInt("c5", fork.c5);
            outState.putInt("c5s", fork.c5s);
            outState.putInt("d5", fork.d5);
            outState.putInt("d5s", fork.d5s);
            outState.putInt("e5", fork.e5);
            outState.putInt("f5", fork.f5);
            outState.putInt("f5s", fork.f5s);
            outState.putInt("g5", fork.g5);
            outState.putInt("g5s", fork.g5s);
            outState.putInt("a5", fork.a5);
            outState.putInt("a5s", fork.a5s);
            outState.putInt("b5", fork.b5);
        } else if (tunerOn) {
            outState.putString("frgToLoad", "tunnerFragment");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears every app notification while the screen is visible; onPause posts a fresh one if
        // a player is still running when the screen is left.
        deleteNotifications();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The metronome is checked first, so if both play flags are set only the metronome
        // notification is posted.
        if (metronome.play) {
            // The extras go on the shared metronome.intent, which the pending intent below wraps;
            // onCreate's extras branch reads the same three keys.
            metronome.intent.putExtra("BPM", metronome.BPM);
            metronome.intent.putExtra("stressBeat", metronome.stressSwitch.isChecked());
            metronome.intent.putExtra("numberOfBeats", metronome.numberOfBeats);

            final PendingIntent metronomePendingIntent;
            // FLAG_IMMUTABLE exists from API 23, hence the version test; FLAG_UPDATE_CURRENT makes
            // an existing matching pending intent take the new extras instead of keeping the old
            // ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                metronomePendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, metronome.intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            else
                metronomePendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, metronome.intent, PendingIntent.FLAG_UPDATE_CURRENT);

            metronome.builder.setContentIntent(metronomePendingIntent);
            // The title shows the BPM, for example "BPM: 120"; the text is metronome.tempo as it
            // stands at pause time.
            metronome.builder.setContentTitle("BPM: " + metronome.BPM)
                    .setContentText(metronome.tempo);
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
            // Without the notification permission the method returns before notify, so nothing is
            // posted while playback keeps running.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // TODO: Consider calling
                //    ActivityCompat#requestPermissions
                // here to request the missing permissions, and then overriding
                //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                //                                          int[] grantResults)
                // to handle the case where the user grants the permission. See the documentation
                // for ActivityCompat#requestPermissions for more details.
                return;
            }
            // Id 0 is notificationMetronomeId, the same id the tab listener cancels when the
            // metronome is left, and posting again under it replaces any earlier metronome
            // notification.
            notificationManager.notify(notificationMetronomeId, metronome.builder.build());
        } else if(fork.play) {
            // Same keys and order that onSaveInstanceState writes, so the notification branch of
            // onCreate can rebuild the fork screen with these values.
            fork.intent.putExtra("Octave", fork.octave);
            fork.intent.putExtra("Note", fork.note);
            fork.intent.putExtra("c2", fork.c2);
            fork.intent.putExtra("c2s", fork.c2s);
            fork.intent.putExtra("d2", fork.d2);
            fork.intent.putExtra("d2s", fork.d2s);
            fork.intent.putExtra("e2", fork.e2);
            fork.intent.putExtra("f2", fork.f2);
            fork.intent.putExtra("f2s", fork.f2s);
            fork.intent.putExtra("g2", fork.g2);
            fork.intent.putExtra("g2s", fork.g2s);
            fork.intent.putExtra("a2", fork.a2);
            fork.intent.putExtra("a2s", fork.a2s);
            fork.intent.putExtra("b2", fork.b2);
            fork.intent.putExtra("c3", fork.c3);
            fork.intent.putExtra("c3s", fork.c3s);
            fork.intent.putExtra("d3", fork.d3);
            fork.intent.putExtra("d3s", fork.d3s);
            fork.intent.putExtra("e3", fork.e3);
            fork.intent.putExtra("f3", fork.f3);
            fork.intent.putExtra("f3s", fork.f3s);
            fork.intent.putExtra("g3", fork.g3);
            fork.intent.putExtra("g3s", fork.g3s);
            fork.intent.putExtra("a3", fork.a3);
            fork.intent.putExtra("a3s", fork.a3s);
            fork.intent.putExtra("b3", fork.b3);
            fork.intent.putExtra("c4", fork.c4);
            fork.intent.putExtra("c4s", fork.c4s);
            fork.intent.putExtra("d4", fork.d4);
            fork.intent.putExtra("d4s", fork.d4s);
            fork.intent.putExtra("e4", fork.e4);
            fork.intent.putExtra("f4", fork.f4);
            fork.intent.putExtra("f4s", fork.f4s);
            fork.intent.putExtra("g4", fork.g4);
            fork.intent.putExtra("g4s", fork.g4s);
            fork.intent.putExtra("a4", fork.a4);
            fork.intent.putExtra("a4s", fork.a4s);
            fork.intent.putExtra("b4", fork.b4);
            fork.intent.putExtra("c5", fork.c5);
            fork.intent.putExtra("c5s", fork.c5s);
            fork.intent.putExtra("d5", fork.d5);
            fork.intent.putExtra("d5s", fork.d5s);
            fork.intent.putExtra("e5", fork.e5);
            fork.intent.putExtra("f5", fork.f5);
            fork.intent.putExtra("f5s", fork.f5s);
            fork.intent.putExtra("g5", fork.g5);
            fork.intent.putExtra("g5s", fork.g5s);
            fork.intent.putExtra("a5", fork.a5);
            fork.intent.putExtra("a5s", fork.a5s);
            fork.intent.putExtra("b5", fork.b5);

            final PendingIntent forkPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                forkPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, fork.intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            else
                forkPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, fork.intent, PendingIntent.FLAG_UPDATE_CURRENT);

            fork.builder.setContentIntent(forkPendingIntent);
            // The title joins fork.noteText and the octave. The text indexes fork.freqs at
            // (octave-2)*12+note-1, so octave 2 with note 1 reads index 0, and the defaults octave
            // 4, note 10 read index 33.
            fork.builder.setContentTitle(fork.noteText + fork.octave)
                    .setContentText(fork.freqs[(fork.octave-2)*12+fork.note-1] + " Hz");
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // TODO: Consider calling
                //    ActivityCompat#requestPermissions
                // here to request the missing permissions, and then overriding
                //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                //                                          int[] grantResults)
                // to handle the case where the user grants the permission. See the documentation
                // for ActivityCompat#requestPermissions for more details.
                return;
            }
            // Id 1 keeps the fork notification apart from the metronome one at id 0, so cancelling
            // one leaves the other.
            notificationManager.notify(notificationForkId, fork.builder.build());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Notifications are kept while a player still runs, so the ones onPause just posted
        // survive when the activity goes to the background.
        if (!metronome.play && !fork.play)
            deleteNotifications();
        // A static flag on tunner, cleared on every stop whichever tab is shown.
        tunner.mShouldContinue = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unlike onStop, this clears notifications even while a player is running.
        deleteNotifications();
    }

    @Override
    public void onBackPressed() {
        // Both players stop whichever path follows; with exactly one back-stack entry the activity
        // finishes instead of letting the base class pop that entry.
        stopMetronome();
        stopFork();
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * cancelAll removes every notification this app has posted, not only ids 0 and 1.
     */
    public void deleteNotifications() {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancelAll();
    }

    /**
     * Static form for callers that hold only a Context; it cancels the same notifications as the
     * instance method.
     */
    public static void deleteNotifications(Context context) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancelAll();
    }

    /**
     * Static so other code can stop playback without an activity. Only metronome.runnable is
     * removed from metronome.handler, so other queued work there stays; the play flag it clears is
     * what onPause and onStop check.
     */
    public static void stopMetronome() {
        metronome.handler.removeCallbacks(metronome.runnable);
        metronome.play = false;
    }

    public void stopFork() {
        // If the release call throws, the exception is printed and fork.play keeps its previous
        // value, because the assignment after it is skipped.
        try {
            fork.sp.release();
            fork.play = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //---------------- Mobile ads---------------------
    public void init_mobileads() {
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
    }
    // ---------------Banner------------------
    public void start_banner() {
        adContainerView = findViewById(R.id.ad_view_container);
        // Step 1 - Create an AdView and set the ad unit ID on it.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The view is added to the container before loadBanner sets its size and requests an ad.
        adContainerView.addView(adView);
        loadBanner();
    }
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Step 2 - Determine the screen width (less decorations) to use for the ad width.
        AdSize adSize = getAdSize();
        // Step 3 - Load an ad into the AdView.
        adView.setAdSize(adSize);
        // The Mobile Ads SDK needs the ad size set before loadAd, which is why setAdSize comes
        // first.
        adView.loadAd(adRequest);
    }
    /**
     * Takes the default display's width and asks the SDK for an anchored adaptive banner size that
     * fits it in the current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Dividing pixels by density gives the width in dp, truncated by the cast: 1080 px at
        // density 2.75 gives 392.7, so 392.
        int adWidth = (int) (widthPixels / density);
        // Step 4 - Get a Google-optimized adaptive banner ad size via the Google Mobile Ads SDK.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    //------------ Interstitials
    public void loadInterstitialAd() {
        // With the counter at 0 on creation and rising by one per switch, a request is sent only
        // at multiples of 3: at creation and after the third, sixth and later switches.
        if (adCounter%3==0 || adCounter==0) {
            if (adCounter!=1) {
                AdRequest interstitialAdRequest = new AdRequest.Builder().build();
                // The load is asynchronous, so until its callback runs mInterstitialAd keeps the
                // previous value, and a switch arriving in between sees that value.
                InterstitialAd.load(this, "ca-app-pub-0000000000000000/1111111111", interstitialAdRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                mInterstitialAd = interstitialAd;
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                // After a failed load the next multiple-of-three switch logs
                                // instead of showing, and a new request is sent at that point.
                                mInterstitialAd = null;
                            }
                        });
            }
        }

    }
    //Start the ad show
    public void startInterstitialAd(){
        // Shows only when adCounter is a multiple of three and an ad is loaded; counts 1 and 2
        // never qualify, so the earliest interstitial comes at the third switch.
        if (mInterstitialAd != null && adCounter!=1 && adCounter%3==0) {
            mInterstitialAd.show(MainActivity.this);
        } else {
            // Logged for every call that does not show an ad, including the switches between
            // multiples of three, not only when loading is unfinished.
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }
}
