/*
 * Runs the online-listening tab end to end against the test server: categories from the server or
 * from the kept copy, tags leading to album grids, paging by touch drags, selected album lists, an
 * album's sounds and playback, search and the banner. Steps call network with -1 or with TYPE_WIFI
 * to cut and bring back connectivity between requests, which tests the no-network layouts and
 * reloads. The static helpers find the full-screen page now on top inside ManageFragment and read
 * views from it, so each assertion looks at whatever page is on top at that moment. drag is public
 * because MainScreenTest reuses it.
 */
package com.ximalaya.subting.android.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.subting.android.AppStart;
import com.ximalaya.subting.android.Host;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.fragment.ManageFragment;
import com.ximalaya.subting.android.fragment.search.WordAssociatedFragment;
import com.ximalaya.subting.android.fragment.sound.AlbumListFragment;
import com.ximalaya.subting.android.fragment.sound.CategoryTagChlidFragment;
import com.ximalaya.subting.android.fragment.sound.CollectFragment;
import com.ximalaya.subting.android.fragment.sound.SelectedAlbumFragment;
import com.ximalaya.subting.android.fragment.sound.SoundInAlbumFragment;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.HotAlbum;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.service.play.PlayListControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The "在线听" tab end to end against the server stand-in: categories, tags, album grids, selected
 * albums, an album's sounds, search and the banner.
 */
public class OnlineBrowseTest extends Host {

    @Test
    public void categoriesComeFromTheServerOrTheCacheAndTheNoNetworkLayoutReloads() throws Exception {
        // The network is cut before the activity is built, so the first category request already
        // sees no network.
        network(-1);
        MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        settle(200);
        GridView grid = (GridView) a.findViewById(R.id.tag_gridview);
        assertEquals(0, grid.getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_net_layout).getVisibility());
        assertEquals("亲，请检查网络是否连接，再重试", ShadowToast.getTextOfLatestToast());

        network(ConnectivityManager.TYPE_WIFI);
        a.findViewById(R.id.reload_button).performClick();
        // Once the network is back, the reload fills the grid with the server's four categories.
        assertTrue(waitFor(() -> grid.getCount() == 4));
        assertEquals(View.GONE, a.findViewById(R.id.no_net_layout).getVisibility());

