package app.chat;

/**
 * Names of record types in the form that RFC 3597 gives every type: TYPE and its number.
 */
final class TypeNames {

    /**
     * Any number gives the generic form, for example 5 gives "TYPE5".
     */
    static String nameOf(int type) {
        return "TYPE" + type;
    }
}
