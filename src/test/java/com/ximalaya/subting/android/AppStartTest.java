/*
 * Launches the app and checks the first screen: the three tab labels, a grid of four categories,
 * the top title, and that the playback service is running while the app has not exited.
 */
package com.ximalaya.subting.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.service.play.LocalMediaService;

import org.junit.Test;

public class AppStartTest extends Host {

    @Test
    public void startShowsTheTabsAndTheCategoriesFromTheServer() throws Exception {
        // launch returns only after the grid holds at least one item, so the count check sees
        // loaded data.
        MainTabActivity activity = AppStart.launch();
        String screen = screen(activity);
        assertTrue(screen, screen.contains("在线听") && screen.contains("下载听") && screen.contains("收藏历史"));
        assertEquals(4, ((GridView) activity.findViewById(R.id.tag_gridview)).getCount());
        assertEquals("示例电台", ((TextView) activity.findViewById(R.id.top_tv)).getText().toString());
        // initApp ran at launch: the playback service is up and the app has not exited
        assertTrue(LocalMediaService.getInstance() != null && !MyApplication.hasExit);
    }
}