        // a later start without network shows the copy kept from the server's answer
        network(-1);
        // The second start has no network, but the categories kept from the first answer still
        // fill the grid.
        MainTabActivity b = AppStart.launch();
        assertEquals(4, ((GridView) b.findViewById(R.id.tag_gridview)).getCount());
        assertEquals(View.GONE, b.findViewById(R.id.no_net_layout).getVisibility());
    }

    @Test
    public void aCategoryWithTagsOpensItsTagsAndOneWithoutOpensItsAlbums() throws Exception {
        MainTabActivity a = AppStart.launch();
        // Category 0 has tags, so it opens the tag page instead of an album grid.
        click(categories(a), 0);
        assertTrue(waitFor(() -> top(a) instanceof CategoryTagChlidFragment));
        GridView tags = (GridView) view(a, R.id.tag_gridview);
        assertEquals("全部", tags.getItemAtPosition(0));
        assertEquals("武侠", tags.getItemAtPosition(2));
        assertEquals(4, tags.getCount());
        click(tags, 2);
        // The tag at position 2 lists one album, and the page title shows the tag.
        assertTrue(waitFor(() -> top(a) instanceof AlbumListFragment && grid(a).getCount() == 1));
        assertEquals("江湖旧梦", album(a, 0).title);
        assertEquals("武侠", ((TextView) view(a, R.id.top_tv)).getText().toString());
        settle(200);
        // After loading, no "正在刷新" refresh text may remain on the screen.
        assertFalse(screen(a), screen(a).contains("正在刷新"));
        a.onBackPressed();
        // "全部" asks for every album of the category
        click(tags, 0);
        assertTrue(waitFor(() -> top(a) instanceof AlbumListFragment && grid(a).getCount() == 4));
        // Two backs close the album grid and then the tag page, which leaves the category grid.
        a.onBackPressed();
        a.onBackPressed();

        // Category 1 has no tags, so it goes straight to its grid of six albums.
        click(categories(a), 1);
        assertTrue(waitFor(() -> top(a) instanceof AlbumListFragment && grid(a).getCount() == 6));
        assertEquals("相声评书", ((TextView) view(a, R.id.top_tv)).getText().toString());
        assertEquals("茶馆笑谈", album(a, 0).title);
    }

    @Test
    public void theAlbumGridPagesUpAndReloadsDownToTheEnd() throws Exception {
        MainTabActivity a = AppStart.launch();
        secondPageOfCategory(a, 1);
        // The second page adds one album, at position 6.
        assertEquals("曲艺精选", album(a, 6).title);
        // At the end of the list the pulls only bring the toast; the grid keeps its seven albums.
        pull(a, -300);
        pull(a, -300);
        assertTrue(waitFor(() -> "没有更多专辑".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(7, grid(a).getCount());
        // Downward pulls refresh the grid, which loads the first page again and drops back to six
        // albums.
        pull(a, 300);
        pull(a, 300);
        assertTrue(waitFor(() -> grid(a).getCount() == 6));
    }

    @Test
    public void aTagGridWithoutNetworkShowsTheNoNetworkLayoutAndReloadsOnce() throws Exception {
        MainTabActivity a = AppStart.launch();
        click(categories(a), 0);
        assertTrue(waitFor(() -> top(a) instanceof CategoryTagChlidFragment));
        // The network is cut only after the tag page has loaded, so only the album request fails.
        network(-1);
        click((GridView) view(a, R.id.tag_gridview), 1);
        assertTrue(waitFor(() -> top(a) instanceof AlbumListFragment));
        settle(300);
        assertEquals(View.VISIBLE, view(a, R.id.no_net_layout).getVisibility());
        network(ConnectivityManager.TYPE_WIFI);
        view(a, R.id.reload_button).performClick();
        // The reload is awaited, and after settling the grid must still hold one album, so the
        // same page was not added twice.
        assertTrue(waitFor(() -> grid(a).getCount() > 0));
        settle(300);
        assertEquals(1, grid(a).getCount());
        assertEquals(View.GONE, view(a, R.id.no_net_layout).getVisibility());
    }

    @Test
    public void aSelectedAlbumPagesOpensTheRightAlbumAndIsCollected() throws Exception {
        MainTabActivity a = AppStart.launch();
        secondPageOfCategory(a, 1);
        // Position 6 is the album added by the second page; it opens as a selected album page.
        click(grid(a), 6);
        assertTrue(waitFor(() -> top(a) instanceof SelectedAlbumFragment && rows(a) == 6));
        assertEquals("曲艺精选", ((TextView) view(a, R.id.top_tv)).getText().toString());
        ListView list = (ListView) view(a, R.id.listview);
        // An upward drag on the list loads the next page, 6 rows becoming 7.
        drag(list, -300);
        assertTrue(waitFor(() -> rows(a) == 7));

        // Skips the headers and opens the third row, an album whose page lists two sounds.
        click(list, list.getHeaderViewsCount() + 2);
        assertTrue(waitFor(() -> top(a) instanceof SoundInAlbumFragment && rows(a) == 2));
        assertEquals("胡同故事", ((TextView) view(a, R.id.album_title)).getText().toString());
        a.onBackPressed();
        assertTrue(waitFor(() -> top(a) instanceof SelectedAlbumFragment));

        // Only the id matters for the collected check: 13 is the selected album opened above.
        AlbumModel selected = new AlbumModel();
        selected.albumId = 13;
        // next_img toggles collecting the album shown on top.
        view(a, R.id.next_img).performClick();
        assertTrue(AlbumModelManage.getInstance().isHadCollected(selected));
        a.setCurrentTab(3);
        assertTrue(waitFor(() -> collected(a).equals("曲艺精选\n")));
        view(a, R.id.next_img).performClick();
        assertFalse(AlbumModelManage.getInstance().isHadCollected(selected));
        // Switching away and back makes the collect tab show the list again, now without the
        // album.
        a.setCurrentTab(0);
        a.setCurrentTab(3);
        assertTrue(waitFor(() -> collected(a).isEmpty()));
    }

    @Test
    public void aSelectedAlbumWithoutNetworkReloadsAndAnErrorAnswerSaysSo() throws Exception {
        MainTabActivity a = AppStart.launch();
        secondPageOfCategory(a, 1);
        // The grid is already loaded when the network goes, so only the selected album request
        // fails.
        network(-1);
        click(grid(a), 6);
        assertTrue(waitFor(() -> top(a) instanceof SelectedAlbumFragment));
        settle(200);
        assertEquals(View.VISIBLE, view(a, R.id.no_net_layout).getVisibility());
        network(ConnectivityManager.TYPE_WIFI);
        view(a, R.id.reload_button).performClick();
        assertTrue(waitFor(() -> rows(a) == 6));
        assertEquals(View.GONE, view(a, R.id.no_net_layout).getVisibility());
        // a tap on the footer loads the next page
        assertEquals("点击载入更多...", ((TextView) footer(a).findViewById(R.id.property_loading)).getText().toString());
        footer(a).performClick();
        assertTrue(waitFor(() -> rows(a) == 7));

        // an album that lists no selected albums: the server answers ret 1
        a.startFragment(SelectedAlbumFragment.class, albumId(1));
        // An error answer shows the same toast as a failed network request.
        assertTrue(waitFor(() -> "无网络数据".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void anAlbumShowsItsHeadAndSoundsAndPlaysOne() throws Exception {
        MainTabActivity a = AppStart.launch();
        click(categories(a), 0);
        assertTrue(waitFor(() -> top(a) instanceof CategoryTagChlidFragment));
        // Tag 1 of category 0 lists one album, which has four sounds.
        click((GridView) view(a, R.id.tag_gridview), 1);
        assertTrue(waitFor(() -> top(a) instanceof AlbumListFragment && grid(a).getCount() == 1));
        click(grid(a), 0);
        assertTrue(waitFor(() -> top(a) instanceof SoundInAlbumFragment && rows(a) == 4));
        assertEquals("雾城谜案", ((TextView) view(a, R.id.album_title)).getText().toString());
        assertEquals("主播：夜读者", ((TextView) view(a, R.id.album_author)).getText().toString());

        ListView list = (ListView) view(a, R.id.listview);
        // Headers plus one is the second sound, track 102; playing it fills the play list with the
        // album's four sounds and shows the player.
        click(list, list.getHeaderViewsCount() + 1);
        assertTrue(waitFor(() -> playing() == 102 && PlayListControl.getPlayListManager().getSize() == 4
                && a.getSupportFragmentManager().findFragmentById(R.id.fragment_play) != null));
    }

    @Test
    public void anAlbumPageWithoutNetworkOrWithAnErrorAnswerSaysSoAndRetries() throws Exception {
        MainTabActivity a = AppStart.launch();
        network(-1);
        // Starting the page directly without network shows the retry text in the list's footer.
        a.startFragment(SoundInAlbumFragment.class, albumId(2));
        assertTrue(waitFor(() -> top(a) instanceof SoundInAlbumFragment && screen(a).contains("网络状态不佳,点击重新载入")));
        network(ConnectivityManager.TYPE_WIFI);
        // A footer tap retries; with the network back, album 2's three sounds load.
        footer(a).performClick();
        assertTrue(waitFor(() -> rows(a) == 3));
        assertEquals("江湖旧梦", ((TextView) view(a, R.id.album_title)).getText().toString());

        // Album 99 has no answer from the server, so the footer shows the failure text and the
        // error toast appears.
        a.startFragment(SoundInAlbumFragment.class, albumId(99));
        assertTrue(waitFor(() -> screen(a).contains("获取数据失败")));
        assertEquals("无网络数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsMatchingTitlesOpensAnAlbumAndPlaysASound() throws Exception {
        MainTabActivity a = AppStart.launch();
        View button = a.findViewById(R.id.search_img);
        // The button is GONE, but performClick still runs its listener.
        assertEquals(View.GONE, button.getVisibility());
        button.performClick();
        assertTrue(waitFor(() -> top(a) instanceof WordAssociatedFragment));
        Fragment search = top(a);
        ListView list = (ListView) view(a, R.id.search_listview);
        ((EditText) view(a, R.id.search_et)).setText("雾城");
        // Typing starts the suggestion request; "雾城" matches five titles.
        assertTrue(waitFor(() -> list.getCount() == 5));
        assertTrue(screen(a), screen(a).contains("雾城谜案 第二集 钟楼"));

        // Row 0 opens an album, and back returns to the same search page; row 2 plays sound 102.
        click(list, 0);
        assertTrue(waitFor(() -> top(a) instanceof SoundInAlbumFragment && rows(a) == 4));
        a.onBackPressed();
        assertTrue(waitFor(() -> top(a) == search));
        click(list, 2);
        assertTrue(waitFor(() -> playing() == 102));

        ((EditText) search.getView().findViewById(R.id.search_et)).setText("没有的词");
        assertTrue(waitFor(() -> list.getCount() == 0));
    }

    @Test
    public void theBannerShowsTheServersAdsAndATapOpensTheLink() throws Exception {
        MainTabActivity a = AppStart.launch();
        openAlbumsOfCategory(a, 1);
        ViewGroup ads = (ViewGroup) view(a, R.id.adview_container);
        assertTrue(waitFor(() -> ads.getChildCount() == 1 && ((ImageView) ads.getChildAt(0)).getDrawable() != null));
        ads.getChildAt(0).performClick();
        Intent intent;
        // Skips activities started earlier until it reaches the VIEW intent that the banner tap
        // sent.
        do {
            intent = shadowOf(a).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(intent.getAction()));
        assertTrue(intent.getDataString(), intent.getDataString().startsWith(server.getBaseUrl() + "apk/app1.apk?from=banner&"));
    }

    // ---- helpers ----

    static void openAlbumsOfCategory(MainTabActivity a, int position) throws Exception {
        click(categories(a), position);
        assertTrue(waitFor(() -> top(a) instanceof AlbumListFragment && grid(a).getCount() > 0));
    }

    /** Opens the album grid of a category without tags and pulls up its second page. */
    static void secondPageOfCategory(MainTabActivity a, int position) throws Exception {
        // The first pull scrolls the grid to its end and the second loads the next page, 6 albums
        // becoming 7.
        openAlbumsOfCategory(a, position);
        pull(a, -300);
        pull(a, -300);
        assertTrue(waitFor(() -> grid(a).getCount() == 7));
    }

    static GridView categories(MainTabActivity a) {
        return (GridView) a.findViewById(R.id.tag_gridview);
    }

    /** The page on top of the tabs (ManageFragment in R.id.fragment_full). */
    static Fragment top(MainTabActivity a) {
        // The page is the child in the manage container of the ManageFragment that sits in
        // R.id.fragment_full.
        ManageFragment m = (ManageFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_full);
        return m.getChildFragmentManager().findFragmentById(R.id.manage_container);
    }

    static View view(MainTabActivity a, int id) {
        // Looks the id up only inside the top page, not across the whole activity.
        return top(a).getView().findViewById(id);
    }

    static GridView grid(MainTabActivity a) {
        // The pull-to-refresh wrapper holds the real GridView, which getRefreshableView returns.
        return ((com.ximalaya.subting.android.view.pulltorefreshgridview.PullToRefreshGridView)
                view(a, R.id.pull_refresh_grid)).getRefreshableView();
    }

    static HotAlbum album(MainTabActivity a, int position) {
        // The items of the album grid are HotAlbum objects.
        return (HotAlbum) grid(a).getItemAtPosition(position);
    }

    /** The rows of the top page's list, without its header and footer views. */
    static int rows(MainTabActivity a) {
        ListView list = (ListView) view(a, R.id.listview);
        // Unwrapping the HeaderViewListAdapter counts only the data rows; a list with no adapter
        // yet counts 0.
        return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The titles the collect page (CollectFragment on the tab "收藏历史") lists, one a line. */
    static String collected(MainTabActivity a) {
        StringBuilder out = new StringBuilder();
        // Scans every child fragment of the collect tab and reads only the list of
        // CollectFragment.
        for (Fragment f : a.mStacks.get("tab_d").getChildFragmentManager().getFragments()) {
            if (f instanceof CollectFragment) {
                ListView list = (ListView) f.getView().findViewById(R.id.listview);
                for (int i = 0; i < list.getCount(); i++) {
                    // Rows that are not albums are skipped.
                    if (list.getItemAtPosition(i) instanceof AlbumModel) {
                        out.append(((AlbumModel) list.getItemAtPosition(i)).title).append('\n');
                    }
                }
            }
        }
        return out.toString();
    }

    static View footer(MainTabActivity a) {
        ListView list = (ListView) view(a, R.id.listview);
        // The last position is the footer; for a footer position the wrapping adapter returns the
        // footer view itself, so a click on it reaches its listener.
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    static Bundle albumId(long id) {
        Bundle bundle = new Bundle();
        bundle.putLong("albumId", id);
        return bundle;
    }

    /**
     * Returns -1 when nothing is playing, otherwise the track id of the current sound.
     */
    static long playing() {
        return PlayListControl.getPlayListManager().getCurSound() == null ? -1
                : PlayListControl.getPlayListManager().getCurSound().trackId;
    }

    static void click(AdapterView<?> list, int position) {
        // Builds the row's view and clicks it, with the position also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Drags a finger over the top page's album grid: the first drag scrolls to the end, the next one pulls. */
    static void pull(MainTabActivity a, int dy) throws Exception {
        // Drags over the grid's pull-to-refresh wrapper, not the inner grid.
        drag(view(a, R.id.pull_refresh_grid), dy);
    }

    /** Drags a finger over the view by dy pixels (negative: upward) in small steps, then lets go. */
    public static void drag(View v, int dy) throws Exception {
        // All events share the same down time, and each move is 10 ms later than the one before.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        // An upward drag starts 20 px above the bottom edge and a downward one 20 px below the
        // top, so the whole drag stays inside the view.
        float y = dy < 0 ? v.getHeight() - 20 : 20;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves in 10 px steps. For example, dy = -300 from y gives 30 moves, at y, y-10 and so on
        // down to y-290, then the UP at y-300.
        for (int d = 0; Math.abs(d) < Math.abs(dy); d += Integer.signum(dy) * 10) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, y + d, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Lets the scroll, the pull and any load they start settle.
        settle(300);
    }
}
