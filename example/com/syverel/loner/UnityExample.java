/*
 * Replays a semicolon-separated script of MainActivity's static methods in a Robolectric Android
 * environment, started from a plain command line. main starts the user-center server and passes
 * its address and the script through system properties. It then runs playTheCalls under
 * LonerTestRunner, and that test reads the script back, so the properties must be set first. Each
 * call goes through play, which waits for the threads and main-looper work the call started.
 * Counters of logs and toasts already seen make each call print only what it added.
 */
package com.syverel.loner;

import static com.syverel.loner.LonerTestRunner.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ucenter.UserCenter;

/**
 * The start: does Unity's part and no more. Starts the user-center stand-in, launches the launcher
 * activity, then calls MainActivity's public static methods named on the command line, each with
 * its string arguments, as a script does by name ("Init dev-7; PurchaseZFB gem_60; Toast Saved").
 * After each call it prints what came back: Platform.Callback messages, toasts, the log lines of
 * the activity and of the WeChat SDK, and the stored orders.
 */
@RunWith(LonerTestRunner.class)
public class UnityExample {

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The server keeps running until System.exit; the app reaches its random loopback port
        // through lj.url.
        System.setProperty("lj.url", new UserCenter().url());
        // Arguments are joined with spaces and split again on ';' later, so the args Init, dev-7;,
        // Toast and Saved become "Init dev-7; Toast Saved", which is two calls.
        System.setProperty("unity.calls", String.join(" ", args));
        Result result = new JUnitCore().run(UnityExample.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // Exits with 1 on any failure, including a NoSuchMethodException for an unknown method
        // name.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void playTheCalls() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.syverel.loner");
        Class<? extends Activity> launched = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        SharedPreferences orders = Robolectric.buildActivity(launched, launcher).setup().get().getSharedPreferences("orderInfo", Context.MODE_PRIVATE);
        // Log lines written while the activity was set up are skipped, because counting starts
        // after them.
        int logsShown = ShadowLog.getLogs().size();
        int toastsShown = 0;
        for (String call : System.getProperty("unity.calls").split(";")) {
            String[] words = call.trim().split("\\s+");
            // An empty segment, such as the one after a trailing ';' or the only one of an empty
            // script, splits to [""] and is skipped.
            if (words[0].isEmpty()) continue;
            // Every argument is a String, and the word count fixes the arity: "Toast Saved" looks
            // up Toast(String). A method with other parameter types or another count is not found,
            // and the test fails.
            Class<?>[] parameters = new Class<?>[words.length - 1];
            Arrays.fill(parameters, String.class);
            Method method = MainActivity.class.getMethod(words[0], parameters);
            System.out.println("> " + call.trim());
            play(() -> {
                try {
                    // The receiver is null because the methods are static; the cast passes the
                    // copied words as the varargs array itself.
                    method.invoke(null, (Object[]) Arrays.copyOfRange(words, 1, words.length));
                } catch (ReflectiveOperationException e) {
                    // A Runnable cannot throw checked exceptions, so exceptions thrown inside the
                    // invoked method also end up here, wrapped.
                    throw new IllegalStateException(e);
                }
            });
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (ShadowLog.LogItem item : logs.subList(logsShown, logs.size())) {
                if (item.tag.matches("Unity|Loner|MicroMsg\\..*")) System.out.println("  " + item.tag + ": " + item.msg);
            }
            logsShown = logs.size();
            // If one call shows several toasts, only the latest is printed.
            if (ShadowToast.shownToastCount() > toastsShown) System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
            toastsShown = ShadowToast.shownToastCount();
            // The TreeMap sorts the stored keys, so the output order is the same from run to run.
            System.out.println("  orderInfo: " + new TreeMap<String, Object>(orders.getAll()));
        }
    }
}
