/*
 * Makes a SeekBar pick from a fixed options array, one step per option: progress i means
 * options[i]. setValue jumps to the first equal option, or does nothing if none matches.
 */
package daltevel;

import android.widget.SeekBar;

public class UpdateFrequencyControl {

    private SeekBar seekBar;
    private Object[] options;

    public UpdateFrequencyControl(SeekBar seekBar, Object[] options) {
        this.options = options;
        this.seekBar = seekBar;
        this.seekBar.setMax(options.length - 1);
    }

    public Object getValue() {
        return options[seekBar.getProgress()];
    }

    public void setValue(Object selected) {
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(selected)) {
                seekBar.setProgress(i);
                break;
            }
        }
    }
}
