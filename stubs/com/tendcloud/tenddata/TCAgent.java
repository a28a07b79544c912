// Stand-in for the TalkingData analytics SDK, which no registry serves: it keeps the events it is given in memory.
package com.tendcloud.tenddata;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class TCAgent {
    public static final List<String> events = new ArrayList<String>();

    public static void onResume(Activity activity) {
        events.add("resume|" + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        events.add("pause|" + activity.getClass().getSimpleName());
    }
}
