package app.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.vallerio.pqchat.R;

/**
 * "Enter ID" of the add-buddy menu: the typed PQChat ID goes back to the buddies tab as "e2"
 * (request 106), which looks it up.
 */
public class SelectionActivity extends SecureActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pqchatid_entry);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.done:
                String id = ((EditText) findViewById(R.id.pqchat_id)).getText().toString();
                // The ID goes back on the starting intent itself. An empty field still returns
                // RESULT_OK with an empty "e2".
                setResult(Activity.RESULT_OK, getIntent().putExtra("e2", id));
                finish();
                break;
            case R.id.cancel:
                // Cancel returns no data at all, not even an empty "e2".
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }
}
