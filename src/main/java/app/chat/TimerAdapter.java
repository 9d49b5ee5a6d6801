/*
 * Gives one centred TextView per SelectableItem, coloured by its selected flag. The list is kept
 * by reference and read at each call, not copied.
 */
package app.chat;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of a chat's self-destruct timer list: the chosen time on the strong colour, the others on
 * the light one.
 */
final class TimerAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<SelectableItem> items;
    private int selectedColor;
    private int color;

    TimerAdapter(Activity activity, ArrayList<SelectableItem> items, int selectedColor, int color) {
        this.activity = activity;
        this.items = items;
        this.selectedColor = selectedColor;
        this.color = color;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place and not the item if the
        // list changes order.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view that is a TextView is reused and fully restyled below; anything else
        // gives a new one.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        // 14 dp in pixels: with density 2.0 the padding is 28 px on each side.
        int padding = (int) (14 * activity.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER);
        row.setTextSize(18);
        SelectableItem item = items.get(position);
        row.setText(item.label);
        row.setBackgroundColor(item.selected ? selectedColor : color);
        row.setTextColor(item.selected ? 0xffffffff : 0xff000000);
        return row;
    }
}
