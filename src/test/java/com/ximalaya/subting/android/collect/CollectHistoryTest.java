/*
 * Drives the app through Robolectric the way a user would, and checks the collect list and the
 * play history in the fourth tab. Each test launches with AppStart.launch, reaches an album
 * through openAlbum, then plays or collects sounds. It then returns to the tabs with closePages
 * and reads the page that tabD opens. row builds each row through the adapter with no recycled
 * view, and tap hands such a row to performItemClick, so most checks read adapter data. Only
 * pullDown and longPress dispatch real touches, and both first call layout.
 */
package com.ximalaya.subting.android.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ximalaya.subting.android.AppStart;
import com.ximalaya.subting.android.Host;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.constants.PreferenceConstants;
import com.ximalaya.subting.android.fragment.sound.SoundInAlbumFragment;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/**
 * Every test relies on Host for waitFor, settle and exit.
 */
public class CollectHistoryTest extends Host {

    /** Job 1: the albums collected from an album page and a selected album appear; the updated one is marked until opened; delete; empty. */
    @Test
    public void collectedAlbumsAppearMarkTheUpdatedAndAreDeleted() throws Exception {
        MainTabActivity a = AppStart.launch();
        openAlbum(a, "编辑精选");
        // On an album page, next_img collects the album. At the end of this test the same click on
        // an already collected album removes it again.
        top(a).getView().findViewById(R.id.next_img).performClick();
        // Going back leaves the category list on top, so list(top(a)) can then find the second
        // album.
        a.onBackPressed();
        settle(100);
        tapRow(list(top(a)), "雾城谜案");
        // next_img becomes visible only once the album page has loaded, so the click that follows
        // acts on a loaded page.
        assertTrue(waitFor(() -> top(a) instanceof SoundInAlbumFragment
                && top(a).getView().findViewById(R.id.next_img).getVisibility() == View.VISIBLE));
        top(a).getView().findViewById(R.id.next_img).performClick();
        closePages(a);
        // tabD returns the visible child page of the tab. list then takes the first AdapterView
        // inside that page.
        AdapterView<?> list = list(tabD(a, R.id.collect_btn));
        // Header rows shift every position, so the album rows start at index header.
        int header = ((ListView) list).getHeaderViewsCount();
        // A count above header + 1 means that both collected albums are listed.
        assertTrue(waitFor(() -> list.getCount() > header + 1));
        // The list is newest first, so 雾城谜案, collected second, sits in the first album row.
        assertTrue(texts(row(list, header)).contains("雾城谜案") && texts(row(list, header + 1)).contains("编辑精选"));
        // A freshly collected album carries no update badge.
        assertEquals(View.INVISIBLE, badge(list, header));

        // 雾城谜案 as collected before its last update (the app stores the updatedAt it had then)
        AlbumModel stored = AlbumModelManage.getInstance().getLocalCollectAlbumlList().get(0);
        // 86400000 ms is one day, so the stored updatedAt becomes a day older than the value the
        // server serves. upDataList writes it back.
        stored.updatedAt -= 86400000L;
        AlbumModelManage.getInstance().upDataList(stored);
        // Pulling down reloads the list. The stored time is now older than the served one, so the
        // row gets its badge.
        pullDown(a, list);
        assertTrue(waitFor(() -> badge(list, header) == View.VISIBLE));
        // The other album's stored time was not changed, so its row stays unmarked.
        assertEquals(View.INVISIBLE, badge(list, header + 1));
        // Opening the marked album must clear its badge while the album page is still on top.
        tap(list, header);
        assertTrue(waitFor(() -> top(a) instanceof SoundInAlbumFragment
                && top(a).getView().findViewById(R.id.next_img).getVisibility() == View.VISIBLE));
        // The badge is already hidden before the page closes.
        assertEquals(View.INVISIBLE, badge(list, header));
        closePages(a);
        pullDown(a, list);
        settle(1000);
        // A second refresh, given a full second, must not bring the cleared badge back.
        assertEquals(View.INVISIBLE, badge(list, header));

        // rowOf finds the position by text, so this works whatever order the rows are in.
        row(list, rowOf(list, "编辑精选")).findViewById(R.id.download_del_btn).performClick();
        // The removal is confirmed with the dialog's negative button, which is the button that
        // removes here.
        answer("是否取消收藏？", DialogInterface.BUTTON_NEGATIVE);
        // rows joins the texts of all rows, headers included, so a title missing from it is gone
        // from the whole list.
        assertTrue(waitFor(() -> !rows(list).contains("编辑精选")));
        // 取消收藏 on the album's page: the list has the change once the page is closed
        tapRow(list, "雾城谜案");
        assertTrue(waitFor(() -> top(a) instanceof SoundInAlbumFragment
                && top(a).getView().findViewById(R.id.next_img).getVisibility() == View.VISIBLE));
        top(a).getView().findViewById(R.id.next_img).performClick();
        closePages(a);
        assertTrue(waitFor(() -> !rows(list).contains("雾城谜案")));
        // The removal reaches the local store as well, not only the list.
        assertEquals(0, AlbumModelManage.getInstance().getLocalCollectAlbumlList().size());
        // The empty view belongs to the tab's root fragment, not to the child page that tabD
        // returned.
        View empty = a.mStacks.get("tab_d").getView().findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick();
        // getNextStartedService returns the intent of the service that the empty view's click
        // started.
        Intent upgrade = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), upgrade.getComponent().getClassName());
    }

    /**
     * Reads the album_updata flag from a freshly built row, so the result follows the adapter's
     * data.
     */
    static int badge(AdapterView<?> list, int position) {
        return row(list, position).findViewById(R.id.album_updata).getVisibility();
    }

    /** Job 2: each sound played is in the history, newest first; a tap resumes it, a long press deletes one, the header clears all. */
    @Test
    public void historyListsThePlayedSoundsResumesDeletesAndClears() throws Exception {
        MainTabActivity a = AppStart.launch();
        openAlbum(a, "雾城谜案");
        // First 第一集 is played for 20 seconds, so that a later resume has a position to return to.
        playFor(a, "第一集", 101, 20);
        playFor(a, "第二集", 102, 0);
        closePages(a);
        AdapterView<?> list = list(tabD(a, R.id.history_btn));
        int header = ((ListView) list).getHeaderViewsCount();
        // Exactly two history rows follow the headers, one per sound played.
        assertEquals(header + 2, list.getCount());
        // Newest first: 第二集, played last, is the first row.
        assertTrue(texts(row(list, header)).contains("第二集") && texts(row(list, header + 1)).contains("第一集"));

        // header + 1 is the older row, 第一集.
        tap(list, header + 1);
        assertTrue(waitFor(() -> playing() == 101));
        // The position must reach the 20 seconds that playFor idled, so playback resumed rather
        // than restarting.
        assertTrue(LocalMediaService.getInstance().getCurPosition() >= 20000);
        closePages(a);
        // Replaying a sound moves it to the top without adding a row.
        assertEquals(header + 2, list.getCount());
        assertTrue(texts(row(list, header)).contains("第一集"));

        // After that reordering, header + 1 is 第二集.
        longPress(a, list, header + 1);
        answer("是否删除该条播放记录？", DialogInterface.BUTTON_POSITIVE);
        settle(500);
        // Deleting a history entry leaves the current sound playing.
        assertEquals(101, playing());
        assertEquals(header + 1, list.getCount());

        // Position 0 is a header view. ListView hands it out unchanged through
        // HeaderViewListAdapter, so this click lands on the real header, which asks to clear
        // everything.
        row(list, 0).performClick();
        answer("是否清空播放历史？", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, HistoryManage.getInstance().getSoundInfoList(a).size());
        assertEquals(View.VISIBLE, a.mStacks.get("tab_d").getView().findViewById(R.id.empty_view).getVisibility());
    }

    /** Job 3: at launch the history is the play queue, not playing; the floating button plays its last sound from where it stopped. */
    @Test
    public void launchQueuesTheHistoryAndTheFloatingButtonPlaysTheLastSound() throws Exception {
        MainTabActivity first = AppStart.launch();
        openAlbum(first, "雾城谜案");
        // 第三集 is played first and 第一集 last, so 第一集 becomes the last sound of the history.
        playFor(first, "第三集", 103, 0);
        playFor(first, "第一集", 101, 20);
        first.findViewById(R.id.player_btn).performClick();
        // The run waits until the history holds at least 20 for 101 before exiting, so the second
        // launch has a position to resume from.
        assertTrue(waitFor(() -> HistoryManage.getInstance().getHistoryPlayedPosition(101) >= 20));
        exit();

        MainTabActivity a = AppStart.launch();
        // The two history entries become the play queue on the new launch.
        assertTrue(waitFor(() -> PlayListControl.getPlayListManager().playlist.size() == 2));
        settle(500);
        assertEquals(101, PlayListControl.getPlayListManager().getCurSound().trackId);
        // The current sound is 101, but playing() returns 0 because the service has not started.
        assertEquals(0, playing());
        a.findViewById(R.id.sound_cover_img).performClick();
        assertTrue(waitFor(() -> playing() == 101));
        assertTrue(LocalMediaService.getInstance().getCurPosition() >= 20000);
    }

    /** Rule: with 历史收听 off (historySwitch) nothing more is recorded and a sound played again starts from its beginning. */
    @Test
    public void withTheHistorySwitchOffNothingIsRecordedNorResumed() throws Exception {
        MainTabActivity a = AppStart.launch();
        openAlbum(a, "雾城谜案");
        playFor(a, "第一集", 101, 20);
        playFor(a, "第二集", 102, 0);
        // The switch is turned off only after two sounds are already recorded.
        SharedPreferencesUtil.getInstance(a).saveBoolean(PreferenceConstants.historySwitch, false);
        playFor(a, "第三集", 103, 0);
        playFor(a, "第一集", 101, 0);
        // 101 restarts below 20000, although a 20-second position was recorded for it earlier.
        assertTrue(LocalMediaService.getInstance().getCurPosition() < 20000);
        List<SoundInfo> history = HistoryManage.getInstance().getSoundInfoList(a);
        // Still two entries with 102 first: 103 was not added and 101 was not moved up.
        assertEquals(2, history.size());
        assertEquals(102, history.get(0).trackId);
    }

    /** Taps the sound on the open album page, waits until it plays and lets it play for the seconds. */
    static void playFor(MainTabActivity a, String title, long trackId, int seconds) throws Exception {
        tapRow(list(top(a)), title);
        assertTrue(waitFor(() -> playing() == trackId));
        // idleFor advances the main looper's clock by the given seconds. With 0 it only runs the
        // tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lays the window out, so that touches find the rows. */
    static void layout(MainTabActivity a) {
        View root = a.getWindow().getDecorView();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        // The decor view is measured EXACTLY at the display size and laid out at the origin.
        // Without this every child has zero bounds and touches hit nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
    }

    /** Drags the list down from its top and lets go. */
    static void pullDown(MainTabActivity a, AdapterView<?> list) {
        layout(a);
        long t = SystemClock.uptimeMillis();
        // The touch goes down at y 10 near the list's top, then moves to 60 and 400, a 390-pixel
        // drag, before lifting at 400. Each event is 100 ms after the one before.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** Presses the row as a finger does, past the long-press timeout. */
    static void longPress(MainTabActivity a, AdapterView<?> list, int position) throws Exception {
        layout(a);
        // getChildAt counts only the laid-out children, so the adapter position is offset by the
        // first visible position.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger is held for 1500 ms of looper time before lifting, well past the long-press
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs the handlers that the release posted, such as the dialog that a long click opens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the latest dialog's message and presses its button. */
    static void answer(String message, int button) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless an alert dialog is showing.
        assertTrue(dialog != null && dialog.isShowing());
        // The message must match exactly.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Gives the button's handler 200 ms to take effect before the test goes on.
        settle(200);
    }

    /** The sound playing now, or 0. */
    static long playing() {
        LocalMediaService s = LocalMediaService.getInstance();
        SoundInfo cur = PlayListControl.getPlayListManager().getCurSound();
        // Returns 0 when there is no service, when it is not started, or when there is no current
        // sound.
        return s != null && s.isStarted() && cur != null ? cur.trackId : 0;
    }

    /** From the start screen: the first category, its tag "全部", then the album with this title. */
    static void openAlbum(MainTabActivity a, String title) throws Exception {
        // Position 0 of the tag grid is the first category.
        tap(a.findViewById(R.id.tag_gridview), 0);
        assertTrue(waitFor(() -> top(a) != null && list(top(a)) != null && list(top(a)).getCount() > 0));
        tapRow(list(top(a)), "全部");
        // The test waits until the title appears among the page's texts, because the album list
        // fills asynchronously.
        assertTrue(waitFor(() -> texts(top(a).getView()).contains(title)));
        tapRow(list(top(a)), title);
        assertTrue(waitFor(() -> {
            View next = top(a).getView().findViewById(R.id.next_img);
            // A visible next_img and more than two rows mean the album page and its sounds have
            // loaded.
            return next != null && next.getVisibility() == View.VISIBLE && list(top(a)).getCount() > 2;
        }));
    }

    /** Closes the player and the pages over the tabs. */
    static void closePages(MainTabActivity a) throws Exception {
        // Each back press must remove one page, and the player counts as one. The loop ends only
        // when top finds no page left.
        while (top(a) != null) {
            a.onBackPressed();
            settle(100);
        }
    }

    /** Opens the tab "收藏历史" and its page (R.id.collect_btn or R.id.history_btn); gives that page's view. */
    static View tabD(MainTabActivity a, int button) throws Exception {
        ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
        settle(100);
        a.mStacks.get("tab_d").getView().findViewById(button).performClick();
        settle(100);
        // The child page that is visible is the one the button opened. The method returns null if
        // no child page is visible.
        for (Fragment f : a.mStacks.get("tab_d").getChildFragmentManager().getFragments()) {
            if (f != null && f.isVisible()) {
                return f.getView();
            }
        }
        return null;
    }

    /** The page on top of the tabs (MainTabActivity's ManageFragment), or null. */
    static Fragment top(MainTabActivity a) {
        // Pages above the tabs are child fragments of the fragment in fragment_full.
        List<Fragment> list = a.getSupportFragmentManager().findFragmentById(R.id.fragment_full).getChildFragmentManager().getFragments();
        Fragment top = null;
        // getFragments may return null, which is treated as an empty list.
        for (Fragment f : list == null ? List.<Fragment>of() : list) {
            if (f != null && f.isAdded() && !f.isRemoving()) {
                // The last fragment that is added and not being removed is kept, which is the most
                // recently pushed page.
                top = f;
            }
        }
        return top;
    }

    /** The first list or grid in the view. */
    static AdapterView<?> list(Object o) {
        // Accepts either a Fragment or a View. The search is depth-first and returns the first
        // AdapterView, or null if none is found.
        View v = o instanceof Fragment ? ((Fragment) o).getView() : (View) o;
        if (v instanceof AdapterView) {
            return (AdapterView<?>) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> found = list(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the first row of the list whose texts contain the given one. */
    static void tapRow(AdapterView<?> list, String text) throws Exception {
        tap(list, rowOf(list, text));
    }

    /** The texts of all the list's rows. */
    static String rows(AdapterView<?> list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            out.append(texts(row(list, i)));
        }
        return out.toString();
    }

    static int rowOf(AdapterView<?> list, String text) {
        // Positions count the header rows, so the result can be passed straight to tap or row.
        for (int i = 0; i < list.getCount(); i++) {
            if (texts(row(list, i)).contains(text)) {
                return i;
            }
        }
        // The message gives the missing text and the row count, to help diagnose a list that never
        // loaded.
        throw new AssertionError(text + " not in " + list.getCount() + " rows");
    }

    static View row(AdapterView<?> list, int i) {
        // With no convertView, every call builds a new view, so changes made to it never reach the
        // screen.
        return ((ListAdapter) list.getAdapter()).getView(i, null, list);
    }

    static void tap(View v, int i) {
        AdapterView<?> list = (AdapterView<?>) v;
        // v must be an AdapterView. The id comes from getItemIdAtPosition, as it would for a real
        // tap.
        list.performItemClick(row(list, i), i, list.getItemIdAtPosition(i));
    }

    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) {
            // Every TextView adds its text and a newline, buttons included, in depth-first order.
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
