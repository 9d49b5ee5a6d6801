package app.chat;

/**
 * Passes 3 to the base constructor; all other behaviour comes from ModeBase.
 */
public final class ModeThree extends ModeBase {
    ModeThree() {
        super(3);
    }
}
