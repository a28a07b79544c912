/*
 * Drives the main tab activity under Robolectric against the test server: tab switching and each
 * tab's own back stack, the order in which back closes things, paging of the recommended apps, the
 * banner ads for each androidAds value from app_set, and the intents for push, web pages and
 * pages. Each test calls launch first, which stores the controller and activity in fields that
 * every helper reads. change and appSet rewrite the server's catalogue through reflection and
 * record the old value in saved. restore runs after each test and puts those values back, so no
 * change leaks into the next test.
 */
package com.ximalaya.subting.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushManager;
import com.google.ads.AdView;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.AppStart;
import com.ximalaya.subting.android.Host;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.MeWebviewAct;
import com.ximalaya.subting.android.activity.UpgradeActivity;
import com.ximalaya.subting.android.activity.play.PlayerNewActivity;
import com.ximalaya.subting.android.activity.setting.SettingActivity;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.fragment.ManageFragment;
import com.ximalaya.subting.android.fragment.download.DownloadSoundsListForAlbumFragment;
import com.ximalaya.subting.android.fragment.play.PlayerNewFragment;
import com.ximalaya.subting.android.fragment.recommendedapp.RecommendAppListFragment;
import com.ximalaya.subting.android.fragment.sound.AlbumListFragment;
import com.ximalaya.subting.android.fragment.sound.CollectHistoryFragment;
import com.ximalaya.subting.android.fragment.sound.SoundInAlbumFragment;
import com.ximalaya.subting.android.fragment.tab.AppTabAFragment;
import com.ximalaya.subting.android.fragment.tab.AppTabBFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.online.OnlineBrowseTest;
import com.ximalaya.subting.android.play.PlayHost;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The main screen against the server stand-in: the tabs (type 4 and up; below it, see SettingTest), the
 * recommended apps, the banner ads as the server's app_set decides them, and what push and other intents open.
 */
public class MainScreenTest extends Host {
    /**
     * Set by launch; the tests use it to pause and resume the activity and to deliver new intents
     * to the running activity.
     */
    ActivityController<MainTabActivity> controller;
    /**
     * The launched activity; it is null until launch runs, so every helper below needs launch
     * first.
     */
    MainTabActivity a;
    /** The stand-in's answers this test changed, as they were. */
    final Map<String, Object> saved = new HashMap<String, Object>();

    @After
    public void restore() throws Exception {
        catalogue().putAll(saved);
        saved.clear();
    }

    // ---- 1. tabs ----

