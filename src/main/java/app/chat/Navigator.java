/*
 * Lets an activity swap the fragment in its fragment container. getFragmentSwitch opens a
 * transaction on the activity's fragment manager and wraps it in a TabSwitch, which records each
 * attached fragment in order and queues a replace. commit then finishes that one transaction.
 */
package app.chat;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.vallerio.pqchat.R;

import java.util.ArrayList;

/**
 * Switches the fragment shown in the activity's fragment container.
 */
public final class Navigator {
    private final FragmentManager manager;

    Navigator(BaseActivity activity) {
        manager = activity.getFragmentManager();
    }

    public FragmentSwitch getFragmentSwitch() {
        return new TabSwitch(manager.beginTransaction());
    }

    /** Carries out the switches committed so far. */
    public void navigate() {
        manager.executePendingTransactions();
    }

    private final class TabSwitch extends FragmentSwitch {
        private final FragmentTransaction transaction;
        /**
         * Holds fragments in attach order; getItem reads it at the key's index, which must be
         * below getCount.
         */
        private final ArrayList<BaseFragment> attached = new ArrayList<BaseFragment>();

        TabSwitch(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        @Override
        public int getCount() {
            return attached.size();
        }

        @Override
        public Item getItem(ItemKey key) {
            return attached.get(key.index);
        }

        @Override
        public FragmentSwitch attach(BaseFragment fragment) {
            attached.add(fragment);
            // Each replace empties the container first, so if several fragments are attached in
            // one switch, the last one is shown.
            transaction.replace(R.id.fragment_container, fragment);
            return this;
        }

        /**
         * A switch can be committed once only: a second commit on the same transaction throws
         * IllegalStateException.
         */
        @Override
        public int commit() {
            int id = transaction.commit();
            // Commit only schedules the transaction; navigate runs it now, so the new fragment is
            // in place when commit returns.
            navigate();
            return id;
        }
    }
}
