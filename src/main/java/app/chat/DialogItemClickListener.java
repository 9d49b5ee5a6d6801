package app.chat;

import android.view.View;
import android.widget.AdapterView;

final class DialogItemClickListener implements AdapterView.OnItemClickListener {
	private FontSizeDialog dialog;
	private FontSizeDialog.FontSizeListener holder;

	DialogItemClickListener(FontSizeDialog d, FontSizeDialog.FontSizeListener h) {
		this.dialog = d;
		this.holder = h;
	}

	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int position,
							long id) {
		dialog.editor.putInt("d2", position);
		dialog.editor.commit();
		dialog.dismiss();
		holder.target.onSelected();
	}
}
