/*
 * Runs a three-step entrance on the welcome screen while looping music plays, then leads to
 * account creation. The icon's slide ends in onAnimationEnd, which reveals and slides the text;
 * the text's end in turn reveals and slides the button bar. The third animation has no listener,
 * so the chain stops there. Back and the next button both open CreateAcount and finish this
 * screen, while the agreement link opens ContractActivity on top of it.
 */
package com.garderex.PenPen.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garderex.PenPen.R;

public class WelcomeActivity extends BaseActivity implements Animation.AnimationListener {

    private static final String TAG = WelcomeActivity.class.getSimpleName();
    private static final int TIME_UNIT = 1000;
    private TranslateAnimation tAnim1;
    private TranslateAnimation tAnim2;
    private TranslateAnimation tAnim3;
    private ImageView iconAnim;
    private TextView textAnim;
    private LinearLayout buttonAnim;
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_layout);
        /** *******3个动画组件************ */
        iconAnim = (ImageView) findViewById(R.id.icon);
        textAnim = (TextView) findViewById(R.id.let_us_play);
        buttonAnim = (LinearLayout) findViewById(R.id.button_layout);
        // 获取手机屏幕宽度
        WindowManager wm = this.getWindowManager();
        // The offsets below are in pixels from each view's final spot; with a width of 1080 the
        // icon starts 740 to the right and the text 540 to the left.
        int width = wm.getDefaultDisplay().getWidth();
        // 位移动画
        tAnim1 = new TranslateAnimation(width / 2 + 200, 0, 0, 0);
        tAnim1.setDuration(TIME_UNIT);
        // setFillAfter keeps each view at its end position once its one-second slide is over.
        tAnim1.setFillAfter(true);
        tAnim1.setAnimationListener(this);
        // Only tAnim1 is attached here; tAnim2 and tAnim3 are attached to their views only when
        // the previous animation ends.
        iconAnim.setAnimation(tAnim1);

        tAnim2 = new TranslateAnimation(-width/2, 0, 0, 0);
        tAnim2.setDuration(TIME_UNIT);
        tAnim2.setFillAfter(true);
        tAnim2.setAnimationListener(this);

        // Moves the button bar up from 200 pixels below its place.
        tAnim3 = new TranslateAnimation(0, 0, 200, 0);
        tAnim3.setDuration(TIME_UNIT);
        tAnim3.setFillAfter(true);

        // Looping music starts with the screen, is stopped in onStop and released in onDestroy.
        mediaPlayer = MediaPlayer.create(this, R.raw.love_song);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    /**
     * 按了返回键
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, CreateAcount.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStop(){
        super.onStop();
        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Compares by identity to tell the animations apart, since this one listener serves both
        // tAnim1 and tAnim2.
        if(animation == tAnim1){
            textAnim.setVisibility(View.VISIBLE);
            textAnim.setAnimation(tAnim2);
            tAnim2.startNow();
        }else if(animation == tAnim2){
            buttonAnim.setVisibility(View.VISIBLE);
            buttonAnim.setAnimation(tAnim3);
            tAnim3.startNow();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * 进入创建账号页面
     *
     * @param view
     */
    @Override
    public void next(View view) {
        Intent intent = new Intent(this, CreateAcount.class);
        startActivity(intent);
        finish();
    }

    /**
     * 点击服用协议
     * @param view
     */
    public void agreement(View view){
        // There is no finish() here, so going back from the agreement returns to this screen.
        Intent intent = new Intent(this, ContractActivity.class);
        startActivity(intent);
    }


}
