/*
 * Runs the app interactively from a terminal. main runs the single test through JUnit, so the
 * Robolectric runner and the inherited server setup and cleanup apply. The test then launches the
 * home screen, prints its text and obeys commands read from standard input. A stack of activities
 * tracks which screen is on top. After each command, settle starts any screens that were requested
 * and unwinds any that are finishing, and show prints the new top screen.
 */
package com.mivelin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the backend replacement, launches the app as the launcher
 * does, prints the home screen's text and writes target/screen.png. Lines on standard input then
 * drive it: "tap TEXT", "type TEXT" (into the focused or first empty field), "back", "shot FILE",
 * "quit".
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Deque<Activity> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        screens.push(launch());
        settle();
        show();
        shot(new File("target/screen.png"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop ends at end of input or on the exact line "quit"; any other unmatched line just
        // settles and reprints the screen.
        for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
            // The argument is everything after the first space, e.g. "tap Sign in" gives "Sign
            // in"; with no space it is empty.
            String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
            if (line.startsWith("tap ")) {
                View view = findViewShowing(root(), arg);
                // A missing view prints a note and skips settling, so the session goes on instead
                // of failing an assertion.
                if (view == null) {
                    System.out.println("no view shows \"" + arg + "\"");
                    continue;
                }
                clickableAround(view).performClick();
            } else if (line.startsWith("type ")) {
                EditText field = field(root());
                if (field != null) {
                    field.setText(arg);
                }
            } else if (line.equals("back")) {
                screens.peek().onBackPressed();
            } else if (line.startsWith("shot ")) {
                shot(new File(arg));
                // A screenshot changes nothing on screen, so settling and reprinting are skipped.
                continue;
            }
            settle();
            show();
        }
    }

    /** Lets requests finish, then follows the screens that opened or closed. */
    private void settle() throws Exception {
        // Roughly one second of alternately running the main looper and sleeping, so background
        // requests can finish and post their results.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }
        // The newest start comes first, so the screens are opened in the reverse order.
        Deque<Intent> started = new ArrayDeque<>();
        // Drains every start request of the top screen; intents with no component, such as a share
        // intent, are dropped because no class can be built from them.
        for (Intent next; (next = shadowOf(screens.peek()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                started.push(next);
            }
        }
        // Each start pauses and stops the current top screen, as the system would, and pushes the
        // new one.
        for (Intent next : started) {
            controllers.get(screens.peek()).pause().stop();
            screens.push(start(classOf(next), next));
        }
        // The first screen is never popped: finishing screens are destroyed from the top down,
        // then the one beneath is restarted and resumed once, e.g. a closed login screen brings
        // the home screen back.
        if (screens.size() > 1 && screens.peek().isFinishing()) {
            while (screens.size() > 1 && screens.peek().isFinishing()) {
                controllers.get(screens.pop()).pause().stop().destroy();
            }
            controllers.get(screens.peek()).restart().resume();
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> classOf(Intent intent) throws ClassNotFoundException {
        return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private View root() {
        return screens.peek().getWindow().getDecorView();
    }

    private void show() {
        System.out.println("== " + screens.peek().getClass().getSimpleName());
        System.out.print(visibleText(root()));
        StringBuilder empty = new StringBuilder();
        emptyFields(root(), empty);
        if (empty.length() > 0) {
            // Hints print in the same depth-first order that field searches, so when nothing has
            // focus the first listed field is the one type fills.
            System.out.println("empty fields, in the order type fills them:" + empty);
        }
    }

    private static void emptyFields(View view, StringBuilder sb) {
        if (view instanceof EditText && view.isShown() && ((EditText) view).length() == 0) {
            sb.append(" [").append(((EditText) view).getHint()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                emptyFields(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private void shot(File file) throws Exception {
        View root = root();
        // The root must already be laid out, since a zero width or height makes createBitmap
        // throw; native graphics mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static EditText field(View view) {
        // findFocus is asked again at each level of the recursion, so a focused EditText anywhere
        // under the root wins before any empty field is considered.
        View focused = view.findFocus();
        if (focused instanceof EditText) {
            return (EditText) focused;
        }
        if (view instanceof EditText && view.isShown() && ((EditText) view).length() == 0) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
