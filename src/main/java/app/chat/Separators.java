/*
 * Holds one shared joiner that separates its parts with a comma and a space.
 */
package app.chat;

public final class Separators {

    static final Joiner commaJoiner = new Joiner(", ");
}
