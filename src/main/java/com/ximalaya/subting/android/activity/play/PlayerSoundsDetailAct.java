/*
 * Shows a sound's introduction and, when one is given, its lyrics; both are read from intent
 * extras.
 */
package com.ximalaya.subting.android.activity.play;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;

/**
 * 声音简介（extra "intro"），有歌词（extra "lyric"）时显示在简介下面
 */
public class PlayerSoundsDetailAct extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sound_detail);
        initCommon();
        setTitleText("声音简介");
        // A null intro and an empty intro both fall back to the placeholder text.
        String intro = getIntent().getStringExtra("intro");
        ((TextView) findViewById(R.id.intro_tv)).setText(TextUtils.isEmpty(intro) ? "暂无简介" : intro);
        String lyric = getIntent().getStringExtra("lyric");
        // The lyric view is made visible only when there is lyric text; otherwise it keeps the
        // visibility set in the layout.
        if (!TextUtils.isEmpty(lyric)) {
            TextView lyricTv = (TextView) findViewById(R.id.lyric_tv);
            lyricTv.setText(lyric);
            lyricTv.setVisibility(View.VISIBLE);
        }
    }
}
