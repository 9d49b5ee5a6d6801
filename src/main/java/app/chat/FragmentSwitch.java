package app.chat;

/**
 * Subclasses supply the item count and an item for each given key.
 */
public abstract class FragmentSwitch {

    public abstract int getCount();

    public abstract Item getItem(ItemKey key);

    /** Shows the fragment in the container once committed. */
    public abstract FragmentSwitch attach(BaseFragment fragment);

    public abstract int commit();
}