    @Test
    public void theTabsShowTheirPagesKeepTheirStacksAndBackClosesPagesThenAsksToExit() throws Exception {
        // An intent with no action and no extras gives a plain start.
        launch(new Intent());
        // Each tab label is followed by a newline in the screen text; the text itself is the
        // assertion message, so a failure shows the whole screen.
        assertTrue(screen(a), screen(a).contains("在线听\n") && screen(a).contains("下载听\n") && screen(a).contains("收藏历史\n"));
        // mStacks holds the root fragment of each tab, keyed by the tab's tag.
        assertTrue(a.mStacks.get("tab_a") instanceof AppTabAFragment);
        // type >= 4: on the first tab the top button opens the settings, on the others the upgrade
        assertEquals(SettingActivity.class.getName(), topButton());
        // Index 3 is the fourth tab, whose root is stored under tab_d.
        tab(3);
        // Tab changes commit fragment transactions later, so the check polls instead of asserting
        // at once.
        assertTrue(waitFor(() -> a.mStacks.get("tab_d") instanceof CollectHistoryFragment && a.mStacks.get("tab_d").isVisible()));
        assertFalse(a.mStacks.get("tab_a").isVisible());
        assertEquals(UpgradeActivity.class.getName(), topButton());

        // a downloaded album opens its sounds inside the tab "下载听"
        DownLoadTools tools = DownLoadTools.getInstance();
        // Queues the first sound of album 101 for download, then releases the tools instance.
        tools.goDownload(new DownloadTask(PlayHost.sounds(101).get(0)), a.getApplicationContext());
        tools.release();
        // The same condition is polled twice, which gives the download two full waiting periods
        // before the test fails.
        assertTrue(waitFor(() -> !DownloadHandler.getCurrentInstance().getFinishedTasks().isEmpty())
                || waitFor(() -> !DownloadHandler.getCurrentInstance().getFinishedTasks().isEmpty()));
        tab(1);
        Fragment tabB = a.mStacks.get("tab_b");
        assertTrue(tabB instanceof AppTabBFragment);
        ListView albums = (ListView) tabB.getView().findViewById(R.id.downloadsounds_list);
        // The list is filled asynchronously; once it holds two rows, the second row (position 1)
        // is clicked, with its position also passed as the row id.
        assertTrue(waitFor(() -> albums.getCount() == 2));
        albums.performItemClick(albums.getAdapter().getView(1, null, albums), 1, 1);
        assertTrue(waitFor(() -> child(tabB, R.id.download_layout) instanceof DownloadSoundsListForAlbumFragment));
        // Leaving the tab and coming back must show the same fragment, with the opened page still
        // on its child back stack (two entries).
        tab(0);
        tab(1);
        assertTrue(waitFor(() -> tabB.isVisible()));
        assertSame(tabB, a.mStacks.get("tab_b"));
        assertEquals(2, tabB.getChildFragmentManager().getBackStackEntryCount());

        // the downloaded sound plays and opens the player; back closes the player, then the tab's page
        ListView sounds = (ListView) child(tabB, R.id.download_layout).getView().findViewById(R.id.download_sounds_list);
        assertTrue(waitFor(() -> sounds.getCount() == 1));
        sounds.performItemClick(sounds.getAdapter().getView(0, null, sounds), 0, 0);
        // The player lives in R.id.fragment_play of the activity, outside the tabs.
        assertTrue(waitFor(() -> player() != null && player().isVisible()));
        // The first back only hides the player, so the tab's back stack still has two entries; the
        // second back pops the tab's page.
        a.onBackPressed();
        assertTrue(waitFor(() -> !player().isVisible()));
        assertEquals(2, tabB.getChildFragmentManager().getBackStackEntryCount());
        a.onBackPressed();
        assertTrue(waitFor(() -> tabB.getChildFragmentManager().getBackStackEntryCount() == 1));

        // a full-screen page closes on back
        tab(0);
        // Opens category 1's album grid as a full-screen page over the tabs.
        openAlbumsOfCategory(1);
        a.onBackPressed();
        assertTrue(waitFor(() -> page() == null));

        // nothing left to close: the exit dialog
        ShadowAlertDialog.reset();
        a.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出示例电台?", shadowOf(dialog).getMessage().toString());
        // Drains the started activities so the home intent read below is the one the neutral
        // button sends.
        drain();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 取消
        settle(50);
        // Cancel keeps the activity running.
        assertFalse(a.isFinishing());
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // 隐藏
        settle(50);
        // The neutral button sends the home screen intent instead of finishing the activity.
        Intent home = shadowOf(a).getNextStartedActivity();
        assertTrue(String.valueOf(home), Intent.ACTION_MAIN.equals(home.getAction()) && home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(a.isFinishing());
    }

    // ---- 2. recommended apps ----

    @Test
    public void theServerAddsTheRecommendedTabWhichPagesItsAppsAndOpensOne() throws Exception {
        launch(new Intent());
        TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
        // The server's answer adds a fifth tab, so the polling waits until the widget holds five
        // tab views.
        assertTrue(waitFor(() -> tabs.getTabWidget().getChildCount() == 5));
        assertTrue(screen(a).contains("推荐\n"));
        // The width is one fifth of the screen. For example, 480 px gives 96, and the play button
        // then sits at a left margin of 192 px, in the middle slot of the five.
        int width = a.getResources().getDisplayMetrics().widthPixels / 5;
        ViewGroup.MarginLayoutParams play = (ViewGroup.MarginLayoutParams) a.findViewById(R.id.play_button).getLayoutParams();
        assertTrue(play.width + " " + play.leftMargin, play.width == width && play.leftMargin == 2 * width);

        // Index 4 is the added fifth tab, stored under tab_e; its first page holds ten apps.
        tab(4);
        assertTrue(waitFor(() -> child(a.mStacks.get("tab_e"), R.id.recommended_app_layout) instanceof RecommendAppListFragment && rows() == 10));
        ListView list = (ListView) a.findViewById(R.id.recommand_list);
        // the next page fails: the footer says so; a tap on it loads the page
        change("recommend", "不是列表"); // the stand-in answers 500
        // Drags up to four times and stops as soon as the failure text appears, because the next
        // page is requested only once the list reaches its end.
        for (int i = 0; i < 4 && !screen(a).contains("获取数据失败"); i++) {
            OnlineBrowseTest.drag(list, -400);
        }
        assertTrue(screen(a), waitFor(() -> screen(a).contains("获取数据失败")));
        // Puts the real list back mid-test and empties saved, so the footer tap below gets a good
        // answer.
        restore();
        // The last visible child is the list's footer, the one showing the failure text.
        View footer = list.getChildAt(list.getChildCount() - 1);
        footer.performClick();
        // The second page adds three apps to the ten already shown.
        assertTrue(waitFor(() -> rows() == 13));
        assertFalse(screen(a).contains("获取数据失败"));

        // The header count is the adapter position of the first app row.
        int first = list.getHeaderViewsCount();
        // Drops earlier started activities, such as the upgrade screen, so the next one read comes
        // from this click.
        drain();
        list.performItemClick(list.getAdapter().getView(first, null, list), first, first);
        String link = shadowOf(a).getNextStartedActivity().getDataString();
        // The app link points at the server's apk path and carries the source, app id and device
        // as query parameters.
        assertTrue(link, link.startsWith(server.getBaseUrl() + "apk/app1.apk?from=recommend&")
                && link.contains("&appid=1&") && link.contains("&device=android&"));
    }

    // ---- 3. banner ads, as app_set decides ----

    @Test
    public void adsTypeZeroFromTheServerTakesTheBannersAway() throws Exception {
        // Set before launch so the first app_set answer already carries type 0.
        appSet("androidAds", 0);
        launch(new Intent());
        ViewGroup banner = (ViewGroup) a.findViewById(R.id.adview_container);
        // before app_set answers, the settings file's type 3 shows the server's banner
        assertTrue(waitFor(() -> banner.getChildCount() == 1 && ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget().getChildCount() == 5));
        // The banner is rebuilt on resume; by then app_set has answered 0, so the container is
        // emptied.
        controller.pause().resume();
        assertEquals(0, banner.getChildCount());
        openAlbumsOfCategory(1);
        settle(500);
        // Pages opened later follow the same type and show no banner either.
        assertEquals(0, ((ViewGroup) page().getView().findViewById(R.id.adview_container)).getChildCount());
    }

    @Test
    public void adsTypeOneFromTheServerBuildsTheAdNetworksViewWhichFailsAndHides() throws Exception {
        // With type 1, each banner container gets one AdView child and is then hidden (GONE), on
        // the main screen and on pages alike.
        appSet("androidAds", 1);
        launch(new Intent());
        ViewGroup banner = (ViewGroup) a.findViewById(R.id.adview_container);
        assertTrue(waitFor(() -> ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget().getChildCount() == 5));
        // Pausing and resuming rebuilds the banner after app_set has answered.
        controller.pause().resume();
        assertTrue(banner.getChildCount() == 1 && banner.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, banner.getVisibility());
        openAlbumsOfCategory(1);
        ViewGroup pageBanner = (ViewGroup) page().getView().findViewById(R.id.adview_container);
        assertTrue(pageBanner.getChildCount() == 1 && pageBanner.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, pageBanner.getVisibility());
    }

    @Test
    public void adsTypeThreeShowsTheServersBannersInTurnAndOpensTheOneShown() throws Exception {
        // With the catalogue as it is, app_set gives type 3, so the banner shows images from the
        // server.
        launch(new Intent());
        ViewGroup banner = (ViewGroup) a.findViewById(R.id.adview_container);
        // The drawable arrives after the image download, so the test polls until it is set.
        assertTrue(waitFor(() -> banner.getChildCount() == 1 && ((ImageView) banner.getChildAt(0)).getDrawable() != null));
        ImageView ad = (ImageView) banner.getChildAt(0);
        // The image view's tag holds the URL of the image being shown.
        assertTrue(String.valueOf(ad.getTag()), String.valueOf(ad.getTag()).endsWith("cover/banner1_480x150.png"));
        // the timer shows the first again after 10 s, then the next every 10 s
        settle(15000);
        assertTrue(waitFor(() -> String.valueOf(ad.getTag()).endsWith("cover/banner2_480x150.png")));
        drain();
        // A tap opens the link of the banner being shown, here the second app's apk.
        ad.performClick();
        String link = shadowOf(a).getNextStartedActivity().getDataString();
        assertTrue(link, link.startsWith(server.getBaseUrl() + "apk/app2.apk?from=banner&") && link.contains("&appid=1&"));
    }

    @Test
    public void eachBannerStopsTurningWhenItsPageOrScreenCloses() throws Exception {
        launch(new Intent());
        assertTrue(waitFor(() -> ((ViewGroup) a.findViewById(R.id.adview_container)).getChildCount() == 1));
        // a page's banner turns on a timer of its own, which ends when the page closes
        Set<Thread> old = timers(new HashSet<Thread>());
        openAlbumsOfCategory(1);
        ViewGroup pageBanner = (ViewGroup) page().getView().findViewById(R.id.adview_container);
        assertTrue(waitFor(() -> pageBanner.getChildCount() == 1));
        // Exactly one new timer thread starts, the one for the page's own banner.
        assertEquals(1, timers(old).size());
        a.onBackPressed();
        // Closing the page must also end its timer thread.
        assertTrue(waitFor(() -> page() == null && timers(old).isEmpty()));

        // so does the player screen's (the one the notification opens)
        PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, PlayHost.sounds(101), 0, a);
        assertTrue(waitFor(() -> player() != null && ((ViewGroup) player().getView().findViewById(R.id.adview_container)).getChildCount() == 1));
        // The player fragment's timer is in this snapshot, so only the separate player activity's
        // timer is counted below.
        Set<Thread> before = timers(new HashSet<Thread>());
        // setup runs create, start and resume, which builds the activity's banner.
        ActivityController<PlayerNewActivity> screen = Robolectric.buildActivity(PlayerNewActivity.class).setup();
        assertTrue(waitFor(() -> ((ViewGroup) screen.get().findViewById(R.id.adview_container)).getChildCount() == 1));
        assertEquals(1, timers(before).size());
        screen.get().onBackPressed();
        // Taking the activity through destroy must end its timer thread.
        screen.pause().stop().destroy();
        assertTrue(waitFor(() -> timers(before).isEmpty()));
    }

