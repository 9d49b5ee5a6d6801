package app.chat;

/**
 * Clears the PIN entry and then allows input again.
 */
final class ResetRunnable implements Runnable
{
	private PinPadView.VerifyPinTask wrapper;

	ResetRunnable(PinPadView.VerifyPinTask task)
	{
		this.wrapper = task;
	}

	@Override
	public final void run()
	{
		this.wrapper.pinPad.clearEntry();
		// busy is cleared only after clearEntry has run.
		this.wrapper.pinPad.busy = false;
	}
}
