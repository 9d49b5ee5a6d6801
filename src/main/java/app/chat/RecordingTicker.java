package app.chat;

import com.vallerio.pqchat.R;

/**
 * Runs every 100 ms while recording. Ten runs add one to elapsedSeconds, which is shown as the
 * time elapsed.
 */
final class RecordingTicker implements Runnable
{
	private MediaCapture owner;

	RecordingTicker(MediaCapture capture)
	{
		this.owner = capture;
	}
	
	@Override
	public final void run()
	{
		// ticks counts 100 ms runs, so elapsedSeconds lags real time by up to 0.9 s.
		this.owner.ticks += 1;
		
		// ticks is reset only when it hits exactly 10, so it stays in the range 0 to 9 after each
		// run.
		if (this.owner.ticks == 10)
		{
			this.owner.elapsedSeconds += 1;
			this.owner.ticks = 0;
		}
		
		int total = this.owner.elapsedSeconds;
		// Example: total 7 gives minutes 0, shown as "00:07"; total 75 is shown as "01:15".
		int minutes = total / 60;
		int seconds = total % 60;
		String secondsText = ":00";
		String minutesText = "00";

		if (seconds < 10)
		{
			secondsText = ":0" + String.valueOf(seconds);
		}
		else if (seconds >= 10 && seconds < 60)
		{
			secondsText = ":" + String.valueOf(seconds);
		}

		// Minutes of 100 or more show three digits: 6000 s is shown as "100:00".
		if (minutes < 10)
		{
			minutesText = "0" + String.valueOf(minutes);
		}
		else if (minutes >= 10)
		{
			minutesText = String.valueOf(minutes);
		}

		// The recorder's cancel hint follows the time on every run.
		this.owner.statusView.setText(minutesText + secondsText + "  " + this.owner.context.getResources().getString(R.string.recorder_cancel_info));

		// Rescheduling stops once recording is false, so the display freezes at its last value.
		if (this.owner.recording)
		{
			this.owner.handler.postDelayed(this.owner.ticker, 100);
		}
	}
}
