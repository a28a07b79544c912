package com.ximalaya.subting.android.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ximalaya.subting.android.AppStart;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** The queue's rules: next and previous under each play mode, the ends of the list, switching too fast. */
public class PlayQueueTest extends PlayHost {

    static void mode(int mode) {
        SharedPreferencesUtil.getInstance(null).saveInt("play_mode", mode);
    }

    @Test
    public void nextAndPrevFollowThePlayMode() throws Exception {
        AppStart.launch();
        PlayListControl q = queue();
        assertEquals(-1, q.switchNext(true));
        q.playlist.addAll(sounds(101, 102, 103));
        // list: stops at either end with a word
        mode(0);
        q.curIndex = 1;
        assertEquals(2, q.switchNext(false));
        assertEquals(0, q.switchPrev(true));
        q.curIndex = 2;
        assertEquals(2, q.switchNext(false));
        settle(50);
        assertEquals("已经是最后一首了", ShadowToast.getTextOfLatestToast());
        q.curIndex = 0;
        assertEquals(0, q.switchPrev(true));
        settle(50);
        assertEquals("已经是第一首了", ShadowToast.getTextOfLatestToast());
        // single: the end of a sound plays it again, the buttons go round the list
        mode(1);
        q.curIndex = 2;
        q.curPlaySrc = "x";
        assertEquals(2, q.switchNext(false));
        assertEquals(null, q.curPlaySrc);
        assertEquals(0, q.switchNext(true));
        q.curIndex = 0;
        assertEquals(2, q.switchPrev(true));
        // random: any sound of the list
        mode(2);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 200 && seen.size() < 3; i++) {
            int next = q.switchNext(true);
            assertTrue(next >= 0 && next < 3);
            seen.add(next);
            Thread.sleep(1);
        }
        assertEquals(3, seen.size());
    }

    @Test
    public void soundThatEndsPlaysTheNextOneUntilTheEndOfTheList() throws Exception {
        MainTabActivity a = playFromAlbum(201, 202);
        service().seekToPosition(30000 - 1500);
        assertTrue(waitFor(() -> playing() == 202));
        settle(2100);
        service().seekToPosition(55000 - 1500);
        assertTrue(waitFor(() -> state() == 7));
        settle(200);
        assertEquals(202, queue().getCurSound().trackId);
        assertEquals("已经是最后一首了", ShadowToast.getTextOfLatestToast());
        // the play button plays the ended sound again; single mode plays it again at its end
        mode(1);
        player(a).getView().findViewById(R.id.player_btn).performClick();
        assertEquals(202, playing());
        settle(2100);
        service().seekToPosition(55000 - 1500);
        assertTrue(waitFor(() -> service().getCurPosition() >= 53500));
        // started over (the looper's clock may jump with the button's animation)
        assertTrue(waitFor(() -> playing() == 202 && service().getCurPosition() < 20000));
    }

    @Test
    public void switchingTooFastIsRefused() throws Exception {
        MainTabActivity a = playFromAlbum(101, 102, 103);
        View next = player(a).getView().findViewById(R.id.pnext_btn);
        next.performClick();
        next.performClick();
        assertTrue(waitFor(() -> playing() == 102));
        settle(500);
        assertEquals(102, playing());
        settle(2000);
        next.performClick();
        assertTrue(waitFor(() -> playing() == 103));
    }
}
