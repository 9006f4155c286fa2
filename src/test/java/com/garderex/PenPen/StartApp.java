package com.garderex.PenPen;

import android.app.Activity;

import com.garderex.PenPen.activity.CreateAcount;
import com.garderex.PenPen.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: the launcher as a phone opens it. A first run reaches the welcome screen, the next
 * run the phone form. Pictures of both go to target/start.png and target/start-again.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void firstRunWelcomesThenAsksForThePhone() throws Exception {
        AppRun.device();
        Activity launcher = AppRun.launch();
        assertTrue(launcher instanceof CreateAcount);
        assertTrue(launcher.isFinishing());
        Activity welcome = AppRun.next(launcher);
        assertTrue(welcome instanceof WelcomeActivity);
        AppRun.shot(welcome, "start");

        Activity again = AppRun.launch();
        assertEquals(CreateAcount.class, again.getClass());
        assertTrue(!again.isFinishing());
        assertNotNull(again.findViewById(R.id.phone));
        AppRun.shot(again, "start-again");
    }
}
