package tuner.metronome.afinador.guitar.bass.violin.ukelele;

import androidx.lifecycle.LifecycleObserver;

/**
 * Observer of MainActivity's lifecycle, which registers it in onCreate. It keeps the activity it
 * was built with; the activity's own callbacks do the work on each event.
 */
public class MyObserver implements LifecycleObserver {
    private final MainActivity activity;

    public MyObserver(MainActivity activity) {
        this.activity = activity;
    }
}
