/*
 * Runs the welcome guide: a ViewPager of pages with a page indicator, plus an enter button that
 * appears only on the last page. Each page change calls onPageSelected, which plays a short sound
 * and animates the button in on the last page, and animates it out when the user swipes back.
 * Tapping enter stores is_first_start as false, opens CheckPhoneActivity with the action
 * "checkPhone", and closes this screen. The SoundPool built in initView is released in onDestroy.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.view.TXPageIndicator;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.WelcomePagerAdapter;

/**
 * 欢迎页面
 * 名称：WelcomeActivity
 * 包名：com.mireno.pinche.activity
 */
public class WelcomeActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener {

    private SoundPool soundPool;
    private AnimationSet showAnimation, hiddenAnimation;
    private ViewPager viewPager;
    private WelcomePagerAdapter adapter;
    private TXPageIndicator indicator;
    private ImageButton btnEnter;

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.enter:
                intent.putExtra("action", "checkPhone");
                intent.setClass(this, CheckPhoneActivity.class);
                startActivity(intent);
                // On this path is_first_start is written as false. finish then removes the guide,
                // so pressing back from CheckPhoneActivity does not return to it.
                TXShareFileUtil.getInstance().putBoolean("is_first_start", false);
                finish();
                break;
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_welcome);

    }

    @Override
    public void initView() {
        viewPager = (ViewPager) findViewById(R.id.image_pager);
        indicator = (TXPageIndicator) findViewById(R.id.indicator);
        indicator.setOnPageChangeListener(this);
        btnEnter = (ImageButton) findViewById(R.id.enter);
        btnEnter.setOnClickListener(this);

        // The show animation grows the button from 20% to full size around its centre while fading
        // from 0.1 to full opacity, over 600 ms. AnimationSet(true) shares the
        // OvershootInterpolator with both parts, so the scale briefly passes full size before
        // settling.
        showAnimation = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(0.2f, 1, 0.2f, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        AlphaAnimation aa = new AlphaAnimation(0.1f, 1);
        showAnimation.addAnimation(aa);
        showAnimation.addAnimation(sa);
        showAnimation.setInterpolator(new OvershootInterpolator());
        showAnimation.setDuration(600);

        // The hide animation reverses the show animation over 300 ms and uses the default
        // interpolator.
        hiddenAnimation = new AnimationSet(true);
        sa = new ScaleAnimation(1, 0.2f, 1, 0.2f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        aa = new AlphaAnimation(1, 0.1f);
        hiddenAnimation.addAnimation(aa);
        hiddenAnimation.addAnimation(sa);
        hiddenAnimation.setDuration(300);

        // Allows up to 10 streams on AudioManager.STREAM_SYSTEM. The first sound
        // loaded into a new pool gets ID 1, which onPageSelected plays by number, so this must
        // remain the only load.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 8);
        soundPool.load(this, R.raw.hi, 1);
    }

    @Override
    public void initData() {
        adapter = new WelcomePagerAdapter(this);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only the last page, index getCount() - 1 (for example 3 of 4 pages), reveals the button.
        // play uses sound ID 1 at full left and right volume, priority 0, no loop and normal rate.
        if (position == adapter.getCount() - 1) {
            soundPool.play(1, 1, 1, 0, 0, 1);
            btnEnter.startAnimation(showAnimation);
            btnEnter.setVisibility(View.VISIBLE);
        } else {
            // The visibility check stops the hide animation from replaying on every page change
            // away from the end.
            if (btnEnter.getVisibility() == View.VISIBLE) {
                btnEnter.startAnimation(hiddenAnimation);
                btnEnter.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onResponseSuccess(String requestTag, Object evt) {

    }

    @Override
    public boolean handleAsynMsg(Message msg) {
        return false;
    }

    @Override
    public void updateView() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the SoundPool's resources once the screen is destroyed.
        soundPool.release();
    }
}
