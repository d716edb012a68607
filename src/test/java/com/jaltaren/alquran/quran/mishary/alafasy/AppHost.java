package com.jaltaren.alquran.quran.mishary.alafasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * Hosts the app under Robolectric as Android would: it launches the manifest's launcher activity,
 * runs every started service intent through one live instance per service class (an
 * IntentService on its own worker thread), hands each bound connection that instance's binder,
 * gives Robolectric's MediaPlayer media info (10 s) for any source, and runs AsyncTasks on real
 * threads. settle() runs everything that is due until the app is quiet.
 */
public class AppHost {
    public static final int MEDIA_DURATION_MS = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private final List<Class<?>> boundClasses = new ArrayList<>();
    private final List<Class<?>> leftRunning = new ArrayList<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private final AtomicInteger runningTasks = new AtomicInteger();
    private final ExecutorService taskThreads = Executors.newCachedThreadPool();

    private AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            taskThreads.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        hookBinding();
    }

    /**
     * Starts the launcher activity, as tapping the app's icon does.
     */
    public static AppHost launch() {
        AppHost host = new AppHost();
        Intent start = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        host.push(start);
        return host;
    }

    public Podcast17684 list() {
        return (Podcast17684) stack.get(0).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return (T) stack.get(stack.size() - 1).get();
    }

    /**
     * Taps the list's row and brings the episode screen it opens to the front.
     */
    public Podcast17684_Episode openEpisode(int position) {
        Podcast17684 list = list();
        ListView listView = list.getListView();
        listView.performItemClick(null, position, position);
        return follow();
    }

    /**
     * Brings the activity that the front one started to the front, and returns it. An activity
     * already on the stack is brought back (FLAG_ACTIVITY_CLEAR_TOP) with the new intent.
     */
    public <T extends Activity> T follow() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            throw new IllegalStateException("no activity started: " + intent);
        }
        for (int i = 0; i < stack.size(); i++) {
            ActivityController<? extends Activity> below = stack.get(i);
            if (below.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                popTo(i);
                below.newIntent(intent).restart().resume();
                settle();
                return top();
            }
        }
        push(intent);
        return top();
    }

    /**
     * Presses back on the front activity.
     */
    public void back() {
        top().onBackPressed();
        settle();
        popTo(stack.size() - 2);
        stack.get(stack.size() - 1).restart().resume();
        settle();
    }

    /**
     * Recreates the front activity with its saved state, as a rotation does.
     */
    public void rotate() {
        stack.get(stack.size() - 1).recreate();
        settle();
    }

    /**
     * The front activity's options menu, created and prepared.
     */
    public Menu optionsMenu() {
        Activity activity = top();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Selects an item of the front activity's options menu.
     */
    public boolean clickOption(int itemId) {
        optionsMenu();
        boolean handled = shadowOf((Activity) top()).clickMenuItem(itemId);
        settle();
        return handled;
    }

    /**
     * The list's context menu for a row.
     */
    public Menu contextMenu(int position) {
        Podcast17684 list = list();
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
        return menu;
    }

    /**
     * Selects a context-menu item with this group and item id on the front activity.
     */
    public boolean clickContext(int group, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        boolean handled = top().onContextItemSelected(item);
        settle();
        return handled;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller != null ? (T) controller.get() : null;
    }

    /**
     * Runs all that is due: the main looper, started services, the services' worker threads and
     * AsyncTasks, until nothing is left.
     */
    public void settle() {
        for (int round = 0; round < 2000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = deliverStarts();
            waitForBackground();
            destroyStoppedServices();
            if (!started && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new IllegalStateException("the app does not settle");
    }

    /**
     * From now on settle() does not wait for this service's worker thread, so that a test can act
     * while the service's work is in flight.
     */
    public void leaveRunning(Class<? extends Service> cls) {
        leftRunning.add(cls);
    }

    /**
     * Moves the clock on, settling every 100 ms.
     */
    public void advance(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            settle();
        }
    }

    /**
     * Ends the run as the end of the process does after the user leaves: the activities are
     * stopped and destroyed, then the services, and the work they start on the way runs out.
     */
    public void shutdown() {
        popTo(-1);
        settle();
        while (!services.isEmpty()) {
            for (Class<?> cls : new ArrayList<>(services.keySet())) {
                destroy(cls);
            }
            settle();
        }
        taskThreads.shutdown();
    }

    /**
     * The front screen's text: its action bar title, then every text it shows.
     */
    public String screenText() {
        Activity activity = top();
        StringBuilder text = new StringBuilder();
        if (activity instanceof SherlockListActivity) {
            text.append(((SherlockListActivity) activity).getSupportActionBar().getTitle());
        } else if (activity instanceof SherlockActivity) {
            text.append(((SherlockActivity) activity).getSupportActionBar().getTitle());
        }
        text.append('\n');
        collectText(activity.findViewById(android.R.id.content), text);
        return text.toString();
    }

    /**
     * Draws the front screen into a PNG (a picture under Robolectric's native graphics).
     */
    public File screenshot(File png) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /**
     * Writes the playlist file that the list loads at its start, written at the given time;
     * tracks are given as uri, title and type, each 10 s long.
     */
    public static void writePlaylist(long timestamp, String... tracks) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = 0; i < tracks.length; i += 3) {
            array.put(new JSONObject().put("uri", tracks[i]).put("title", tracks[i + 1]).put("description", tracks[i + 1] + " text").put("type", tracks[i + 2]).put("duration", 10));
        }
        JSONObject json = new JSONObject().put("id", "Podcast17684/podcast_playlist_400026_341420_17684").put("title", "Saved")
                .put("timestamp", timestamp).put("tracks", array);
        Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("Podcast17684_playlist.json").toPath(), json.toString().getBytes("UTF-8"));
    }

    private void collectText(View view, StringBuilder text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView && ((ListView) view).getChildCount() == 0) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                collectText(adapter.getView(i, null, (ViewGroup) view), text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
    }

    private void push(Intent intent) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent.getComponent()), intent);
        controller.setup();
        if (stack.size() > 0) {
            stack.get(stack.size() - 1).stop();
        }
        stack.add(controller);
        settle();
    }

    /**
     * Finishes and destroys the activities above index keep.
     */
    private void popTo(int keep) {
        for (int i = stack.size() - 1; i > keep; i--) {
            ActivityController<? extends Activity> controller = stack.remove(i);
            controller.pause().stop().destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(ComponentName component) {
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> instance(ComponentName component) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls).create();
                services.put(cls, controller);
            }
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean deliverStarts() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (removeSame(bindIntents, intent)) {
                continue;
            }
            Service service = instance(intent.getComponent()).get();
            int startId = lastStartIds.merge(service, 1, Integer::sum);
            service.onStartCommand(intent, 0, startId);
            delivered = true;
        }
        return delivered;
    }

    private static boolean removeSame(List<Intent> intents, Intent intent) {
        for (int i = 0; i < intents.size(); i++) {
            if (intents.get(i) == intent) {
                intents.remove(i);
                return true;
            }
        }
        return false;
    }

    private void waitForBackground() {
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            if (controller.get() instanceof IntentService && !leftRunning.contains(controller.get().getClass())) {
                Looper looper = (Looper) read(IntentService.class, controller.get(), "mServiceLooper");
                if (looper != null && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        while (runningTasks.get() > 0) {
            LockSupport.parkNanos(1000000);
        }
    }

    /**
     * A service that stopped itself after its last start is destroyed, unless it was ever bound.
     */
    private void destroyStoppedServices() {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            Service service = entry.getValue().get();
            int stopId = shadowOf(service).getStopSelfId();
            if (shadowOf(service).isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.getOrDefault(service, 0))
                    && !boundClasses.contains(entry.getKey()) && !leftRunning.contains(entry.getKey())) {
                destroy(entry.getKey());
            }
        }
    }

    private void destroy(Class<?> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        lastStartIds.remove(controller.get());
        controller.destroy();
    }

    /**
     * Robolectric looks the binder for a bind up in a map by intent: this map answers every bind
     * to one of the app's services with its live instance's binder.
     */
    private void hookBinding() {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<Object, Object> binders = new HashMap<Object, Object>() {
            @Override
            public boolean containsKey(Object key) {
                return isAppService(((Intent.FilterComparison) key).getIntent());
            }

            @Override
            public Object getOrDefault(Object key, Object fallback) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                if (!isAppService(intent)) {
                    return fallback;
                }
                ServiceController<? extends Service> controller = instance(intent.getComponent());
                boundClasses.add(controller.get().getClass());
                bindIntents.add(intent);
                IBinder binder = controller.get().onBind(intent);
                try {
                    return Class.forName(ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper")
                            .getConstructor(ComponentName.class, IBinder.class).newInstance(intent.getComponent(), binder);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        write(ShadowInstrumentation.class, instrumentation, "serviceConnectionDataForIntent", binders);
    }

    private boolean isAppService(Intent intent) {
        return intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName());
    }

    private static Object read(Class<?> owner, Object target, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Class<?> owner, Object target, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
