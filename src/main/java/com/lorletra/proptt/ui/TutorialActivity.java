/*
 * Runs a tutorial as a ViewPager of fragments supplied by TabPagerAdapter, with four dot
 * indicators below it. On each page selection, the current page's dot is shown filled and the
 * other dots outlined. The activity reports RESULT_OK as soon as it is created, so the caller gets
 * OK however the user leaves.
 */
package com.lorletra.proptt.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorletra.proptt.R;

import app.adapter.TabPagerAdapter;

import app.util2.FlowManager;

public class TutorialActivity extends FragmentActivity {

    private ViewPager pager;
    private PagerAdapter pagerAdapter;

    private ImageView indicator1;
    private ImageView indicator2;
    private ImageView indicator3;
    private ImageView indicator4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so the result is RESULT_OK whether the user finishes or backs
        // out.
        setResult(RESULT_OK);

        // Android requires window features to be requested before setContentView; calling it
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tutorial);

        // The FlowManager builder is configured with bottom gravity and a white colour, then
        // applied to this activity.
        FlowManager.create().setGravity(Gravity.BOTTOM).setColor(Color.parseColor("#FFFFFF")).apply(this);

        pager = findViewById(R.id.pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // 페이지 인디케이터
        indicator1 = findViewById(R.id.tutorial_number1);
        indicator2 = findViewById(R.id.tutorial_number2);
        indicator3 = findViewById(R.id.tutorial_number3);
        indicator4 = findViewById(R.id.tutorial_number4);

        // Indicators change only on page selection; the scroll callbacks are left empty, and no
        // indicator is set here for the first page shown.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageSelected(int position) {

                // Cases 0 to 2 set only the first three dots, and case 3 sets all four. For
                // example, position 1 gives stroke, fill, stroke, and the check below then
                // outlines the fourth dot. Any position above 3 changes nothing.
                switch (position) {
                    case 0:
                        indicator1.setImageResource(R.drawable.pager_fill);
                        indicator2.setImageResource(R.drawable.pager_stroke);
                        indicator3.setImageResource(R.drawable.pager_stroke);
                        break;
                    case 1:
                        indicator1.setImageResource(R.drawable.pager_stroke);
                        indicator2.setImageResource(R.drawable.pager_fill);
                        indicator3.setImageResource(R.drawable.pager_stroke);
                        break;
                    case 2:
                        indicator1.setImageResource(R.drawable.pager_stroke);
                        indicator2.setImageResource(R.drawable.pager_stroke);
                        indicator3.setImageResource(R.drawable.pager_fill);
                        break;
                    case 3:
                        indicator1.setImageResource(R.drawable.pager_stroke);
                        indicator2.setImageResource(R.drawable.pager_stroke);
                        indicator3.setImageResource(R.drawable.pager_stroke);
                        indicator4.setImageResource(R.drawable.pager_fill);
                        break;
                }

                // Resets the fourth dot for positions 0 to 2, because those switch cases leave it
                // as it was after visiting page 3.
                if (position == 0 || position == 1 || position == 2) {
                    indicator4.setImageResource(R.drawable.pager_stroke);
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) { }
        });
    }
}
