package app.chat;

/** The final response of a transfer, handed to TransferListener.onComplete. */
public final class TransferResponse {
}
