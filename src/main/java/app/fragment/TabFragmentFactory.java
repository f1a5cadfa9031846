/*
 * Creates the tutorial pager's pages. newInstance stores the page index in the fragment's
 * arguments, and each page's onCreateView looks that index up in the string array when it draws.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorletra.proptt.R;

/**
 * The tutorial's pages: page i shows the i-th text of R.array.tutorial_pages.
 */
public class TabFragmentFactory {

    public static Fragment newInstance(int index) {
        Fragment page = new TutorialPage();
        Bundle args = new Bundle();
        // Kept in the arguments so the index survives the fragment being recreated; an index past
        // the array's end throws when the page is drawn.
        args.putInt("index", index);
        page.setArguments(args);
        return page;
    }

    public static class TutorialPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_tutorial_page, container, false);
            String[] pages = getResources().getStringArray(R.array.tutorial_pages);
            ((TextView) view.findViewById(R.id.tutorial_text)).setText(pages[getArguments().getInt("index")]);
            return view;
        }
    }
}
