/*
 * Click handler bound to one contact: a click passes that contact to the selector the adapter
 * holds at click time.
 */
package app.chat;

import android.view.View;

final class ItemSelectListener implements View.OnClickListener {

	private BuddyAdapter controller;

	private Contact item;

	ItemSelectListener(BuddyAdapter controller, Contact item) {
		this.controller = controller;
		this.item = item;
	}

	@Override
	public final void onClick(View v) {
		this.controller.selector.select(this.item);
	}
}
