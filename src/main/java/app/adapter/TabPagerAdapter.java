/*
 * Supplies a fixed four-page tab pager, and TabFragmentFactory builds each page from its index 0
 * to 3.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.fragment.TabFragmentFactory;

public class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public Fragment getItem(int index) {
        return TabFragmentFactory.newInstance(index);
    }
}
