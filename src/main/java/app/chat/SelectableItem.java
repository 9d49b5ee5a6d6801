package app.chat;

/** One row of a chat's timer list: its label, and whether it is the chosen one. */
final class SelectableItem {
    final String label;
    /**
     * Starts unselected; the list's click handler keeps at most one item selected.
     */
    boolean selected = false;

    SelectableItem(String label) {
        this.label = label;
    }
}
