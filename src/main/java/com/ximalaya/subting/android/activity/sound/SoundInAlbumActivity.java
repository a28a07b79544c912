/*
 * Album screen opened from the player; it wraps SoundInAlbumFragment and gives it the intent's
 * "bundle" extra as its arguments.
 */
package com.ximalaya.subting.android.activity.sound;

import android.os.Bundle;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.fragment.sound.SoundInAlbumFragment;

/**
 * 播放页（PlayerNewActivity）打开的专辑页：extra "bundle" 里的 albumId 交给 SoundInAlbumFragment
 */
public class SoundInAlbumActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sound_in_album);
        // 重建时系统已恢复了原来的 fragment
        if (savedInstanceState == null) {
            SoundInAlbumFragment fragment = new SoundInAlbumFragment();
            // The bundle is passed on unchanged, so whatever keys the caller put in it reach the
            // fragment.
            fragment.setArguments(getIntent().getBundleExtra("bundle"));
            addFragmentToLayout(R.id.sound_in_album_layout, fragment);
        }
    }
}
