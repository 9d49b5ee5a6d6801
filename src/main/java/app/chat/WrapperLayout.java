package app.chat;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class WrapperLayout extends FrameLayout {

	/**
	 * The wrapper takes over the view's layout params, and the view then fills the wrapper.
	 */
	static WrapperLayout wrap(View mapView) {
		WrapperLayout w = new WrapperLayout(mapView.getContext());
		ViewGroup.LayoutParams params = mapView.getLayoutParams();
		if (params != null) {
			w.setLayoutParams(params);
		}
		mapView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		w.addView(mapView);
		return w;
	}

	public WrapperLayout(Context contextWrapper) {
		super(contextWrapper);
	}

	/**
	 * Saves only the wrapper's own state, so child view state is not written.
	 */
	@Override
	protected final void dispatchSaveInstanceState(SparseArray<Parcelable> securearray) {
		dispatchFreezeSelfOnly(securearray);
	}

	/**
	 * Restores only the wrapper's own state, matching the save above.
	 */
	@Override
	protected final void dispatchRestoreInstanceState(SparseArray<Parcelable> securearray) {
		dispatchThawSelfOnly(securearray);
	}
	
}
