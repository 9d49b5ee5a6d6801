/*
 * Click handler that empties the pin pad's entered text, clears its busy flag and then clears the
 * displayed entry.
 */
package app.chat;

import android.view.View;

final class ResetClickListener implements View.OnClickListener
{
	private PinPadView pinPad;

	ResetClickListener(PinPadView pinPad)
	{
		this.pinPad = pinPad;
	}

	@Override
	public final void onClick(View view)
	{
		this.pinPad.entered = "";
		this.pinPad.busy = false;
		this.pinPad.clearEntry();
	}
}
