/*
 * Dialog button listener that keeps the BuddiesFragment it was built with; onClick does nothing
 * with the click.
 */
package app.chat;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

    private BuddiesFragment owner;

    DialogClickListener( BuddiesFragment parent ){
        owner = parent;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ){

    }
}
