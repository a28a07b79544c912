package com.ximalaya.subting.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.pm.TingWifiManager;
import com.ximalaya.subting.android.pm.WakeLockManager;
import com.ximalaya.subting.android.service.play.SoundListenRecord;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.apache.commons.io.FileUtils;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Permission;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.ContentServer;

/**
 * Does the host's part for the app under Robolectric: starts the content server stand-in and points the
 * app's "server" setting at it, creates the services the app starts or binds, runs the main looper while
 * background work finishes, gives the media player each source's duration, and shows what a screen holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RealTabHost.class, Host.RealTabSpec.class, Host.BindingContext.class})
public abstract class Host {
    /** Lets Android's own TabHost run: Robolectric's shadow puts the tabs beside the TabWidget. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Notes the intents the app binds with: Robolectric lists them with the started services. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class BindingContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            binds.add(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    private static final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<>());

    /** The services that run, one of each class, as Android keeps them. */
    private static final Map<Class<?>, Service> running = new HashMap<>();

    public static ContentServer server;

    /**
     * Starts the stand-in once per JVM, before AppConstants reads the setting, and gives the app a
     * device's usual state: a mounted card with room on it, and Wi-Fi.
     */
    @Before
    public void host() throws Exception {
        server();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        network(ConnectivityManager.TYPE_WIFI);
    }

    /** The active network: a ConnectivityManager type, or none below 0. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Ends the app as its exit does (MyApplication.exitApp, whose System.exit is refused here), then
     * forgets the singletons that outlive it, so that the next test starts the app afresh.
     */
    @After
    public void exit() throws Exception {
        try {
            ((MyApplication) RuntimeEnvironment.getApplication()).exitApp();
        } catch (SecurityException expected) {
        }
        FileUtils.deleteQuietly(new File(AppConstants.APP_BASE_DIR));
        MainTabActivity.mainTabActivity = null;
        running.clear();
        binds.clear();
        MyApplication.mTopActivity = null;
        for (Class<?> cls : new Class<?>[] {SharedPreferencesUtil.class, HistoryManage.class, AlbumModelManage.class,
                AppDataModelManage.class, ImageManager2.class, HttpUtilNew.class, DownLoadTools.class,
                WakeLockManager.class, TingWifiManager.class, SoundListenRecord.class, TingMediaPlayer.class}) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.getType() == cls && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    public static synchronized ContentServer server() throws Exception {
        if (server == null) {
            server = new ContentServer().start(0);
            System.setProperty("subting.server", server.getBaseUrl());
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    // the app's own exit would end the test run; the test runner's may go on
                    for (StackTraceElement e : new Throwable().getStackTrace()) {
                        if (e.getClassName().equals(MyApplication.class.getName())) {
                            throw new SecurityException("exit " + status);
                        }
                    }
                }
            });
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration(source), 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> path(fd));
        return server;
    }

    /**
     * Does what Android does for each service the app has started or bound since the last call: creates a
     * service that does not run yet, gives each start its onStartCommand, and a bind the running service's binder.
     */
    public static void services() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = running.get(cls);
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                service = Robolectric.buildService(cls, intent).create().get();
                running.put(cls, service);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
            }
            if (!binds.remove(intent)) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /**
     * Runs the main looper (and the services the app starts) until the condition holds or 10 s pass; the
     * looper's clock moves on with the real one, so delayed messages come due.
     */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return waitFor(condition, 10000);
    }

    // the deadline is on the real clock (Instant): the looper's clock, which System.currentTimeMillis
    // gives here, may jump ahead
    private static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = Instant.now().toEpochMilli() + millis;
        do {
            services();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        } while (Instant.now().toEpochMilli() < end);
        return false;
    }

    /** Runs the main looper for the given time, on both its clock and the real one, so that work can land. */
    public static void settle(long millis) throws Exception {
        long clock = SystemClock.uptimeMillis() + millis;
        long end = Instant.now().toEpochMilli() + millis;
        waitFor(() -> SystemClock.uptimeMillis() >= clock && Instant.now().toEpochMilli() >= end, 2 * millis + 10000);
    }

    /** The texts a user sees on the activity's window, one line a view, lists as their rows. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        dump(activity.getWindow().getDecorView(), out, "");
        return out.toString();
    }

    private static void dump(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof AdapterView) {
            out.append(indent).append("[list of ").append(((AdapterView<?>) view).getCount()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out, indent + "  ");
            }
        }
    }

    /** Saves a PNG of the activity's window (needs @GraphicsMode(NATIVE)). */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static final Pattern TRACK = Pattern.compile("audio/(\\d+)_");

    /** The duration in ms of what the stand-in serves for a source: a URL's sound, a local WAV file. */
    private static int duration(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String name = URLDecoder.decode(URLDecoder.decode((String) field.get(source), "UTF-8"), "UTF-8");
            Matcher m = TRACK.matcher(name);
            if (name.contains("http") && m.find()) {
                try (InputStream in = new URL(server.getBaseUrl() + "subapp/1/tracks/" + m.group(1)).openStream()) {
                    return JSON.parseObject(new String(in.readAllBytes(), "UTF-8")).getIntValue("duration") * 1000;
                }
            }
            try (RandomAccessFile wav = new RandomAccessFile(name, "r")) {
                wav.seek(28);
                int byteRate = Integer.reverseBytes(wav.readInt());
                return (int) ((wav.length() - 44) * 1000 / byteRate);
            }
        } catch (Exception e) {
            return 1000;
        }
    }

    /** The file a descriptor is open on (the JVM runs with java.io opened to read its number). */
    private static String path(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (Exception e) {
            return fd.toString();
        }
    }
}
