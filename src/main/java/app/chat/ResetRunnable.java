/*
 * Clears the pin pad's displayed entry first, then releases its busy flag.
 */
package app.chat;

final class ResetRunnable implements Runnable
{
	private PinPadView.VerifyPinTask task;

	ResetRunnable(PinPadView.VerifyPinTask task)
	{
		this.task = task;
	}

	@Override
	public final void run()
	{
		this.task.pinPad.clearEntry();
		this.task.pinPad.busy = false;
	}
}
