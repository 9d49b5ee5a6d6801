/*
 * Passes one pin pad key's message string to the pad through holder.pinPad; presses made while the
 * pad is busy are dropped.
 */
package app.chat;

import android.view.View;

final class PinKeyClickListener implements View.OnClickListener {

    private PinPadView.PinKey holder = null;
    private PinPadView owner = null;
    private String message = null;

    PinKeyClickListener(PinPadView.PinKey holder, PinPadView owner, String message) {
	this.holder = holder;
	this.owner = owner;
	this.message = message;
    }

    @Override
    public final void onClick(View v) {
	if (holder.pinPad.busy == false) {
	    holder.pinPad.keyEntered(message);
	}
    }

}
