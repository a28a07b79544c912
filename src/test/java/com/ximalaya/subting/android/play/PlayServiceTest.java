/*
 * Tests what surrounds playback: the floating cover button on the main screen, the foreground
 * notification and its buttons, the loopback proxy the player reads sounds through and the cache
 * file it writes, reloading after an error or after the service stops, playing a sound known only
 * by id, and the jingle after a long sound. Each test starts playback through PlayHost's helpers.
 * It then drives the service, the shadowed media player or views, and reads the results back
 * through state(), playing(), source() and the queue. The get helper fetches a URL directly, so
 * the proxy's bytes can be compared with the server's.
 */
package com.ximalaya.subting.android.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.AppStart;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.util.MD5;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Around the player: the floating play button, the notification, the stream proxy, the jingle. */
public class PlayServiceTest extends PlayHost {

    /**
     * Reads the whole body of url. When from is positive it sends an open-ended Range header; a
     * from of 0 sends none, so a full 200 answer is expected. The status is asserted before the
     * body is read, so a wrong code fails the test as a code mismatch. Example: from 1000 sends
     * "bytes=1000-", and the proxy is expected to answer 206.
     */
    static byte[] get(String url, long from, int expectCode) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (from > 0) {
            c.setRequestProperty("Range", "bytes=" + from + "-");
        }
        assertEquals(expectCode, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void floatingButtonRotatesWhilePlayingOpensThePlayerAndResumes() throws Exception {
        // The cover image and the play icon both belong to the floating button on the main
        // activity, not to the player fragment.
        MainTabActivity a = AppStart.launch();
        ImageView cover = (ImageView) a.findViewById(R.id.sound_cover_img);
        View icon = a.findViewById(R.id.play_icon_img);

        // the first sound played after launch, before any tap on the button
        PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, sounds(201, 202), 0, a);
        assertTrue(waitFor(() -> playing() == 201));
        // While a sound plays, the cover spins with a RotateAnimation and the play icon is gone.
        // The cover bitmap loads asynchronously, so the test waits until it is 86 pixels wide.
        assertTrue(cover.getAnimation() instanceof RotateAnimation);
        assertEquals(View.GONE, icon.getVisibility());
        assertTrue(waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 86));
        // Back hides the player fragment that gotoPlay opened, so the taps below start from the
        // main screen.
        a.onBack();
        settle(300);
        assertFalse(player(a).isVisible());

