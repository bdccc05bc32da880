/*
 * Builds the first-run guide pager from three parallel constant arrays. Each page is inflated,
 * coloured and filled with its own position's headline and text. The page is then added to the
 * container and returned as its own key.
 */
package com.mireno.pinche.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mireno.pinche.R;

/**
 * The first-run guide pages: one headline and one line of text each.
 */
public class WelcomePagerAdapter extends PagerAdapter {

    /**
     * TITLES, TEXTS and COLORS are all read at the same position, and getCount uses TITLES.length,
     * so all three arrays must keep the same length.
     */
    private static final String[] TITLES = {"顺路拼车", "附近行程", "安心出行"};
    private static final String[] TEXTS = {
            "发布行程，车主和乘客自动匹配",
            "查看身边的车主和乘客，一键预约座位",
            "实名认证与双向评价，出行更放心"};
    private static final int[] COLORS = {0xFF0EC560, 0xFF13B4A0, 0xFF1E9BE0};

    private final Context context;

    public WelcomePagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.item_welcome, container, false);
        page.setBackgroundColor(COLORS[position]);
        ((TextView) page.findViewById(R.id.txtWelcomeTitle)).setText(TITLES[position]);
        ((TextView) page.findViewById(R.id.txtWelcomeText)).setText(TEXTS[position]);
        container.addView(page);
        // The page view itself is the key object. That is why isViewFromObject compares by
        // identity and destroyItem can cast the key back to a View to remove it.
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
