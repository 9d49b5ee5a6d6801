/*
 * Secure activity that shows the pqweb layout and, when the intent carries a string extra e8,
 * loads it as a URL with JavaScript enabled.
 */
package app.chat;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.vallerio.pqchat.R;

public class WebViewActivity extends SecureActivity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.pqweb);

        Bundle extras = getIntent().getExtras();
        if( extras != null && extras.getString("e8") != null ) {
            WebView myWebView = (WebView) findViewById(R.id.webview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.loadUrl(extras.getString("e8"));
        }
    }

    /**
     * Only the back view finishes the activity; clicks on other ids do nothing.
     */
    public void onClick( View view ) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }


}
