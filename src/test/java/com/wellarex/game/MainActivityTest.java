/*
 * Starts the activity through WebSide, checks that its bridge holds both plugins, and checks that
 * a fresh install answers a status call with success and the idle status.
 */
package com.wellarex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeWithBothPluginsAndAnswersTheWebSide() throws Exception {
        WebSide web = new WebSide();

        assertNotNull(web.activity.getBridge().getPlugin("PurryUpdater"));
        assertNotNull(web.activity.getBridge().getPlugin("PurryGpuKeeper"));
        // The call goes through the same message path the web page uses, so the answer has to
        // cross the main looper.
        JSONObject answer = web.call("PurryUpdater", "getStatus");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals("idle", answer.getJSONObject("data").getString("status"));
    }
}
