/*
 * Shows five switches for sound, vibration and LED on new messages and for sound and vibration
 * inside the app, stored in the shared preferences file a1. A switch is on while its key, e12 to
 * e16, is absent; switching it off stores true under the key and switching it on removes it, so
 * every option starts on. The back view closes the screen.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

public class NotificationSettingsActivity extends SecureActivity
	implements CompoundButton.OnCheckedChangeListener {

    private Switch messageSoundSwitch = null;
    private Switch messageVibrateSwitch = null;
    private Switch messageLedSwitch = null;
    private Switch inAppSoundSwitch = null;
    private Switch inAppVibrateSwitch = null;
    private SharedPreferences prefs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_notifications);

	PQChat.getInstance();
	prefs = PQChat.getContext().getSharedPreferences("a1", Context.MODE_PRIVATE);

	messageSoundSwitch = (Switch) this.findViewById(R.id.message_sound_notification_switch);
	// Each switch is optional in the layout, and its listener is attached only after setChecked so
	// setting the initial state writes nothing.
	if (messageSoundSwitch != null) {
	    messageSoundSwitch.setChecked(!prefs.contains("e12"));
	    messageSoundSwitch.setOnCheckedChangeListener(this);
	}

	messageVibrateSwitch = (Switch) this.findViewById(R.id.message_vibrate_notification_switch);
	if (messageVibrateSwitch != null) {
	    messageVibrateSwitch.setChecked(!prefs.contains("e13"));
	    messageVibrateSwitch.setOnCheckedChangeListener(this);
	}

	messageLedSwitch = (Switch) this.findViewById(R.id.message_led_notification_switch);
	if (messageLedSwitch != null) {
	    messageLedSwitch.setChecked(!prefs.contains("e14"));
	    messageLedSwitch.setOnCheckedChangeListener(this);
	}

	inAppSoundSwitch = (Switch) this.findViewById(R.id.in_app_sound_notification_switch);
	if (inAppSoundSwitch != null) {
	    inAppSoundSwitch.setChecked(!prefs.contains("e15"));
	    inAppSoundSwitch.setOnCheckedChangeListener(this);
	}

	inAppVibrateSwitch = (Switch) this.findViewById(R.id.in_app_vibrate_notification_switch);
	if (inAppVibrateSwitch != null) {
	    inAppVibrateSwitch.setChecked(!prefs.contains("e16"));
	    inAppVibrateSwitch.setOnCheckedChangeListener(this);
	}
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
	String key = null;
	// Matches the switch by identity to pick its key; any other button leaves key null and nothing
	// is written.
	if (view.equals(messageSoundSwitch)) {
	    key = "e12";
	} else
	if (view.equals(messageVibrateSwitch)) {
	    key = "e13";
	} else
	if (view.equals(messageLedSwitch)) {
	    key = "e14";
	} else
	if (view.equals(inAppSoundSwitch)) {
	    key = "e15";
	} else
	if (view.equals(inAppVibrateSwitch)) {
	    key = "e16";
	}
	if (key != null) {
	    if (isChecked) {
		// commit writes synchronously, so the change is stored when this returns.
		prefs.edit().remove(key).commit();
	    } else {
		prefs.edit().putBoolean(key, true).commit();
	    }
	}
    }

    public void onClick(View view) {
	switch (view.getId()) {
case R.id.back:
    this.finish();
    break;
default:
	    break;
	}
    }

}
