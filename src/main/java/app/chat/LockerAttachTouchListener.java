package app.chat;

/**
 * The locker's attachment bar, where no button takes the touch: holding it records a voice note,
 * releasing keeps it in the locker (LockerMediaListener stores it), sliding the finger off the bar cancels
 * it.
 */
final class LockerAttachTouchListener extends AttachTouchListener {
    private LockerFragment fragment;

    LockerAttachTouchListener(LockerFragment fragment) {
        super(null);
        this.fragment = fragment;
    }

    @Override
    boolean startRecording(float x) {
        // While the long-press menu is open, or before initialize() has created attachLoader, no
        // recording starts and false is returned.
        if (fragment.menuShowing || fragment.attachLoader == null) {
            return false;
        }
        fragment.attachLoader.startAudioRecording();
        return true;
    }

    @Override
    void stop(boolean cancel) {
        // A cancelled note gets no entry, so there is nothing to keep.
        CacheEntry entry = null;
        if (!cancel) {
            entry = voiceEntry();
        }
        // No key and no recipients: the note is only kept on the device.
        fragment.attachLoader.stopRecordingLater(cancel, entry, null);
    }
}
