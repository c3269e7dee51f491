/*
 * Each non-blank line of the script is one of three forms. "tap X" presses a button on the latest
 * dialog. "wait CALL" repeats a call every 10 ms until it answers something other than 0. Any
 * other line is a call made once. call() finds the class and method by reflection and invokes the
 * method statically with the activity and the text after the first space.
 */
package com.welrovo.artemis;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.os.Looper;
import android.widget.Button;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the native engine's part: starts NativeActivity from the manifest and calls the bridge methods
 * line by line from the file named by -Dcalls, printing each answer.
 * Run: mvn -q test -Dtest=EngineExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    @Test
    public void run() throws Exception {
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            if (line.startsWith("tap ")) {
                tap(line.substring(4).trim());
            } else if (line.startsWith("wait ")) {
                String answer;
                // There is no time limit here: the loop ends only when the call answers something
                // other than 0.
                while ((answer = call(activity, line.substring(5).trim())).equals("0")) {
                    Thread.sleep(10);
                }
                System.out.println(line + " -> " + answer);
            } else {
                System.out.println(line + " -> " + call(activity, line));
            }
        }
    }

    // "Class.method argument" calls com.welrovo.artemis.Class.method(activity, argument), as the engine does through JNI
    private static String call(NativeActivity activity, String line) throws Exception {
        int space = line.indexOf(' ');
        // With no space, the whole line is the target and the argument is empty; for example,
        // "Downloader.download_exec" is called with "".
        String target = space < 0 ? line : line.substring(0, space);
        String argument = space < 0 ? "" : line.substring(space + 1);
        int dot = target.lastIndexOf('.');
        // Everything before the last dot is a class name inside com.welrovo.artemis; for example,
        // AppInfoGetter.getPackageName resolves to the class AppInfoGetter.
        Class<?> bridge = Class.forName("com.welrovo.artemis." + target.substring(0, dot));
        for (Method method : bridge.getMethods()) {
            if (method.getName().equals(target.substring(dot + 1))) {
                // The first public method with a matching name is invoked with a null receiver. It
                // must therefore be static and take the activity and a String, and overloads are
                // not told apart.
                return (String) method.invoke(null, activity, argument);
            }
        }
        throw new NoSuchMethodException(target);
    }

    private static void tap(String which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getMessage()
                + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + "] [" + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText()
                + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        // Any word other than positive or neutral taps the negative button.
        int button = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                : which.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_NEGATIVE;
        Button tapped = dialog.getButton(button);
        System.out.println("tap " + which + ": " + tapped.getText());
        tapped.performClick();
        // Idling the main looper runs the work the click queued before the next script line is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
