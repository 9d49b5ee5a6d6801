package app.chat;

final class DeferredImageUpdater implements Runnable {
    private LoginActivity.SignInTask holder;

    DeferredImageUpdater(LoginActivity.SignInTask owner) {
        this.holder = owner;
    }

    @Override
    public final void run() {
        this.holder.outer.photoPending = true;
        this.holder.outer.photoView.setImageBitmap(this.holder.outer.profileBitmap);
    }
}
