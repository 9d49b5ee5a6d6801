/*
 * Dialog button handler that opens a market details page for a package name obtained at run time.
 * It starts the view through the activity held by the owning update checker.
 */
package app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.vallerio.pqchat.Main;

public final class UpgradeListener implements DialogInterface.OnClickListener {

    private Main.UpdateChecker owner;

    public UpgradeListener(Main.UpdateChecker founder) {
        this.owner = founder;
    }

    @Override
    public final void onClick(DialogInterface founder, int memory) {

        try {
            Intent intent;
            Uri locator;

            intent = new Intent(Intent.ACTION_VIEW);
            StringBuilder builder = new StringBuilder("market://details?id=");
            // The package name is fetched reflectively from a shared instance
            Object instance;
            try {
                // When invoke fails because the called method threw, getCause returns that
                // method's own exception, and that is what gets rethrown.
                instance = Loader.loadClass("x.\uff2a").getMethod("\u02ca").invoke(null);
            } catch (Throwable trap) {
                throw trap.getCause();
            }
            String packageName;
            try {
                packageName = (String) Loader.loadClass("x.\uff2a").getMethod("\u02bc").invoke(instance);
            } catch (Throwable trap) {
                throw trap.getCause();
            }
            locator = Uri.parse(builder.append(packageName).toString());
            intent.setData(locator);

            owner.main.startActivity(intent);

            return;
        } catch (Throwable trap) {
            // rethrowUnchecked lets checked exceptions leave onClick, whose signature declares
            // none, without wrapping them.
            throw rethrowUnchecked(trap);
        }

    }

    /**
     * Because of erasure, the cast to T has no effect at run time, so the throwable is thrown
     * unchanged. The RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
