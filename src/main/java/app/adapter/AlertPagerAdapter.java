/*
 * Shows each entry of the foreground channel's date list as one page of a ViewPager alert, with a
 * "current / total" indicator and previous/next links. The page count and each page's text are
 * read from the repository's foreground channel on every call, not from the channel passed to the
 * constructor, so both depend on that list while pages exist. instantiateItem inflates a page,
 * fills it, wires its links and adds it to the container; destroyItem removes it; isViewFromObject
 * treats the page view itself as the key. The close link on any page hands control to the
 * activity's resetCurrentChannel.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.MainActivity;

import app.model.ProPttChannel;
import app.model2.PTTRepository2;

public class AlertPagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * These view fields are overwritten each time a page is built, so they hold the views of the
     * most recently instantiated page only.
     */
    private TextView pageText, contentText, prevPageText, nextPageText;
    private LinearLayout prevPageLayout, nextPageLayout, closeLayout, pageLayout;
    private ProPttChannel alertSession;
    private ViewPager viewPager;
    private MainActivity mainActivity;
    private PTTRepository2 appSettings;

    public AlertPagerAdapter(LayoutInflater inflater, Context context, ProPttChannel alertSession, ViewPager viewPager, MainActivity activity) {
        this.context = context;
        this.inflater = inflater;
        this.alertSession = alertSession;
        this.viewPager = viewPager;
        this.mainActivity = activity;
        // Repository that supplies the foreground channel whose date list drives both the page
        // count and each page's text.
        appSettings = PTTRepository2.initInstance(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return appSettings.getForegroundChannel().getDateList().size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without a parent; the view is attached explicitly by container.addView at the
        // end of this method.
        View v = inflater.inflate(R.layout.custom_cell_alert, null);

        pageLayout = (LinearLayout) v.findViewById(R.id.page_layout);
        prevPageLayout = (LinearLayout) v.findViewById(R.id.prev_page_layout);
        nextPageLayout = (LinearLayout) v.findViewById(R.id.next_page_layout);

        pageText = (TextView) v.findViewById(R.id.alert_page);
        contentText = (TextView) v.findViewById(R.id.alert_dialog_content);
        prevPageText = (TextView) v.findViewById(R.id.prev_page);
        nextPageText = (TextView) v.findViewById(R.id.next_page);
        closeLayout = (LinearLayout) v.findViewById(R.id.alert_close_layout);

        if(appSettings.getForegroundChannel().getDateList() != null) {
            contentText.setText((CharSequence) appSettings.getForegroundChannel().getDateList().get(position));
        }
        int listSize = appSettings.getForegroundChannel().getDateList().size();

        // A single entry hides the indicator; otherwise, for example, 3 entries at position 1 show
        // "2 / 3".
        if(listSize == 1) {
            pageLayout.setVisibility(View.GONE);
            pageText.setVisibility(View.GONE);
        }
        else {
            pageLayout.setVisibility(View.VISIBLE);
            pageText.setVisibility(View.VISIBLE);
            prevPageText.setPaintFlags(prevPageText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            nextPageText.setPaintFlags(nextPageText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            pageText.setText(position+1 + " / " + listSize);
        }

        // INVISIBLE keeps each link's space so the layout does not shift; with one entry, position
        // 0 is also the last page, so both links are hidden.
        if(position == 0) {
            prevPageLayout.setVisibility(View.INVISIBLE);
        }
        if(position == getCount() - 1) {
            nextPageLayout.setVisibility(View.INVISIBLE);
        }

        // Each listener captures its own page's final position, so navigation is relative to the
        // page that was tapped.
        prevPageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(position > 0) {
                    viewPager.setCurrentItem(position - 1);
                }
            }
        });
        nextPageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(position < getCount()) {
                    viewPager.setCurrentItem(position+1);
                }
            }
        });

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.resetCurrentChannel();
            }
        });

        // The view itself is returned as the key object, which is why isViewFromObject compares by
        // identity.
        container.addView(v);
        return v;

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
