package com.ximalaya.subting.android;

import android.content.Intent;
import android.widget.GridView;

import com.ximalaya.subting.android.activity.MainTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: `mvn -q test -Dtest=AppStart` runs the app against the server stand-in, with Robolectric as
 * its host, prints what the first screen shows and saves it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends Host {

    /**
     * Launches MainTabActivity as the launcher would and waits until the category grid is filled. As on a
     * device, the playback service that onCreate starts is created before the looper runs what onCreate posted.
     */
    public static MainTabActivity launch() throws Exception {
        return launch(new Intent()).get();
    }

    public static ActivityController<MainTabActivity> launch(Intent intent) throws Exception {
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, intent).create();
        services();
        MainTabActivity activity = controller.start().postCreate(null).resume().visible().topActivityResumed(true).get();
        waitFor(() -> {
            GridView grid = (GridView) activity.findViewById(R.id.tag_gridview);
            return grid != null && grid.getCount() > 0;
        });
        return controller;
    }

    @Test
    public void start() throws Exception {
        MainTabActivity activity = launch();
        System.out.println(screen(activity));
        screenshot(activity, new File("target/start.png"));
    }
}
