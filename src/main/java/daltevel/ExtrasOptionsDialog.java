/*
 * Builds and runs a per-account options dialog for auto-update, data and voice warnings, history
 * clean-up, widget color and password change. show inflates the layout and calls bindViews, which
 * loads the account configuration into sliders and checkboxes. bindViews also registers this
 * object as the listener for dialog buttons, view clicks and seek bar changes. While the dialog is
 * open, those callbacks only refresh labels, color highlights and enabled states; settings reach
 * the account only in save. save then notifies the optional SaveListener and closes the dialog, so
 * bindViews must have run before any handler fires.
 */
package daltevel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.activities.LoginActivity;

public class ExtrasOptionsDialog implements DialogInterface.OnClickListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Called once per save with the edited account; result.changed is true only when the color
     * index changed.
     */
    public interface SaveListener {
        void onSaved(Account account, SaveResult result);
    }
    public static class SaveResult {
        public boolean changed = false;
    }

    private TextView freqText;
    private TextView amountText;
    private TextView voiceAmountText;
    private SeekBar freqSeekBar;
    private SeekBar amountSeekBar;
    /**
     * Built over freqSeekBar with AccountConfiguration.UPDATE_INTERVALS as its values; its
     * getValue result is read as a Long.
     */
    private UpdateFrequencyControl freqSlider;
    private AmountSlider amountSlider;
    private CheckBox updateCheck;
    private CheckBox warnCheck;
    private CheckBox wifiUpdateCheck;

    /**
     * These voice controls stay null unless the account has a voice plan, and every use of them is
     * guarded by hasVoicePlan.
     */
    private SeekBar voiceSeekBar;
    private AmountSlider voiceSlider;
    private CheckBox voiceWarnCheck;

    /**
     * Four color swatches; each background array caches one lazily built drawable per index.
     */
    private View[] colorViews;
    private Drawable[] unselectedBackgrounds;
    private Drawable[] selectedBackgrounds;

    private Dialog dialog = null;
    private Context context = null;
    private Account account = null;
    /**
     * Index 0 to 3 of the highlighted swatch, copied from the account in bindViews and written
     * back only by save.
     */
    private int selectedColor = 0;
    private boolean hasVoicePlan = false;
    private SaveListener listener = null;

    public ExtrasOptionsDialog(Context context, Account account, SaveListener listener) {
        this.context = context;
        this.account = account;
        this.listener = listener;
    }

    public void show() {
        AlertDialog.Builder diag = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflated without a parent because AlertDialog.Builder.setView attaches the view.
        View v = inflater.inflate(R.layout.extras_options_dialog_pro, null);

        dialog = diag.setView(v)
                .setTitle(context.getResources().getString(R.string.ex_options) + ": " + PhoneMasker.maskNumber(context, account))
                .setPositiveButton(R.string.ex_save, this)
                .setNegativeButton(R.string.ex_cancel, this).create();

        // Binding runs after create but before show, so every control holds the saved values and
        // has its listeners before the user can touch it.
        bindViews(v);

        dialog.show();
    }

    public void save() {
        SaveResult result = new SaveResult();

        boolean autoUpdateValue = updateCheck.isChecked();
        boolean autoWarnValue = warnCheck.isChecked();
        // Unboxed from the Long the slider returns, which is one of the intervals it was built
        // with.
        long freqValue = (Long) freqSlider.getValue();
        int amountValue = amountSlider.getValue();

        // Compared before setDataWarnAmount below overwrites the old threshold. Moving this check
        // after the setter would mean the last-notification time is never reset.
        if (amountValue != account.getConfiguration().getDataWarnAmount()) {
            account.getConfiguration().setDataWarnNotifLastUpdate(0);
        }

        // The configuration setters change the account object; the only database write in save is
        // updateDb in the color branch.
        account.getConfiguration().setAutoUpdate(autoUpdateValue);
        account.getConfiguration().setAutoUpdateFrequency(freqValue);
        account.getConfiguration().setDataWarnAmount(amountValue);
        account.getConfiguration().setDataWarn(autoWarnValue);

        boolean wifiOnlyValue = wifiUpdateCheck.isChecked();
        account.getConfiguration().setAutoUpdateWifi(wifiOnlyValue);

        // Without a voice plan the voice controls do not exist, so the stored voice settings are
        // left as they were.
        if (hasVoicePlan) {
            boolean voiceWarnValue = voiceWarnCheck.isChecked();
            account.getConfiguration().setVoiceWarn(voiceWarnValue);
            // The old amount is read before the setter so a change can be detected; for example,
            // moving from 150 to 200 resets the voice last-notification time.
            int oldVal = account.getConfiguration().getVoiceWarnAmount();
            int voiceAmountValue = voiceSlider.getValue();
            account.getConfiguration().setVoiceWarnAmount(voiceAmountValue);
            if (voiceAmountValue != oldVal)
                account.getConfiguration().setVoiceWarnNotifLastUpdate(0);
        }

        // Only a color change persists the account and marks the result as changed.
        if (selectedColor != account.getColorIndex()) {
            account.setColorIndex(selectedColor);
            account.updateDb();

            result.changed = true;
        }

        if (listener != null) {
            listener.onSaved(account, result);
        }

        // Closing comes last, so the listener runs while the dialog is still showing.
        this.dismiss();
    }

    public void dismiss() {
        // Dropping the reference makes a second dismiss a no-op.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive saves and closes, negative closes without touching the account, and other
        // buttons are ignored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                save();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                this.dismiss();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Swatch ids map in order to color indexes 0 to 3. Any other view routed here is one of
        // the checkboxes, which change which controls are enabled.
        if (id == R.id.extras_color_1 || id == R.id.extras_color_2 || id == R.id.extras_color_3 || id == R.id.extras_color_4) {
            if (id == R.id.extras_color_1)
                selectedColor = 0;
            else if (id == R.id.extras_color_2)
                selectedColor = 1;
            else if (id == R.id.extras_color_3)
                selectedColor = 2;
            else if (id == R.id.extras_color_4)
                selectedColor = 3;

            updateColorSelection();
        } else {
            updateEnabledStates();
        }
    }

    private void bindViews(View v) {
        freqText = (TextView) v.findViewById(R.id.extras_freq_text);
        amountText = (TextView) v.findViewById(R.id.extras_amount_text);

        // Pixels per dp, used below to widen each checkbox's left padding by 7 dp rounded to the
        // nearest pixel: density 1.5 gives 11 px, and density 2 gives 14 px.
        float dpiScale = context.getResources().getDisplayMetrics().density;

        freqSeekBar = (SeekBar) v.findViewById(R.id.extras_freq);
        freqSlider = new UpdateFrequencyControl(freqSeekBar, AccountConfiguration.UPDATE_INTERVALS);
        // The stored frequency is applied before the listener is attached, so the label is
        // refreshed explicitly right after.
        freqSlider.setValue(account.getConfiguration().getAutoUpdateFrequency());
        freqSeekBar.setOnSeekBarChangeListener(this);
        updateFrequencyText();

        amountSeekBar = (SeekBar) v.findViewById(R.id.extras_amount);
        // Range of the warning slider comes from these two values. Example: used 2000, contracted
        // 500 gives 2001 to 2600; used 100, contracted 500 gives 101 to 500; with nothing
        // contracted and nothing used it falls back to 0 to 1000.
        int contractedData = AccountRepository.getInstance(context).getContractedData(account);
        // The int cast truncates fractional megabytes; for example, 99.8 becomes 99.
        int dataUsed = (int) AccountRepository.getInstance(context).getDataUsed(account);
        // Slider range is derived from both values, with 0-1000 MB as the fallback
        if (dataUsed > contractedData) {
            int minimum = dataUsed + 1;
            int maximum = dataUsed + 600;
            amountSlider = new AmountSlider(amountSeekBar, minimum, maximum);
        } else if (contractedData > 0) {
            int minimum = dataUsed + 1;
            int maximum = contractedData;
            amountSlider = new AmountSlider(amountSeekBar, minimum, maximum);
        } else {
            amountSlider = new AmountSlider(amountSeekBar, 0, 1000);
        }
        amountSeekBar.setOnSeekBarChangeListener(this);
        amountSlider.setValue(account.getConfiguration().getDataWarnAmount());
        updateAmountText();

        updateCheck = (CheckBox) v.findViewById(R.id.extras_update);
        updateCheck.setPadding(updateCheck.getPaddingLeft() + (int)(7 * dpiScale + 0.5f), updateCheck.getPaddingTop(), updateCheck.getPaddingRight(), updateCheck.getPaddingBottom());

        warnCheck = (CheckBox) v.findViewById(R.id.extras_warn);
        warnCheck.setPadding(warnCheck.getPaddingLeft() + (int)(7 * dpiScale + 0.5f), warnCheck.getPaddingTop(), warnCheck.getPaddingRight(), warnCheck.getPaddingBottom());

        wifiUpdateCheck = (CheckBox) v.findViewById(R.id.extras_wifiupdate);


        // The voice box is shown or hidden below, while the history and color boxes are used for
        // their children.
        View voiceBox = v.findViewById(R.id.extras_showflatratevoice);
        View histBox = v.findViewById(R.id.extras_showdeletehist);
        View colorBox = v.findViewById(R.id.extras_color_select);

        wifiUpdateCheck = (CheckBox) v.findViewById(R.id.extras_wifiupdate);
        wifiUpdateCheck.setChecked(account.getConfiguration().isAutoUpdateWifi());

        // 2) Voice options for flat rates
        if (AccountRepository.getInstance(context).hasVoiceContract(account)) {
            // The contracted voice is the maximum; zero means no voice plan and hides the section.
            int maxVoice = AccountRepository.getInstance(context).getContractedVoice(account);
            boolean hasPlan = (maxVoice > 0);

            if (hasPlan) {
                hasVoicePlan = true;
                voiceBox.setVisibility(View.VISIBLE);
                voiceWarnCheck = (CheckBox) v.findViewById(R.id.extras_voicewarn);
                voiceWarnCheck.setPadding(voiceWarnCheck.getPaddingLeft() + (int)(7 * dpiScale + 0.5f), voiceWarnCheck.getPaddingTop(), voiceWarnCheck.getPaddingRight(), voiceWarnCheck.getPaddingBottom());
                voiceWarnCheck.setChecked(account.getConfiguration().isVoiceWarn());
                voiceWarnCheck.setOnClickListener(this);
                voiceAmountText = (TextView) v.findViewById(R.id.extras_voiceamount_text);
                voiceSeekBar = (SeekBar) v.findViewById(R.id.extras_voiceamount);
                voiceSlider = new AmountSlider(voiceSeekBar, 0, maxVoice);
                voiceSeekBar.setOnSeekBarChangeListener(this);
                int amount = account.getConfiguration().getVoiceWarnAmount();
                // Without a stored amount, the slider starts halfway by integer division: 300
                // gives 150, and 301 also gives 150.
                if (amount <= 0) {
                    amount = maxVoice / 2;
                }
                voiceSlider.setValue(amount);
                updateVoiceAmountText();
            } else {
                voiceBox.setVisibility(View.GONE);
                hasVoicePlan = false;
            }
        } else {
            voiceBox.setVisibility(View.GONE);
            hasVoicePlan = false;
        }

        // 4) Clean-up history
        final Button deleteButton = (Button) histBox.findViewById(R.id.extras_deletehist);
        // Deletion runs at once on click, independent of save or cancel. The button is then
        // disabled, so it fires once per opening of the dialog.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountRepository.getInstance(context).deleteOldEntries(account);
                deleteButton.setEnabled(false);
            }
        });
        // A long press only shows the title as a hint; returning true consumes the press, so no
        // click and no deletion follows.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                Toast.makeText(context, R.string.ex_deletehist_title, Toast.LENGTH_LONG).show();
                return true;
            }
        });

        // 6) Color selection
        colorBox.setVisibility(View.VISIBLE);
        // The arrays are sized for exactly four swatches; a selectedColor outside 0 to 3
        // highlights none of them.
        colorViews = new View[4];
        unselectedBackgrounds = new Drawable[4];
        selectedBackgrounds = new Drawable[4];
        selectedColor = account.getColorIndex();
        colorViews[0] = v.findViewById(R.id.extras_color_1);
        // Each swatch starts with its cached unselected background; updateColorSelection below
        // swaps in the chosen one.
        colorViews[0].setBackgroundDrawable(createBackground(0));
        colorViews[1] = v.findViewById(R.id.extras_color_2);
        colorViews[1].setBackgroundDrawable(createBackground(1));
        colorViews[2] = v.findViewById(R.id.extras_color_3);
        colorViews[2].setBackgroundDrawable(createBackground(2));
        colorViews[3] = v.findViewById(R.id.extras_color_4);
        colorViews[3].setBackgroundDrawable(createBackground(3));

        for (int i=0; i<colorViews.length; ++i) {
            colorViews[i].setOnClickListener(this);
        }

        updateColorSelection();

        // 7) Change pass link button
        Button passButton = (Button) v.findViewById(R.id.extras_changepass);
        // Opens the login screen for this account's user name while the options dialog stays open.
        passButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.startBadLoginFrom(context, account.getUserName());
            }
        });

        // 8) Set handlers and build by default
        updateCheck.setOnClickListener(this);
        warnCheck.setOnClickListener(this);

        // Checked states are set after the listeners, and setChecked does not fire a click
        // listener, so enabled states are computed explicitly on the next call.
        updateCheck.setChecked(account.getConfiguration().isAutoUpdate());
        warnCheck.setChecked(account.getConfiguration().isDataWarn());

        updateEnabledStates();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Dispatched by seek bar id, for user drags and programmatic changes alike, since fromUser
        // is not checked.
        if (seekBar.getId() == R.id.extras_freq) {
            updateFrequencyText();
        } else if (seekBar.getId() == R.id.extras_amount) {
            updateAmountText();
        } else if (seekBar.getId() == R.id.extras_voiceamount) {
            updateVoiceAmountText();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    private void updateFrequencyText() {
        long freq = (Long) freqSlider.getValue();
        String text = "";

        // Intervals in milliseconds: 6 h, 12 h, 1 day, 2 days
        if (21600000L == freq) {
            text = context.getResources().getString(R.string.ex_update_4timesday);
        } else if (43200000L == freq) {
            text = context.getResources().getString(R.string.ex_update_2timesday);
        } else if (86400000L == freq) {
            text = context.getResources().getString(R.string.ex_update_1timeday);
        } else if (172800000L == freq) {
            text = context.getResources().getString(R.string.ex_update_1time2days);
        }
        // Any value other than the four intervals leaves the label empty.
        freqText.setText(text);
    }

    private void updateAmountText() {
        if (amountText != null) {
            amountText.setText(context.getResources().getString(R.string.ex_autowarnlimit) + " " + amountSlider.getValue() + " MB.");
        }
    }

    private void updateVoiceAmountText() {
        // voiceAmountText is set only when there is a voice plan, so this check covers accounts
        // without one.
        if (voiceAmountText != null) {
            voiceAmountText.setText(voiceSlider.getValue() + " " + context.getResources().getString(R.string.call_minutes) + ".");
        }
    }

    private void updateColorSelection() {
        // Redraws every swatch: the selected index gets its selected background at full alpha 255,
        // and all others get their plain background dimmed to alpha 75. Backgrounds are cached per
        // index, so the alpha set here stays on the shared drawable until the next call.
        int index = 0;
        for (View b : colorViews) {
            if (index == selectedColor) {
                b.setBackgroundDrawable(createSelectedBackground(index));
                b.getBackground().setAlpha(255);
            } else {
                b.setBackgroundDrawable(createBackground(index));
                b.getBackground().setAlpha(75);
            }
            ++index;
        }
    }

    /**
     * Enable rules form a chain: auto update gates everything, the data warn checkbox gates the
     * data slider, and the voice warn checkbox gates the voice slider. Only enabled flags change;
     * checked states and slider values stay, and save still reads them.
     */
    private void updateEnabledStates() {
        boolean updateEnabled = updateCheck.isChecked();
        boolean warnEnabled = warnCheck.isChecked();
        // hasVoicePlan is tested first because voiceWarnCheck is null without a voice plan.
        boolean voiceEnabled = (hasVoicePlan && voiceWarnCheck.isChecked());

        if (!updateEnabled) {
            amountSeekBar.setEnabled(false);
            amountText.setEnabled(false);
            freqSeekBar.setEnabled(false);
            freqText.setEnabled(false);
            // Depends on update not warn:
            warnCheck.setEnabled(false);
            if (hasVoicePlan) {
                voiceWarnCheck.setEnabled(false);
                voiceSeekBar.setEnabled(false);
                voiceAmountText.setEnabled(false);
            }
        } else {
            freqSeekBar.setEnabled(true);
            freqText.setEnabled(true);
            // Depends on update not warn:
            warnCheck.setEnabled(true);
            // Depends on warn
            amountSeekBar.setEnabled(warnEnabled);
            amountText.setEnabled(warnEnabled);
            // 2) Voice warn
            if (hasVoicePlan) {
                voiceWarnCheck.setEnabled(true);
                voiceSeekBar.setEnabled(voiceEnabled);
                voiceAmountText.setEnabled(voiceEnabled);
            }
        }
    }

    private Drawable createSelectedBackground(int index) {
        // Built once per index and cached in selectedBackgrounds, so later calls reuse the same
        // drawable.
        Drawable bg = selectedBackgrounds[index];
        if (bg == null) {
            WidgetColorTheme.ColorTheme theme = WidgetColorTheme.pickTheme(context, index);
            Drawable bgColor = new ColorDrawable(theme.color);
            Drawable bgLine = context.getResources().getDrawable(R.drawable.actionbar_bottom_white);
            Drawable[] layers = new Drawable[2];
            layers[0] = bgColor;
            layers[1] = bgLine;
            // Layer order matters: the theme color is drawn first and the line drawable over it.
            bg = new LayerDrawable(layers);
            selectedBackgrounds[index] = bg;
        }
        return bg;
    }

    private Drawable createBackground(int index) {
        Drawable bg = unselectedBackgrounds[index];
        if (bg == null) {
            WidgetColorTheme.ColorTheme theme = WidgetColorTheme.pickTheme(context, index);
            Drawable bgColor = new ColorDrawable(theme.color);
            // Same construction as createSelectedBackground, but with the actionbar_bottom line
            // drawable and its own cache.
            Drawable bgLine = context.getResources().getDrawable(R.drawable.actionbar_bottom);
            Drawable[] layers = new Drawable[2];
            layers[0] = bgColor;
            layers[1] = bgLine;
            bg = new LayerDrawable(layers);
            unselectedBackgrounds[index] = bg;
        }
        return bg;
    }
}
