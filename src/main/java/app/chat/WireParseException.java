package app.chat;

import java.io.IOException;

/**
 * A wire form that ends early or holds a value that cannot be.
 */
final class WireParseException extends IOException {

    /**
     * Being an IOException, it can be thrown from any read path declaring IOException.
     */
    WireParseException(String message) {
        super(message);
    }
}
