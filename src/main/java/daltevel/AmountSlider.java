/*
 * Maps a SeekBar's progress onto the integer range min to max: narrow ranges get one step per
 * value, and wider ones are scaled onto 100 steps.
 */
package daltevel;

import android.widget.SeekBar;

public class AmountSlider {

    private SeekBar seekBar;
    private int     min = 0;
    private int     max = 100;

    public AmountSlider(SeekBar seekBar, int min, int max) {
        this.seekBar = seekBar;
        this.min = min;
        this.max = max;
        if (max - min < 100) {
            this.seekBar.setMax(max - min);
        } else {
            this.seekBar.setMax(100);
        }
    }

    public int getValue() {
        float seekMax = (float) seekBar.getMax();
        float delta = (float) (max - min);

        // Example: min 0 and max 1000 give seekMax 100, so progress 37 returns round(37/100 * 1000
        // + 0) = 370.
        return Math.round((seekBar.getProgress() / seekMax) * delta + min);
    }

    public void setValue(int value) {
        float seekMax = (float) seekBar.getMax();
        float delta = (float)(max - min);
        int progress = Math.round(((value - min) / delta) * seekMax);

        // Values outside min..max are clamped to the ends of the bar.
        if (progress < 0) {
            seekBar.setProgress(0);
        } else if (progress > seekMax) {
            seekBar.setProgress((int)seekMax);
        } else {
            seekBar.setProgress(progress);
        }
    }
}
