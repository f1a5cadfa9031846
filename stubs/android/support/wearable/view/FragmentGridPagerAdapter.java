/*
 * Stand-in for the wearable support library's FragmentGridPagerAdapter, written for this build
 * from the watch app's calls (own code, not copied or recalled from the library's source). It
 * gives GridViewPager its rows, columns and page fragments (android.app), and puts the current
 * page's fragment into the pager (the pager's id is the fragments' container).
 */
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * A plain base class here, unlike the real adapter, which extends GridPagerAdapter.
 */
public abstract class FragmentGridPagerAdapter {
    private final FragmentManager fragmentManager;
    private GridViewPager pager;
    private Fragment current;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int column);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /**
     * The pager asks again for the counts and the current page's fragment.
     */
    public void notifyDataSetChanged() {
        if (pager != null) {
            pager.dataSetChanged();
        }
    }

    void setPager(GridViewPager pager) {
        this.pager = pager;
    }

    /**
     * Shows the fragment of (row, column) in place of the one shown; the same fragment again gets
     * its view made anew (detached, then attached: in one transaction the two cancel out).
     */
    void showPage(int row, int column) {
        // Only the current page's fragment is ever in the pager here, whereas the real pager also
        // keeps neighbouring pages' fragments attached.
        Fragment fragment = getFragment(row, column);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment == current) {
            transaction.detach(fragment).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
            transaction = fragmentManager.beginTransaction().attach(fragment);
        } else {
            if (current != null) {
                transaction.remove(current);
            }
            transaction.add(pager.getId(), fragment);
        }
        current = fragment;
        transaction.commitAllowingStateLoss();
    }
}
