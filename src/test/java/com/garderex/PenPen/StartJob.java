/*
 * Launches the app on a first run into the welcome screen and checks what that screen does. It
 * plays music in a loop, shows three views whose animations have ended, opens the terms from its
 * agreement link, and hands over to the phone form from either its button or the back key. setUp
 * turns on real animations and draw passes before the device is set up. It also catches every
 * MediaPlayer Robolectric creates, so each test can inspect the player the screen made.
 */
package com.garderex.PenPen;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garderex.PenPen.activity.ContractActivity;
import com.garderex.PenPen.activity.CreateAcount;
import com.garderex.PenPen.activity.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start on a first run: the welcome screen plays its music and its three animations, its
 * agreement link opens the terms, and both its button and back lead to the phone form.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJob {
    /**
     * A one-slot array lets the anonymous listener in setUp store the player; if several players
     * are created, the last one is kept.
     */
    private final MediaPlayer[] music = new MediaPlayer[1];

    /** Views animate as Android draws them, frame by frame. */
    @Before
    public void setUp() throws Exception {
        // With real animations and draw traversals, animations advance as frames are drawn, which
        // the first test needs to find them ended.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        AppRun.device();
        // The listener is set before any launch, so the player the welcome screen creates is
        // caught.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                music[0] = player;
            }
        });
    }

    @Test
    public void welcomeAnimatesPlaysAndShowsTheAgreement() throws Exception {
        WelcomeActivity welcome = AppRun.next(AppRun.launch());
        // If no player was created, music[0] is null and this line throws instead of failing the
        // assertion.
        assertTrue(music[0].isPlaying());
        assertTrue(music[0].isLooping());
        for (int id : new int[]{R.id.icon, R.id.let_us_play, R.id.button_layout}) {
            View view = welcome.findViewById(id);
            assertEquals(View.VISIBLE, view.getVisibility());
            // getAnimation() must be non-null here; a view never given an animation would throw.
            assertTrue(view.getAnimation().hasEnded());
        }

        // The contract screen must repeat the link's text as its title and load the default
        // contract URL resource into its WebView.
        AppRun.withText(welcome, "用户协议").performClick();
        ContractActivity contract = AppRun.next(welcome);
        assertEquals("用户协议", ((TextView) contract.findViewById(R.id.title)).getText().toString());
        assertEquals(contract.getString(R.string.default_contract_url),
                shadowOf((WebView) contract.findViewById(R.id.web)).getLastLoadedUrl());

        // The welcome screen is still running after the contract opened, so the same instance's
        // button is tapped.
        AppRun.withText(welcome, "开始").performClick();
        assertTrue(welcome.isFinishing());
        Activity form = AppRun.next(welcome);
        assertEquals(CreateAcount.class, form.getClass());
        assertFalse(form.isFinishing());
        assertNotNull(form.findViewById(R.id.phone));
    }

    @Test
    public void backLeadsToThePhoneForm() throws Exception {
        WelcomeActivity welcome = AppRun.next(AppRun.launch());
        // Back is sent as a down then an up event, as from a real key, and must finish the screen
        // like its button does.
        welcome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        welcome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(welcome.isFinishing());
        Activity form = AppRun.next(welcome);
        assertEquals(CreateAcount.class, form.getClass());
        assertFalse(form.isFinishing());
    }
}
