package app.chat;

/**
 * Something a FragmentSwitch can show: a tab fragment.
 */
public interface Item {
}
