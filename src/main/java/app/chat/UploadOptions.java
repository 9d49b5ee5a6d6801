package app.chat;

/**
 * Options of an upload request; mode 2 is a binary body.
 */
final class UploadOptions {
    /**
     * 1 unless set; set it to 2 for a binary body.
     */
    public int mode = 1;
}
