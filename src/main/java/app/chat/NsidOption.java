package app.chat;

/**
 * The name server identifier option (code 3), its body kept as GenericOption keeps any.
 */
public final class NsidOption extends GenericOption {
    NsidOption() {
        // Code 3 is fixed, so every instance carries this same option code.
        super(3);
    }
}
