/*
 * Maps DNS header flag bit numbers, from 0 to 15, to their names through one shared BidiIntMap
 * that is configured once in the static block. isValid tests a bit number after the map's range
 * check.
 */
package app.chat;

public final class DnsHeaderFlags {
    private static BidiIntMap headerFlags = new BidiIntMap("DNS Header Flag", 3);

    static {
        headerFlags.maxValue = 15;
        // The FLAG prefix follows the map's case mode: mode 2 makes it upper case, mode 3 makes it
        // lower case, and any other mode keeps it as written.
        headerFlags.prefix = headerFlags.caseMode == 2 ? "FLAG".toUpperCase() : headerFlags.caseMode == 3 ? "FLAG".toLowerCase() : "FLAG";
        headerFlags.prefixed = true;
        headerFlags.addMapping(0, "qr");
        headerFlags.addMapping(5, "aa");
        headerFlags.addMapping(6, "tc");
        headerFlags.addMapping(7, "rd");
        headerFlags.addMapping(8, "ra");
        headerFlags.addMapping(10, "ad");
        headerFlags.addMapping(11, "cd");
    }

    public static String flagName(int flag) {
        return headerFlags.nameOf(flag);
    }

    public static boolean isValid(int flag) {
        // The map's range check runs before the test; for example, 5 (aa) gives true and 3 gives
        // false.
        headerFlags.checkRange(flag);
        // Bits 1 to 4 and values of 12 and above are not single flags.
        return (flag <= 0 || flag > 4) && flag < 12;
    }
}
