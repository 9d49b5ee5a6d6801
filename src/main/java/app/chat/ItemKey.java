package app.chat;

/**
 * The place of an item among those a FragmentSwitch attached.
 */
public final class ItemKey {
    public final int index;

    /**
     * The index is kept as given; nothing checks its range.
     */
    public ItemKey(int index) {
        this.index = index;
    }
}
