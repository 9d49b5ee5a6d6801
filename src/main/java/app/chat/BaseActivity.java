package app.chat;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the main screen: hosts the tab fragments.
 */
public class BaseActivity extends Activity {
    public Navigator fragmentNavigator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, so fragments restored inside that call find it null.
        fragmentNavigator = new Navigator(this);
    }
}
