/*
 * Forwards taps on the country picker's list to its selection listener, passing the value of the
 * item at the tapped position.
 */
package app.chat;

import android.view.View;
import android.widget.AdapterView;

final class ListItemClickListener implements AdapterView.OnItemClickListener {

	private CountryPickerDialog owner;

	ListItemClickListener(CountryPickerDialog dialog) {
		owner = dialog;
	}

	@Override
	public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        if (owner.listener != null) {
            ListItem item = owner.items.get(i);
            owner.listener.onSelected(item.value);
        }
    }

}
