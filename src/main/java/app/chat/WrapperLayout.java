/*
 * Puts a view inside a FrameLayout that takes over its layout params and saves or restores only
 * its own state, not its children's.
 */
package app.chat;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class WrapperLayout extends FrameLayout {

	/**
	 * The child gets MATCH_PARENT params after its old ones move to the wrapper; it must have no
	 * parent yet, since addView throws otherwise.
	 */
	static WrapperLayout wrap(View view) {
		WrapperLayout w = new WrapperLayout(view.getContext());
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			w.setLayoutParams(params);
		}
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		w.addView(view);
		return w;
	}

	public WrapperLayout(Context context) {
		super(context);
	}

	@Override
	protected final void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		dispatchFreezeSelfOnly(container);
	}

	@Override
	protected final void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		dispatchThawSelfOnly(container);
	}
	
}
