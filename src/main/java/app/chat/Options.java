package app.chat;

import java.util.Arrays;

/**
 * Switches of the DNS and UDP code ("multiline" record text, "verbosemsg" packet dumps): on when
 * named in the comma-separated system property app.chat.options.
 */
final class Options {

    static boolean check(String option) {
        // Entries match exactly and case-sensitively, so "a, b" does not turn on "b" because of
        // the space.
        return Arrays.asList(System.getProperty("app.chat.options", "").split(",")).contains(option);
    }

    static boolean isEnabled(String option) {
        return check(option);
    }
}
