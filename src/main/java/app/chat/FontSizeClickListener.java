/*
 * Item-click handler for the font size dialog that saves the clicked list position through the
 * dialog's editor, closes the dialog, then tells the listener's target.
 */
package app.chat;

import android.view.View;
import android.widget.AdapterView;

final class FontSizeClickListener implements AdapterView.OnItemClickListener {
	private FontSizeDialog dialog;
	private FontSizeDialog.FontSizeListener listener;

	FontSizeClickListener(FontSizeDialog dialog, FontSizeDialog.FontSizeListener listener) {
		this.dialog = dialog;
		this.listener = listener;
	}

	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int position,
							long id) {
		dialog.editor.putInt("d2", position);
		// Committed before onSelected runs, so the position is already stored when the target is
		// notified.
		dialog.editor.commit();
		dialog.dismiss();
		listener.target.onSelected();
	}
}
