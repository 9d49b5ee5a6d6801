/*
 * Lets the user pick an auto-lock timeout of one to six minutes, or lock the app at once. onCreate
 * reads the stored minutes from shared preferences, collects the six tick views and calls
 * updateTicks. updateTicks shows the tick for the current choice and writes the value back.
 * onClick either changes minutes and calls updateTicks again, or sets app.locked and shows the PIN
 * pad, whose AutoLockUnlockListener handles unlocking.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.util.ArrayList;

public class SettingsAutoLockActivity extends SecureActivity 
{
	private int minutes = 0;
	private ArrayList<View> tickViews;
	
	private PinPadView lockView;
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	PQChat app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_auto_lock);
		
		app = (PQChat)getApplication();
		
		lockView = (PinPadView)findViewById(R.id.pin);
		lockView.setVisibility(View.GONE);
		lockView.setOnUnlockListener(new AutoLockUnlockListener(this));

		prefs = getSharedPreferences("a1", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		// Defaults to 1 when nothing is stored.
		minutes = prefs.getInt("e5", 1);
		
		tickViews = new ArrayList<View>();
		
		tickViews.add(findViewById(R.id.tick_2));
		tickViews.add(findViewById(R.id.tick_3));
		tickViews.add(findViewById(R.id.tick_4));
		tickViews.add(findViewById(R.id.tick_5));
		tickViews.add(findViewById(R.id.tick_6));
		tickViews.add(findViewById(R.id.tick_7));
		
		updateTicks();
	}
	
	/**
	 * Tick index i stands for i + 1 minutes, so minutes 3 shows the third view, R.id.tick_4, and
	 * hides the rest, and a stored value outside 1 to 6 hides all six. commit writes
	 * synchronously, and because onCreate calls this method too, opening the screen stores the
	 * default on first use.
	 */
	private void updateTicks()
	{
		for (int i = 0, len = tickViews.size(); i < len; i++)
		{
			if (i != minutes - 1)
			{
				tickViews.get(i).setVisibility(View.INVISIBLE);
			}
			else
			{
				tickViews.get(i).setVisibility(View.VISIBLE);
			}
		}

		prefsEditor.putInt("e5", minutes);
		prefsEditor.commit();
	}
	
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.back:
				finish();
				break;
			case R.id.lock_now:
				// Locked until AutoLockUnlockListener sees the PIN; leaving the pad shows Main's pad.
				app.locked = true;
				lockView.show();
				break;	
			case R.id.minute_1:
				minutes = 1;
				updateTicks();
				break;
			case R.id.minute_2:
				minutes = 2;
				updateTicks();
				break;
			case R.id.minute_3:
				minutes = 3;
				updateTicks();
				break;
			case R.id.minute_4:
				minutes = 4;
				updateTicks();
				break;
			case R.id.minute_5:
				minutes = 5;
				updateTicks();
				break;
			case R.id.minute_6:
				minutes = 6;
				updateTicks();
				break;				
		}
	}
}