    // ---- 4. push and other intents ----

    @Test
    public void pushStartsWithTheManifestKeyAndItsIntentsShowAMessageAWebPageOrAPage() throws Exception {
        // The push message action carries the message as a JSON string in the "message" extra.
        launch(new Intent("com.baiud.pushdemo.action.MESSAGE").putExtra("message", "{\"title\":\"你好\"}"));
        // The start registers push with the key from the manifest, which the push manager keeps in
        // apiKey.
        assertEquals("subting_push_api_key", PushManager.apiKey);
        // The dialog shows the message as pretty-printed JSON with four-space indentation.
        assertEquals("Receive message from server:\n\t{\n    \"title\": \"你好\"\n}",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Any URL the test server serves will do as the web page address.
        String url = server.getBaseUrl() + "cover/banner1_480x150.png";
        // Drains earlier started activities so the next one read is the web page.
        drain();
        // newIntent hands the intent to the running activity, which then starts MeWebviewAct.
        controller.newIntent(new Intent("go_wap_action").putExtra("url", url));
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(MeWebviewAct.class.getName(), web.getComponent().getClassName());
        // Builds the web activity from that very intent and checks that its WebView loaded the
        // URL.
        MeWebviewAct page = Robolectric.buildActivity(MeWebviewAct.class, web).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        Bundle album = new Bundle();
        album.putLong("albumId", 2);
        // An intent naming a fragment class and its argument bundle opens that fragment as a
        // full-screen page.
        controller.newIntent(new Intent().putExtra(AppConstants.FRAGMENT_CLASS_NAME, SoundInAlbumFragment.class)
                .putExtra(AppConstants.FRAGMENT_BUNDLE, album));
        assertTrue(waitFor(() -> page() instanceof SoundInAlbumFragment && page().getArguments().getLong("albumId") == 2));
        // a sound plays; the player, once closed, comes back for the intent the playing notification sends
        ListView sounds = (ListView) page().getView().findViewById(R.id.listview);
        // getCount includes headers and footers, so this waits until there is at least one row of
        // sounds.
        assertTrue(waitFor(() -> sounds.getCount() > sounds.getHeaderViewsCount() + 1));
        int first = sounds.getHeaderViewsCount();
        sounds.performItemClick(sounds.getAdapter().getView(first, null, sounds), first, first);
        assertTrue(waitFor(() -> player() != null && player().isVisible()));
        a.onBackPressed();
        assertTrue(waitFor(() -> !player().isVisible()));
        // An intent naming the player fragment class shows the hidden player again.
        controller.newIntent(new Intent().putExtra(AppConstants.FRAGMENT_CLASS_NAME, PlayerNewFragment.class));
        assertTrue(waitFor(() -> player().isVisible()));
    }

    // ---- helpers ----

    /** Starts the app with the intent, keeping the controller. */
    void launch(Intent intent) throws Exception {
        // AppStart.launch returns the controller of an activity that has already started.
        controller = AppStart.launch(intent);
        a = controller.get();
        // Fails early if the server's categories did not reach the grid.
        assertTrue(((GridView) a.findViewById(R.id.tag_gridview)).getCount() > 0);
    }

    void tab(int index) throws Exception {
        ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        settle(100);
    }

    /** The activity the top button starts. */
    String topButton() {
        // Drains first, so the activity read afterwards is the one this click started.
        drain();
        a.findViewById(R.id.upgrade_button).performClick();
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Forgets the activities started so far (UpgradeActivity opens by itself 3 s after the start). */
    void drain() {
        // The loop has no body; each call takes one queued intent off the list until none is left.
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
    }

    /** The page on top of a tab's own stack. */
    static Fragment child(Fragment tab, int container) {
        // A null tab gives null, so the polling checks can call this before the tab's fragment
        // exists.
        return tab == null ? null : tab.getChildFragmentManager().findFragmentById(container);
    }

    Fragment player() {
        // The player fragment, or null before anything has played.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_play);
    }

    /** The full-screen page on top (ManageFragment in R.id.fragment_full), or null. */
    Fragment page() {
        // The page is the child in the manage container of the ManageFragment that sits in
        // R.id.fragment_full.
        ManageFragment m = (ManageFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_full);
        return m.getChildFragmentManager().findFragmentById(R.id.manage_container);
    }

    void openAlbumsOfCategory(int position) throws Exception {
        GridView categories = (GridView) a.findViewById(R.id.tag_gridview);
        // The position is passed as both the item position and the row id.
        categories.performItemClick(categories.getAdapter().getView(position, null, categories), position, position);
        assertTrue(waitFor(() -> page() instanceof AlbumListFragment));
    }

    /** The recommended apps listed, without the list's header and footer. */
    int rows() {
        ListView list = (ListView) a.findViewById(R.id.recommand_list);
        // A missing list counts as 0, so the polling checks can call this before the page is
        // built.
        return list == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The live threads of timers (a banner turns its images on one) that are not among the given ones. */
    static Set<Thread> timers(Set<Thread> old) {
        // java.util.Timer names its threads "Timer-" followed by a number, and the banners turn
        // their images on such threads.
        Set<Thread> out = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-") && t.isAlive() && !old.contains(t)) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Reads the server's private catalogue field by reflection; the object returned is the live
     * one, so any put on it changes the next answers.
     */
    static JSONObject catalogue() throws Exception {
        Field field = server.getClass().getDeclaredField("catalogue");
        field.setAccessible(true);
        return (JSONObject) field.get(server);
    }

    /** Makes the stand-in answer with the value under the catalogue's key until the test ends. */
    void change(String key, Object value) throws Exception {
        // Records the current value, then replaces it.
        saved.put(key, catalogue().get(key));
        catalogue().put(key, value);
    }

    /** Makes the stand-in's app_set answer the value for the key. */
    void appSet(String key, Object value) throws Exception {
        // A copy, so the object that change records in saved keeps the old androidAds value and
        // restore can put it back.
        JSONObject set = (JSONObject) catalogue().getJSONObject("app_set").clone();
        set.put(key, value);
        change("app_set", set);
    }

}
