package app.chat;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.vallerio.pqchat.R;

/**
 * Dialog that sets how many wrong PINs erase the data ("e6"): value is the number picked, which OK
 * stores; attempts is the number stored, read again when the dialog goes, for the settings screen.
 */
final class ParentDialogHolder extends Dialog implements NumberPicker.OnValueChangeListener {
    /**
     * The picker offers 3 to 10 attempts; UNSET is the number shown when nothing is stored.
     */
    private static final int FEWEST = 3, MOST = 10, UNSET = 5;
    int attempts;
    int value;

    ParentDialogHolder(PasscodeSettingsActivity activity) {
        super(activity);
        setTitle(R.string.passcode_attempts);
        this.attempts = CacheEntry.getStoredInt(activity, "e6");
        NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(FEWEST);
        picker.setMaxValue(MOST);
        // A stored 0 means unset: the PIN pad then allows 5 attempts.
        picker.setValue(this.attempts == 0 ? UNSET : this.attempts);
        // value starts at the number shown, so pressing OK with no change stores that number.
        this.value = picker.getValue();
        picker.setOnValueChangedListener(this);
        Button ok = new Button(activity);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new ConfirmClickListener(this, activity));
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(picker);
        layout.addView(ok);
        setContentView(layout);
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        this.value = newValue;
    }

    @Override
    public final void dismiss() {
        // Read again on dismiss, so attempts holds whatever OK stored, or the old number if
        // nothing was stored.
        this.attempts = CacheEntry.getStoredInt(getContext(), "e6");
        super.dismiss();
    }
}
