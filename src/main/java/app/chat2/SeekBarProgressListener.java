package app.chat2;

import android.widget.SeekBar;

import kotlin.jvm.functions.Function1;

/**
 * Every progress change, from a drag or from code, reaches the callback as a boxed Integer. Touch
 * start and stop are ignored.
 */
public final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
    public final Function1 callback;

    public SeekBarProgressListener(Function1 function1) {
        this.callback = function1;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        this.callback.invoke(Integer.valueOf(i));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
