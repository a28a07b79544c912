package com.ximalaya.subting.android.play;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.AppStart;
import com.ximalaya.subting.android.Host;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.fragment.play.PlayerNewFragment;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.view.seekbar.MySeekBar;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** What the playing tests share: the sounds from the stand-in, the player's state, the player screen. */
public abstract class PlayHost extends Host {

    /** A new process starts with the proxy on (a test may have turned it off). */
    @Before
    public void proxyOn() {
        AppConstants.IS_PROXY_ENABLE = true;
    }

    /** The sounds as the album page hands them to the player: each one's /tracks/{id} from the stand-in. */
    public static List<SoundInfo> sounds(long... ids) throws Exception {
        List<SoundInfo> list = new ArrayList<>();
        for (long id : ids) {
            try (InputStream in = new URL(server.getBaseUrl() + "subapp/1/tracks/" + id).openStream()) {
                list.add(JSON.parseObject(new String(in.readAllBytes(), "UTF-8"), SoundInfo.class));
            }
        }
        return list;
    }

    static LocalMediaService service() {
        return LocalMediaService.getInstance();
    }

    static int state() {
        return service() == null ? -1 : service().getMediaPlayerState();
    }

    static PlayListControl queue() {
        return PlayListControl.getPlayListManager();
    }

    /** The track that plays now, -1 when nothing plays. */
    static long playing() {
        SoundInfo cur = queue().getCurSound();
        return state() == 4 && cur != null ? cur.trackId : -1;
    }

    static MediaPlayer mediaPlayer() {
        return TingMediaPlayer.getTingMediaPlayer(RuntimeEnvironment.getApplication()).mediaplayer;
    }

    /** Starts the app and plays the album's sounds from the first, as a tap in the album's list does. */
    public static MainTabActivity playFromAlbum(long... ids) throws Exception {
        MainTabActivity a = AppStart.launch();
        PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, sounds(ids), 0, a);
        assertTrue(waitFor(() -> playing() == ids[0]));
        return a;
    }

    /** The address the media player was given. */
    static String source() throws Exception {
        Field field = DataSource.class.getDeclaredField("dataSource");
        field.setAccessible(true);
        return (String) field.get(shadowOf(mediaPlayer()).getDataSource());
    }

    static PlayerNewFragment player(MainTabActivity a) {
        return (PlayerNewFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_play);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A tap at the given fraction of the seek bar's track. */
    static void touch(MySeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
