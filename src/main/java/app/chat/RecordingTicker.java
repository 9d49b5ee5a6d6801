package app.chat;

import android.widget.TextView;

import com.vallerio.pqchat.R;

/**
 * Runs every 100 ms while recording. Ten runs add one to sampleCount, which is shown as elapsed
 * seconds.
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
		this.owner.ticks += 1;
		
		// ticks is reset only when it hits exactly 10, so it stays in the range 0 to 9 after each
		// run.
		if (this.owner.ticks == 10)
		{
			this.owner.sampleCount += 1;
			this.owner.ticks = 0;
		}
		
		TextView statusView = this.owner.statusView;
		MediaCapture capture = this.owner;
		int total = this.owner.sampleCount;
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

		if (minutes < 10)
		{
			minutesText = "0" + String.valueOf(minutes);
		}
		else if (minutes >= 10)
		{
			minutesText = String.valueOf(minutes);
		}

		statusView.setText(minutesText + secondsText + "  " + capture.context.getResources().getString(R.string.recorder_cancel_info));

		// Rescheduling stops once recording is false, so the display freezes at its last value.
		if (this.owner.recording)
		{
			this.owner.handler.postDelayed(this.owner.stopTask, 100);
		}
		return;
	}
}
