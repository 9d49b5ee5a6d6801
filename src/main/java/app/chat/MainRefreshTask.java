/*
 * When the main screen's current tab is 2, this hands the groups fragment's group list to its
 * adapter and asks the adapter to redraw.
 */
package app.chat;

import com.vallerio.pqchat.Main;

public final class MainRefreshTask implements Runnable {
    private Main main;

    public MainRefreshTask(Main m) {
        main = m;
    }

    @Override
    public final void run() {
        GroupListFragment fragment;

        if (Main.getCurrentTab(main) == 2) {
            if (Main.getGroupsFragment(main) != null) {
                fragment = Main.getGroupsFragment(main);

                // If the fragment, its adapter or its group list is null, nothing happens and the
                // adapter keeps its previous list.
                if (fragment.adapter != null) {
                    if (fragment.groups != null) {
                        fragment.adapter.groups = fragment.groups;
                        fragment.adapter.notifyDataSetChanged();
                        fragment.adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
