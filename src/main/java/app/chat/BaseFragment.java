/*
 * A tab's base: subclasses build their view in the two-argument onCreateView, which the
 * framework's form calls without the saved state. onAttach records the host, so the helpers that
 * start screens or read resources work only after attach.
 */
package app.chat;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A tab of the main screen, shown in its fragment container.
 */
public abstract class BaseFragment extends Fragment implements Item {
    public BaseActivity activity;
    public Context context;

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container);
    }

    @Override
    public void onAttach(Activity host) {
        super.onAttach(host);
        // The cast throws ClassCastException for a host that is not a BaseActivity.
        activity = (BaseActivity) host;
        context = host;
    }

    @Override
    public Context getContext() {
        // Before onAttach both fields are null, so this returns null and resources() would throw.
        return context != null ? context : activity;
    }

    public final Context getHostContext() {
        return getContext();
    }

    public final void openIntent(Intent intent) {
        activity.startActivity(intent);
    }

    public final void startForResult(Intent intent, int requestCode) {
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    public final Resources resources() {
        return getHostContext().getResources();
    }
}
