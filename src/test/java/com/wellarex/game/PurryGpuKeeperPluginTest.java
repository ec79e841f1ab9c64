/*
 * Calls the keeper plugin's refresh method and watches the activity's content view. Each refresh
 * mounts one tiny holder with a WebView in it, and the holder is hidden from accessibility. A
 * second refresh swaps in a new holder, detaches the old one and destroys its WebView. Destroying
 * the activity releases the last holder the same way.
 */
package com.wellarex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurryGpuKeeperPluginTest {

    @Test
    public void refreshMountsOneHolderAndDestroyReleasesIt() throws Exception {
        WebSide web = new WebSide();
        ViewGroup content = web.activity.findViewById(android.R.id.content);
        // Counting the existing children first lets the test find the new holder at index
        // children, right after whatever the layout already holds.
        int children = content.getChildCount();

        assertTrue(web.call("PurryGpuKeeper", "refresh").getBoolean("success"));
        ViewGroup first = (ViewGroup) content.getChildAt(children);
        WebView firstWebView = (WebView) first.getChildAt(0);
        assertEquals(1, first.getChildCount());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, first.getImportantForAccessibility());
        assertEquals(1, first.getLayoutParams().width);
        assertEquals(1, first.getLayoutParams().height);
        assertEquals(1, firstWebView.getLayoutParams().width);
        assertEquals(1, firstWebView.getLayoutParams().height);
        // Zero is a fully transparent color, so the one-by-one WebView shows nothing.
        assertEquals(0, shadowOf(firstWebView).getBackgroundColor());

        assertTrue(web.call("PurryGpuKeeper", "refresh").getBoolean("success"));
        // One more child than at the start means the old holder was replaced, not stacked beside
        // the new one.
        assertEquals(children + 1, content.getChildCount());
        ViewGroup second = (ViewGroup) content.getChildAt(children);
        assertNotSame(first, second);
        assertNull(first.getParent());
        assertTrue(shadowOf(firstWebView).wasDestroyCalled());

        WebView secondWebView = (WebView) second.getChildAt(0);
        // Runs the lifecycle in its normal order down to destroy, which has to detach the current
        // holder and destroy its WebView.
        web.controller.pause().stop().destroy();
        assertNull(second.getParent());
        assertTrue(shadowOf(secondWebView).wasDestroyCalled());
    }
}
