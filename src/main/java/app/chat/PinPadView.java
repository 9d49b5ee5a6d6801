/*
 * Sixteen-key PIN pad view that collects a five-character entry, checks it on a background thread
 * and counts failed tries. show() loads the stored attempt count and limit and clears the entry,
 * and keyEntered fills one indicator per character and starts VerifyPinTask on the fifth. A failed
 * check turns the indicators red and warns when three or fewer tries remain. Reaching the limit
 * deletes the database rows, preferences and stored files, then reports onWiped. SaveKeyTask takes
 * a new PIN as its parameter and reports onUnlocked when done.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallerio.pqchat.R;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import x.ᑊ;

public class PinPadView extends LinearLayout
{
	/**
	 * Sixteen keys, 0 to 9 and a to f, each given a click listener carrying its character at
	 * construction.
	 */
	private ArrayList<PinKey> pinKeys;
	/**
	 * Five indicator images, one per PIN character in entry order, so a key that makes entered n
	 * long fills index n-1.
	 */
	ArrayList<ImageView> pinIndicators;
	Context context;
	/**
	 * Characters typed so far; reset by show, clearEntry and a failed check.
	 */
	String entered = "";
	/**
	 * While true, keyEntered drops every key.
	 */
	boolean busy = false;
	/**
	 * Failed checks so far, saved under e7 while still below the limit.
	 */
	int attempts = 0;
	/**
	 * Tries allowed before the wipe; show() replaces it with the stored value.
	 */
	private int maxAttempts = 10;
	private View loadingView;
	private BuddyAlertDialog attemptsDialog;
	
	/**
	 * Interface to be used for notifying the host class of unlock pad status
	 */
	public interface UnlockListener
	{
		public void onUnlocked();
		
		public void onWiped();
	}
	
	private UnlockListener unlockListener;
		
	/** Constructor for Pin Pad view
	 */
	public PinPadView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
		
		// Built once and reused; its message text is replaced before each warning.
		this.attemptsDialog = new BuddyAlertDialog(context, context.getResources().getString(R.string.attempts_warning), null);
		
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this view, so the findViewById calls below search the pad layout.
        inflater.inflate(R.layout.pin_board, this, true);
        
        
        this.loadingView = findViewById(R.id.loading);
        
        this.pinIndicators = new ArrayList<ImageView>();
        
        this.pinIndicators.add((ImageView)findViewById(R.id.pin_ok_1));
        this.pinIndicators.add((ImageView)findViewById(R.id.pin_ok_2));
        this.pinIndicators.add((ImageView)findViewById(R.id.pin_ok_3));
        this.pinIndicators.add((ImageView)findViewById(R.id.pin_ok_4));
        this.pinIndicators.add((ImageView)findViewById(R.id.pin_ok_5));
        
        this.pinKeys = new ArrayList<PinKey>();
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_0), "0"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_1), "1"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_2), "2"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_3), "3"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_4), "4"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_5), "5"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_6), "6"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_7), "7"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_8), "8"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_9), "9"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_a), "a"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_b), "b"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_c), "c"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_d), "d"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_e), "e"));
        this.pinKeys.add(new PinKey(findViewById(R.id.pin_f), "f"));

        (findViewById(R.id.delete)).setOnClickListener(new ResetClickListener(this));
	}

	public void setOnUnlockListener(UnlockListener unlockListener)
	{
		this.unlockListener = unlockListener;
	}
	
	/**
	 * Show the pin pad
	 */
	public final void show()
	{
		// Re-read on every show, so a count saved earlier survives closing the pad.
		this.attempts = CacheEntry.getStoredInt(this.context, "e7");
		this.maxAttempts = CacheEntry.getStoredInt(this.context, "e6");
		
		// A stored 0 falls back to five tries.
		if(this.maxAttempts==0)
			this.maxAttempts = 5;
		
		this.loadingView.setVisibility(View.INVISIBLE);
		// Reset here because every check leaves busy true.
		this.busy = false;
		clearEntry();
		setVisibility(View.VISIBLE);
	}
	
	/**
	 *  Clear the pin entry
	 */
	final void clearEntry()
	{
		this.entered = "";
		
		// Every indicator is emptied, even if only some were filled.
		for(int i=0; i<this.pinIndicators.size(); i++)
			(this.pinIndicators.get(i)).setImageResource(R.drawable.circle);
	}	
	
	/**
	 * Append a key to the pin entry; the fifth key starts verification
	 */
	final void keyEntered(String key)
	{
		if(!this.busy)
		{
			this.entered = this.entered + key;
			
			if(this.entered.length()==5)
			{
				(this.pinIndicators.get(4)).setImageResource(R.drawable.circle_full);
				// Keys are dropped while the PIN is checked, so the entry the check reads stays as typed.
				this.busy = true;
				// The thread-pool executor lets the check run without queuing behind other serial
				// AsyncTasks.
				new VerifyPinTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return;
			}
			
			// Lengths 1 to 4 only fill the matching indicator; for example, the third key makes
			// entered three long and fills index 2.
			if(this.entered.length()==4)
			{
				(this.pinIndicators.get(3)).setImageResource(R.drawable.circle_full);
				return;
			}
			
			if(this.entered.length()==3)
			{
				(this.pinIndicators.get(2)).setImageResource(R.drawable.circle_full);
				return;
			}
			
			if(this.entered.length()==2)
			{
				(this.pinIndicators.get(1)).setImageResource(R.drawable.circle_full);
				return;
			}
			
			if(this.entered.length()==1)
				(this.pinIndicators.get(0)).setImageResource(R.drawable.circle_full);
		}
	}
	
	/**
	 * Notify that a key was entered
	 */
	final class PinKey
	{
		final PinPadView pinPad = PinPadView.this;

		public PinKey(View view, String value)
		{
			view.setOnClickListener(new PinKeyClickListener(this, PinPadView.this, value));
		}
	}
	
	/**
	 * Async task to verify entered pin
	 */
	final class VerifyPinTask extends AsyncTask<Object, Void, Boolean>
	{
		final PinPadView pinPad = PinPadView.this;

		@Override protected final Boolean doInBackground(Object[] params)
		{
			ᑊ cryptoCap = ᑊ.ˊ();

			cryptoCap.ˊ(PinPadView.this.context);

			// get password for generating key
			String devIdent = AppUtils.getDeviceIdentifier();
			String salt = AppUtils.loadSaltedString();

			// A missing device identifier or salt returns false, which onPostExecute counts as a
			// failed attempt.
			if (devIdent.length() > 0 && salt.length() > 0)
			{
				byte[] deviceBytes = AppUtils.getDeviceIdentifier().getBytes();
				byte[] saltBytes = AppUtils.loadSaltedString().getBytes();
				byte[] pinBytes = PinPadView.this.entered.getBytes();

				cryptoCap.ˊ(deviceBytes, saltBytes, pinBytes);

				return cryptoCap.dbActivated();
			} else
				return false;
		}

		@Override protected final void onPostExecute(Boolean pinOK)
		{
			if (pinOK)
			{
				// On success the loading view slides in, the in-memory count resets, and
				// UploadRunnable runs after 250 ms.
				Animation animation = AnimationUtils.loadAnimation(PinPadView.this.context, R.anim.down_stage);
				(PinPadView.this.loadingView).setVisibility(View.VISIBLE);
				(PinPadView.this.loadingView).startAnimation(animation);
				PinPadView.this.attempts = 0;
				(new Handler()).postDelayed(new UploadRunnable(this), 250);
			} else
			{
				// On failure the entry is cleared and all five indicators turn red.
				PinPadView.this.entered = "";

				for (int i = 0; i < PinPadView.this.pinIndicators.size(); i++)
					(PinPadView.this.pinIndicators.get(i)).setImageResource(R.drawable.circle_full_red);

				PinPadView.this.attempts++;

				// With a limit of 5, the second failure leaves 3 tries and shows the warning, and
				// the fifth makes attempts equal the limit and takes the wipe branch.
				if (PinPadView.this.attempts < PinPadView.this.maxAttempts)
				{
					// Saved here so that reopening the pad keeps the count.
					CacheEntry.putStoredInt(PinPadView.this.context, "e7", PinPadView.this.attempts);

					int remaining = PinPadView.this.maxAttempts - PinPadView.this.attempts;

					// The warning text is the first string, then the number of tries left, then
					// the second string.
					if (remaining <= 3)
					{
						// bring up alert dialog

						String copy = PinPadView.this.context.getResources().getString(R.string.attempts_copy_1) + " " + String.valueOf(remaining) + " " + PinPadView.this.context.getResources().getString(R.string.attempts_copy_2);

						((TextView)PinPadView.this.attemptsDialog.findViewById(R.id.message)).setText(copy);
						PinPadView.this.attemptsDialog.show();
					}
				} else
				{
					// wipe out the DB
					SQLiteDatabase db = (new DatabaseHelper(PinPadView.this.context)).getWritableDatabase("");

					// Rows are deleted from each table, but the tables themselves are kept.
					db.execSQL("DELETE FROM message");
					db.execSQL("DELETE FROM buddy");
					db.execSQL("DELETE FROM locker");
					db.execSQL("DELETE FROM timestamps");
					db.execSQL("DELETE FROM pqgroup");

					ᑊ cryptoCap = ᑊ.ˊ();
					cryptoCap.ˈ();

					// Every preference in this file is removed, and then only a3 is written back
					// as true.
					SharedPreferences preferences = PinPadView.this.context.getSharedPreferences("a1", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.clear();
					editor.putBoolean("a3", true);
					editor.commit();

					String rootPath = AppUtils.getStoragePath();

					File root = new File(rootPath);

					// Removes the storage directory tree and then the internal files directory.
					AppUtils.deleteRecursively(root);
					AppUtils.deleteRecursively(PinPadView.this.context.getFilesDir());

					// The host is told only after the data and files are gone.
					if (PinPadView.this.unlockListener != null)
						PinPadView.this.unlockListener.onWiped();
				}
			}

			// Set on every outcome, so keys stay ignored at least until the runnable posted 500 ms
			// later runs.
			PinPadView.this.busy = true;

			(new Handler()).postDelayed(new ResetRunnable(this), 500);
		}
	}
	
	/**
	 * Async task to input pin and generate key
	 */
	final class SaveKeyTask extends AsyncTask<String, Void, Void>
	{
		final PinPadView pinPad = PinPadView.this;

		@Override protected final Void doInBackground(String... params)
		{
			ᑊ cryptoCap = ᑊ.ˊ();
			
			cryptoCap.ˊ(PinPadView.this.context);

			// get password for generating key
			String devIdent = AppUtils.getDeviceIdentifier();
			String salt = AppUtils.loadSaltedString();

			if (devIdent.length() > 0 && salt.length() > 0)
			{
				// params[0] is the new PIN. Codec, read and write failures are printed and
				// swallowed, so onPostExecute still runs.
				try
				{
					byte[] deviceBytes = AppUtils.getDeviceIdentifier().getBytes();
					byte[] saltBytes = AppUtils.loadSaltedString().getBytes();
					byte[] pinBytes = params[0].getBytes();
					
					cryptoCap.ˊ(deviceBytes, saltBytes, pinBytes);
        			byte[] tempKey = cryptoCap.ʿ(); 
					cryptoCap.ˏ(tempKey);
				}
				catch (CodecException e)
				{
					e.printStackTrace();
				}
				catch (ReadException e)
				{
					e.printStackTrace();
				}
				catch (WriteException e)
				{
					e.printStackTrace();
				}
			}

			return null;

		}

		@Override protected final void onPostExecute(Void v)
		{
			// onUnlocked fires whether or not the key steps above completed, and StageDownRunnable
			// follows after 250 ms.
			if (PinPadView.this.unlockListener != null)
				PinPadView.this.unlockListener.onUnlocked();

			(new Handler()).postDelayed(new StageDownRunnable(this), 250);
		}
	}
}
