/*
 * Adapts a seek bar to a Kotlin single-argument callback, passing each progress value boxed as an
 * Integer.
 */
package app.chat2;

import android.widget.SeekBar;

import kotlin.jvm.functions.Function1;

public final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
    public final Function1 callback;

    public SeekBarProgressListener(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so both user drags and programmatic changes reach the callback.
        // Touch start and stop are not reported.
        this.callback.invoke(Integer.valueOf(progress));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
