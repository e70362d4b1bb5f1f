package com.quadevel.motsflechesmelanges.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Acts as Android for the app under Robolectric: the services it starts are run, the activities
 * it starts are shown (the one below is stopped, a finished one gives way to the one below), and
 * the main looper is idled while the app's java.util.Timers run in real time.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> pile = new ArrayList<>();
    public final List<Activity> shown = new ArrayList<>();
    public final List<Class<?>> servicesRun = new ArrayList<>();
    private int startId;

    public Host() {
        // MediaPlayer.create on R.raw sounds gives a player of half a second
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Starts an activity as the launcher or another app would, then lets the app settle. */
    public <T extends Activity> T start(Class<T> cls) {
        show(new Intent(app, cls));
        step();
        return cls.cast(current());
    }

    public Activity current() {
        return pile.isEmpty() ? null : pile.get(pile.size() - 1).get();
    }

    /** One pass: main looper idled, started services run, started activities shown, finished ones removed. */
    public boolean step() {
        boolean acted = false;
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
            acted = true;
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                show(intent);
                acted = true;
            }
        }
        while (!pile.isEmpty() && current().isFinishing()) {
            pile.remove(pile.size() - 1).pause().stop().destroy();
            if (!pile.isEmpty()) pile.get(pile.size() - 1).restart().resume();
            acted = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return acted;
    }

    /** Steps until the condition holds, within the given number of seconds; false if it never did. */
    public boolean until(BooleanSupplier condition, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            pause(50);
        }
    }

    /** Steps until the app has started nothing for the given number of seconds. */
    public void rest(double quietSeconds) {
        long quietUntil = System.currentTimeMillis() + (long) (quietSeconds * 1000);
        while (System.currentTimeMillis() < quietUntil) {
            if (step()) quietUntil = System.currentTimeMillis() + (long) (quietSeconds * 1000);
            pause(50);
        }
    }

    /** Waits until an activity of the class is on top, and returns it. */
    public <T extends Activity> T await(Class<T> cls, double seconds) {
        if (!until(() -> cls.isInstance(current()), seconds)) {
            throw new AssertionError("expected " + cls.getSimpleName() + " on screen, found " + (current() == null ? "nothing" : current().getClass().getSimpleName()));
        }
        return cls.cast(current());
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!pile.isEmpty()) pile.get(pile.size() - 1).pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            pile.add(controller);
            shown.add(controller.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            servicesRun.add(cls);
            Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the view of that id name on the screen shown, as a finger would. */
    public void click(String idName) {
        View view = view(idName);
        if (view == null) throw new AssertionError("no view " + idName + " on " + current().getClass().getSimpleName());
        view.performClick();
        step();
    }

    public View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        return id == 0 ? null : current().findViewById(id);
    }

    public void menu(String idName) {
        shadowOf(current()).clickMenuItem(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        step();
    }

    /** Texts of the visible views of the screen shown, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(current().getWindow().getDecorView(), out);
        return out;
    }

    private void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (view instanceof CheckBox) text = (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + text;
            if (!text.isEmpty()) out.add(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * The app's process ends, as when Android kills it: its activities are destroyed and the
     * threads of its java.util.Timers stop, so that none of them acts during a later test.
     */
    public void end() {
        while (!pile.isEmpty()) {
            ActivityController<? extends Activity> controller = pile.remove(pile.size() - 1);
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getClass().getName().equals("java.util.TimerThread")) continue;
            try {
                java.lang.reflect.Field queueField = thread.getClass().getDeclaredField("queue");
                queueField.setAccessible(true);
                Object queue = queueField.get(thread);
                synchronized (queue) {
                    java.lang.reflect.Field open = thread.getClass().getDeclaredField("newTasksMayBeScheduled");
                    open.setAccessible(true);
                    open.setBoolean(thread, false);
                    java.lang.reflect.Method clear = queue.getClass().getDeclaredMethod("clear");
                    clear.setAccessible(true);
                    clear.invoke(queue);
                    queue.notify();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static File userFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getDir("fichiers_utilisateur", Context.MODE_PRIVATE), name);
    }

    /** A file of the app's fichiers_utilisateur, read as LectureFichier reads it (lines joined). */
    public static String read(String name) {
        try {
            File f = userFile(name);
            return f.exists() ? String.join("", Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void write(String name, String text) {
        try {
            Files.write(userFile(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
