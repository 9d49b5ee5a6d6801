/*
 * Mutable start position and length; the no-argument form is an empty range at 0.
 */
package app.chat;

public final class IndexRange {

    int start;
    int length;

    public IndexRange() {
        this(0, 0);
    }

    public IndexRange(int initStart, int initLength) {

        start = initStart;
        length = initLength;
    }
}
