/*
 * refresh reads three values from the "a1" preferences and writes them as labels into the inflated
 * layout; onCreateView and onSelected both call it.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallerio.pqchat.R;

/**
 * The settings tab. Its rows call Main.onSettingsClick; the tab itself shows the stored auto-lock
 * delay, chat font size and default message timer.
 */
public final class SettingsFragment extends BaseFragment {
    private View layout;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        layout = inflater.inflate(R.layout.settings, container, false);
        refresh();
        return layout;
    }

    public final void refresh() {
        Context c = getContext();
        // Before the view is inflated, or while no context is attached, refresh does nothing.
        if (layout == null || c == null) {
            return;
        }
        SharedPreferences prefs = c.getSharedPreferences("a1", Context.MODE_PRIVATE);
        // Defaults to 1 minute, the same default PauseTimerTask uses. A value of 1 shows the
        // singular string; 5 shows "5 " followed by the plural string.
        int minutes = prefs.getInt("e5", 1);
        ((TextView) layout.findViewById(R.id.auto_lock_value)).setText(minutes == 1
                ? c.getString(R.string.minute) : minutes + " " + c.getString(R.string.minutes));
        ((TextView) layout.findViewById(R.id.font_size_value)).setText(
                pick(c.getResources().getStringArray(R.array.font_sizes), prefs.getInt("d2", 1)));
        ((TextView) layout.findViewById(R.id.timer_value)).setText(
                pick(TimerDialog.labels(c), prefs.getInt("d3", 1)));
    }

    /** A font size was chosen in FontSizeDialog. */
    final void onSelected() {
        refresh();
    }

    /**
     * An index outside the array falls back to labels[1], matching the stored default of 1. For
     * example, a stored 7 with four labels shows labels[1]. The array needs at least two entries.
     */
    private static String pick(String[] labels, int index) {
        return index >= 0 && index < labels.length ? labels[index] : labels[1];
    }
}
