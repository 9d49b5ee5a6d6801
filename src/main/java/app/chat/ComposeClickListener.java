package app.chat;

import android.view.View;

/** The Messages tab's compose button: choose the buddy to write to. */
final class ComposeClickListener implements View.OnClickListener {
    private MessagesFragment fragment;

    ComposeClickListener(MessagesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // showComposeDialog is static, so the fragment is passed in.
        MessagesFragment.showComposeDialog(fragment);
    }
}