        // After a pause the rotation is cleared and the icon shows again. The first tap on the
        // cover only resumes playback and leaves the player closed; the second tap, made while
        // playing, opens the player.
        service().pause();
        assertEquals(null, cover.getAnimation());
        assertEquals(View.VISIBLE, icon.getVisibility());
        cover.performClick();
        assertEquals(201, playing());
        assertTrue(cover.getAnimation() instanceof RotateAnimation);
        assertFalse(player(a).isVisible());
        cover.performClick();
        settle(300);
        assertTrue(player(a).isVisible());
    }

    @Test
    public void notificationShowsTheSoundAndItsButtonsAct() throws Exception {
        MainTabActivity a = playFromAlbum(201, 202);
        // The service runs in the foreground with notification id 3. Its RemoteViews are inflated
        // into a real view so the texts can be read and the buttons clicked.
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(3);
        assertEquals(n, shadowOf(service()).getLastForegroundNotification());
        View v = n.contentView.apply(a, null);
        assertEquals("江湖旧梦 上篇", ((TextView) v.findViewById(R.id.txt_notifyMusicName)).getText().toString());
        assertEquals("老周讲故事", ((TextView) v.findViewById(R.id.txt_notifyNickName)).getText().toString());
        // The same button switches the state from 4, which playing() counts as playing, to 5 and
        // back again.
        v.findViewById(R.id.img_notifyPlayOrPause).performClick();
        assertTrue(waitFor(() -> state() == 5));
        v.findViewById(R.id.img_notifyPlayOrPause).performClick();
        assertTrue(waitFor(() -> state() == 4));
        v.findViewById(R.id.img_notifyNext).performClick();
        assertTrue(waitFor(() -> playing() == 202));
        // The notification is posted again under id 3 for the next sound, so it is fetched and
        // inflated afresh instead of reusing v.
        View v2 = shadowOf(nm).getNotification(3).contentView.apply(a, null);
        assertEquals("江湖旧梦 中篇", ((TextView) v2.findViewById(R.id.txt_notifyMusicName)).getText().toString());
        // the buttons' receiver takes broadcasts only from senders with the app's own permission
        assertEquals(List.of("com.ximalaya.subting.android.permission.PLAYER_CONTROL"), shadowOf(a.getApplication()).getRegisteredReceivers()
                .stream().filter(w -> w.intentFilter.hasAction(PlayerConstants.ACTION_NOTIFICATION_EXIT)).map(w -> w.broadcastPermission).toList());
    }

    @Test
    public void streamProxyServesTheSoundAndKeepsItOnTheCard() throws Exception {
        playFromAlbum(201);
        // curPlaySrc is the server's address for the sound; source() is what the media player was
        // given, which with the proxy on is a loopback address.
        String url = queue().curPlaySrc;
        String proxied = source();
        assertTrue(proxied, proxied.startsWith("http://127.0.0.1:"));
        // the player reads the sound through the proxy, which keeps it on the card
        byte[] sound = get(url, 0, 200);
        // A full read through the proxy must match a direct read byte for byte. The cache file is
        // named by the MD5 of the server URL under CACHE_DIR and is waited for, because it may not
        // exist yet when the read returns.
        assertArrayEquals(sound, get(proxied, 0, 200));
        File cache = new File(AppConstants.CACHE_DIR, MD5.md5(url));
        assertTrue(waitFor(() -> cache.isFile()));
        assertArrayEquals(sound, Files.readAllBytes(cache.toPath()));
        // later reads, from a byte on after a seek, come from the card
        try (RandomAccessFile f = new RandomAccessFile(cache, "rw")) {
            // Three bytes at offset 1000 are changed only in the cache file, so getting them back
            // from the proxy shows the read was served from the file and not from the server.
            f.seek(1000);
            f.write(new byte[] {1, 2, 3});
        }
        // From byte 1000 the proxy answers 206 with the rest of the file, that is, the sound's
        // length minus 1000 bytes, starting with the three marked bytes.
        byte[] tail = get(proxied, 1000, 206);
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(tail, 3));
        assertEquals(sound.length - 1000, tail.length);
    }

    @Test
    public void withTheProxyOffThePlayerReadsTheServer() throws Exception {
        // Cleared after the @Before hook set it, so only this test plays without the proxy.
        AppConstants.IS_PROXY_ENABLE = false;
        playFromAlbum(201);
        assertEquals(queue().curPlaySrc, source());
        // also when it reloads the sound after an error
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        // Playback comes back after the error listener fires, and the reloaded source is still the
        // server URL.
        assertTrue(waitFor(() -> playing() == 201));
        assertEquals(queue().curPlaySrc, source());
    }

    @Test
    public void playerStartsAtTheGivenSecondAndPlaysAStreamWithoutLength() throws Exception {
        MainTabActivity a = playFromAlbum(201);
        // The 20 makes the sound start at its twentieth second, so the position reaches 20000 ms.
        TingMediaPlayer.getTingMediaPlayer(a).installAudioSource(queue().curPlaySrc, 20);
        assertTrue(waitFor(() -> playing() == 201 && service().getCurPosition() >= 20000));
        // a stream whose length the player cannot tell (a live one) plays, once reloaded without the proxy
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 10);
        live.scheduleInfoAtOffset(60000, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> live);
        PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, sounds(202), 0, a);
        assertTrue(waitFor(() -> playing() == 202));
        // A source equal to the server URL shows that the live stream was reloaded without the
        // proxy.
        assertEquals(queue().curPlaySrc, source());
    }

    @Test
    public void aServiceThatStopsIsStartedAgainByTheNextSoundTapped() throws Exception {
        MainTabActivity a = playFromAlbum(201, 202);
        LocalMediaService old = service();
        // The old instance is stopped and destroyed by hand. Comparing with old below proves that
        // a new instance came up, not the dead one.
        old.stopSelf();
        old.onDestroy();
        // the first tap starts it again (its wait, on the main thread, cannot see it come up); the next plays
        PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, sounds(202), 0, a);
        assertTrue(waitFor(() -> service() != null && service() != old));
        // The second gotoPlay finds the new service running and plays the sound.
        PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, sounds(202), 0, a);
        assertTrue(waitFor(() -> playing() == 202));
    }

    @Test
    public void loadSoundDetailAndPlayPlaysASoundWithoutUrl() throws Exception {
        MainTabActivity a = AppStart.launch();
        // The SoundInfo carries only its id. gotoPlayWithoutUrl loads the sound's details, keeps
        // them in queue().details under that id, and then plays the sound.
        SoundInfo sound = new SoundInfo();
        sound.trackId = 203;
        PlayTools.gotoPlayWithoutUrl(PlayerConstants.PLAY_FROM_LIST_SEARCH, sound, a);
        assertTrue(waitFor(() -> playing() == 203));
        assertEquals("江湖旧梦 下篇（完整版）", queue().details.get(203L).title);
        assertTrue(waitFor(() -> text(player(a).getView(), R.id.sound_title).equals("江湖旧梦 下篇（完整版）")));
        sound.trackId = 999;
        // For id 999 the load fails. The network error toast is expected, and 203 keeps playing.
        PlayTools.gotoPlayWithoutUrl(PlayerConstants.PLAY_FROM_LIST_SEARCH, sound, a);
        assertTrue(waitFor(() -> "网络连接异常，请检查网络是否连接".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(203, playing());
    }

    @Test
    public void logoJinglePlaysAfterASoundLongerThanTenMinutes() throws Exception {
        playFromAlbum(203, 201);
        // Sound 203 lasts 650000 ms, more than ten minutes. Seeking to 1.5 s before its end lets
        // it finish quickly. isPlayingAds is then true while the jingle plays and false once the
        // queue has moved on to 201.
        assertEquals(650000, service().getDuration());
        service().seekToPosition(650000 - 1500);
        assertTrue(waitFor(() -> service().isPlayingAds()));
        assertTrue(waitFor(() -> playing() == 201 && !service().isPlayingAds()));
    }

    @Test
    public void streamProxyServesARangeWithAnEndAndTakesACookieWithoutValue() throws Exception {
        playFromAlbum(201);
        // The direct read of the whole sound serves as the reference for both proxy reads.
        byte[] sound = get(queue().curPlaySrc, 0, 200);
        HttpURLConnection c = (HttpURLConnection) new URL(source()).openConnection();
        // The closed range 1000-1999 covers 1000 bytes. The first 1000 bytes of the body are
        // compared with that slice of the direct read.
        c.setRequestProperty("Range", "bytes=1000-1999");
        assertEquals(206, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(sound, 1000, 2000), Arrays.copyOf(in.readAllBytes(), 1000));
        }
        c = (HttpURLConnection) new URL(source()).openConnection();
        // The cookie part "b" has no "="; the proxy is still expected to answer a full 200 with
        // the whole sound.
        c.setRequestProperty("Cookie", "a=1; b");
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(sound, in.readAllBytes());
        }
    }
}
