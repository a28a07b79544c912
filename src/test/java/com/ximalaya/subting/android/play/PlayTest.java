/*
 * Tests starting playback and the two player screens. It covers gotoPlay with no running service,
 * and the player fragment's texts, cover, buttons, seek bar, buffering and play modes. It also
 * covers the buttons that open other screens or queue a download, the intro page, and the
 * standalone player activity with its sharing. Each test starts the app and a queue through
 * PlayHost, taps views, and waits for the service state, queue().details or view texts to change.
 * The numbers checked come from the served tracks; for example, sound 201 lasts 30000 ms.
 */
package com.ximalaya.subting.android.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.tauth.Tencent;
import com.ximalaya.subting.android.AppStart;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.play.PlayerNewActivity;
import com.ximalaya.subting.android.activity.play.PlayerSoundsDetailAct;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.fragment.sound.SoundInAlbumFragment;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.view.seekbar.MySeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Playing a sound: the first play without a running service, the player screens, the intro page. */
public class PlayTest extends PlayHost {

    @Test
    public void gotoPlayStartsTheServiceWhenItIsNotRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<SoundInfo> list = sounds(101, 102);
        // Before the first gotoPlay no service instance exists, so service() is null and state()
        // would give -1.
        assertEquals(null, service());
        // PlayTools waits for the service it starts on the calling thread, so it is called off the main one
        new Thread(() -> PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, list, 1, app)).start();
        // Index 1 of the two-sound list makes 102, the second sound, the one that plays.
        assertTrue(waitFor(() -> playing() == 102));
    }

    @Test
    public void playerShowsTheSoundAndItsControlsAct() throws Exception {
        MainTabActivity a = playFromAlbum(201, 202, 203);
        View p = player(a).getView();
        // details of /tracks/201, kept in PlayListControl.details
        assertTrue(waitFor(() -> text(p, R.id.size_count).equals("0.46M")));
        assertTrue(queue().details.containsKey(201L));
        // The screen's text must hold the title, the count 2300, the duration 00:30 and the start
        // of the intro. The whole text is the failure message, so a mismatch shows what was on
        // screen.
        String screen = screen(a);
        assertTrue(screen, screen.contains("江湖旧梦 上篇") && screen.contains("2300") && screen.contains("00:30")
                && screen.contains("少年离家，背一把旧刀"));
        // The player's cover loads asynchronously, so the test waits until its bitmap is 290
        // pixels wide.
        ImageView cover = (ImageView) p.findViewById(R.id.sound_cover);
        assertTrue(waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 290));

        // play / pause
        p.findViewById(R.id.player_btn).performClick();
        // The clicks act at once: the state is 5 right after the first tap and 4 after the second,
        // with no waiting.
        assertEquals(5, state());
        p.findViewById(R.id.player_btn).performClick();
        assertEquals(4, state());

        // progress
        MySeekBar bar = (MySeekBar) p.findViewById(R.id.play_progress_bar_new);
        // The bar's maximum is the sound's duration in ms, 30000 for sound 201, and its progress
        // moves once playback runs.
        assertTrue(waitFor(() -> bar.getMax() == 30000 && bar.getProgress() > 0));

        // seek: a tap in the middle of the bar
        touch(bar, 0.5f);
        // A tap at half of the track maps to about 15000 ms of 30000. The seek keeps the state at
        // 4, and the bar follows the new position.
        assertTrue(waitFor(() -> service().getCurPosition() >= 15000 && state() == 4 && bar.getProgress() >= 15000));
        // buffering locks the bar and shows the spinner until it ends
        shadowOf(mediaPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, p.findViewById(R.id.waitting_progressbar).getVisibility());
        // While buffering, a tap at 0.9 (about 27000 ms) is ignored, so after 200 ms the position
        // is still under 25000. After buffering ends the spinner is hidden and the same tap seeks
        // past 27000.
        touch(bar, 0.9f);
        settle(200);
        assertTrue(service().getCurPosition() < 25000);
        shadowOf(mediaPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.INVISIBLE, p.findViewById(R.id.waitting_progressbar).getVisibility());
        touch(bar, 0.9f);
        assertTrue(waitFor(() -> service().getCurPosition() >= 27000));
        // the buffered part of a stream
        TingMediaPlayer.getTingMediaPlayer(a).onBufferingUpdate(mediaPlayer(), 40);
        // 40 percent buffered of a 30000 ms sound gives 12000 as the secondary progress.
        assertEquals(12000, bar.getSecondaryProgress());

        // next, and back again once switching is allowed
        p.findViewById(R.id.pnext_btn).performClick();
        assertTrue(waitFor(() -> playing() == 202 && text(p, R.id.sound_title).equals("江湖旧梦 中篇")));
        // Waiting 2100 ms after the switch lets the previous button be accepted instead of refused
        // as too soon.
        settle(2100);
        p.findViewById(R.id.preced_btn).performClick();
        assertTrue(waitFor(() -> playing() == 201 && text(p, R.id.sound_title).equals("江湖旧梦 上篇")));

        // play mode: list → single → random → list, kept where PlayListControl reads it
        String[] labels = {"单曲循环", "随机播放", "顺序播放"};
        // Each tap moves the mode one step and saves it under play_mode as (i + 1) % 3, giving 1,
        // 2, then 0, while the button's label shows the new mode.
        for (int i = 0; i < 3; i++) {
            p.findViewById(R.id.play_mode).performClick();
            assertEquals(labels[i], text(p, R.id.play_mode));
            assertEquals((i + 1) % 3, SharedPreferencesUtil.getInstance(a).getInt("play_mode", 0));
        }

        // a tap on the album's last sound, from its first: previous goes back, next has none
        PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, sounds(201, 202, 203), 2, a);
        // Starting at index 2 of three sounds, the last one, enables previous and disables next.
        assertTrue(p.findViewById(R.id.preced_btn).isEnabled() && !p.findViewById(R.id.pnext_btn).isEnabled());
    }

    @Test
    public void playerButtonsOpenTheirScreens() throws Exception {
        MainTabActivity a = playFromAlbum(201, 202);
        View p = player(a).getView();
        // Each button starts its own settings activity. getNextStartedActivity returns them in the
        // order they were started.
        p.findViewById(R.id.wakeup_tv).performClick();
        assertEquals(WakeUpSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        p.findViewById(R.id.close_tv).performClick();
        assertEquals(PlanTerminateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // download queues the sound
        p.findViewById(R.id.download_tv).performClick();
        // The download is recorded asynchronously, so the download table is polled for track 201.
        assertTrue(waitFor(() -> new DownloadTableHandler(a).contains(201)));

        // back closes the player, the sound plays on
        p.findViewById(R.id.ret_back_btn).performClick();
        settle(300);
        assertFalse(player(a).isVisible());
        assertEquals(201, playing());

        // the album of the sound
        a.showPlayFragment();
        // showPlayFragment reopens the player that back had hidden.
        settle(300);
        p.findViewById(R.id.album_tv).performClick();
        // The album page opens as a child fragment of fragment_full. The wait passes once a
        // SoundInAlbumFragment with albumId 2, the album of sound 201, is among those children.
        assertTrue(waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().findFragmentById(R.id.fragment_full)
                    .getChildFragmentManager().getFragments()) {
                if (f instanceof SoundInAlbumFragment && f.getArguments().getLong("albumId") == 2) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void introPageShowsTheIntroAndTheLyric() throws Exception {
        MainTabActivity a = playFromAlbum(101);
        View p = player(a).getView();
        // The intro button needs the details of 101, so the test waits for them first.
        assertTrue(waitFor(() -> queue().details.containsKey(101L)));
        p.findViewById(R.id.soundsdetail).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerSoundsDetailAct.class.getName(), intent.getComponent().getClassName());
        // The intent the player sent is handed to a new PlayerSoundsDetailAct, so the page shows
        // only what the player put into it.
        Activity page = Robolectric.buildActivity(PlayerSoundsDetailAct.class, intent).setup().get();
        String screen = screen(page);
        assertTrue(screen, screen.contains("小城起了三天的大雾，钟楼的钟停了。") && screen.contains("雾里传来一声钟响……"));
    }

    /** PlayerNewActivity, the player the notification opens below SDK 14. */
    @Test
    public void playerActivityPlaysNextSharesAndCloses() throws Exception {
        MainTabActivity a = AppStart.launch();
        // finishing in onCreate, it goes no further
        PlayerNewActivity empty = Robolectric.buildActivity(PlayerNewActivity.class).create().get();
        assertTrue(empty.isFinishing());
        assertEquals("没有播放内容", ShadowToast.getTextOfLatestToast());
        // and so does the floating play button
        ShadowToast.reset();
        a.findViewById(R.id.sound_cover_img).performClick();
        assertEquals("没有播放内容", ShadowToast.getTextOfLatestToast());

        PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, sounds(101, 102), 0, a);
        assertTrue(waitFor(() -> playing() == 101));
        // A new PlayerNewActivity binds to the running service. The wait covers both the bound
        // service and the start of the intro shown in soundsdetail.
        PlayerNewActivity p = Robolectric.buildActivity(PlayerNewActivity.class).setup().get();
        assertTrue(waitFor(() -> text(p.getWindow().getDecorView(), R.id.soundsdetail).equals("小城起了三天的大雾，")
                && p.mBoundService != null));
        // 0.34M is the size taken from the details of 101.
        assertEquals("0.34M", text(p.getWindow().getDecorView(), R.id.size_count));
        // the intro page gets the intro and the lyric
        p.findViewById(R.id.soundsdetail).performClick();
        Intent intro = shadowOf(p).getNextStartedActivity();
        assertEquals("小城起了三天的大雾，钟楼的钟停了。", intro.getStringExtra("intro"));
        assertEquals("雾里传来一声钟响……", intro.getStringExtra("lyric"));
        // a tap on the album's last sound, then on its first before the last one's details came: previous
        // is on at the last, and the late details draw nothing over the first on either player
        List<SoundInfo> three = sounds(101, 102, 103);
        PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, three, 2, a);
        assertTrue(p.findViewById(R.id.preced_btn).isEnabled());
        PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, three, 0, a);
        // The details of 103, the last sound, arrive after the switch to 101. The settle gives
        // their late handling time to run before the titles are checked.
        assertTrue(waitFor(() -> queue().details.containsKey(103L)));
        settle(300);
        // Both the activity and the fragment must still show the title of 101, the first sound.
        for (View screen : new View[] {p.getWindow().getDecorView(), player(a).getView()}) {
            assertEquals("雾城谜案 第一集 大雾", text(screen, R.id.sound_title));
        }
        // Next from 101 plays 102 and the activity shows the new title.
        p.findViewById(R.id.pnext_btn).performClick();
        assertTrue(waitFor(() -> playing() == 102 && text(p.getWindow().getDecorView(), R.id.sound_title).equals("雾城谜案 第二集 钟楼")));

        // share: WeChat friends, then QQ, with what mobile/track/share/content gives
        WXAPIFactory.requests.clear();
        Tencent.shares.clear();
        View share = p.findViewById(R.id.share_tv);
        assertEquals(View.VISIBLE, share.getVisibility());
        // The share button opens a popup window with a grid. Item 0 sends to a WeChat chat session
        // (WXSceneSession) and item 2 shares to QQ.
        share.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = (GridView) popup.getContentView().findViewById(R.id.playshare_gridview);
        grid.performItemClick(null, 0, 0);
        // The failure toast is expected, but the request was still recorded. Its title,
        // description, music URL and scene are checked against the sound 102 now playing.
        assertTrue(waitFor(() -> "分享失败，可能没有安装微信".equals(ShadowToast.getTextOfLatestToast())));
        SendMessageToWX.Req req = WXAPIFactory.requests.get(0);
        assertEquals("雾城谜案 第二集 钟楼", req.message.title);
        assertEquals("夜读者：更多精彩，点此进入", req.message.description);
        assertEquals(server.getBaseUrl() + "audio/102_64.wav", ((WXMusicObject) req.message.mediaObject).musicUrl);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // The share button is tapped again before the QQ item is clicked.
        share.performClick();
        grid.performItemClick(null, 2, 2);
        assertTrue(waitFor(() -> Tencent.shares.size() == 1));
        Bundle qq = Tencent.shares.get(0);
        assertEquals("雾城谜案 第二集 钟楼", qq.getString("title"));
        assertEquals(server.getBaseUrl() + "audio/102_64.wav", qq.getString("targetUrl"));
        assertEquals(server.getBaseUrl() + "cover/track102_290x290.png", qq.getString("imageUrl"));

        // In the activity, back finishes the whole screen instead of hiding a fragment.
        p.findViewById(R.id.ret_back_btn).performClick();
        assertTrue(p.isFinishing());
    }
}
