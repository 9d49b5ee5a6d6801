package app.chat;

final class ShowAvatarRunnable implements Runnable {
    private LoginActivity.SignInTask holder;

    ShowAvatarRunnable(LoginActivity.SignInTask owner) {
        this.holder = owner;
    }

    @Override
    public final void run() {
        this.holder.outer.photoPending = true;
        this.holder.outer.photoView.setImageBitmap(this.holder.outer.profileBitmap);
    }
}
