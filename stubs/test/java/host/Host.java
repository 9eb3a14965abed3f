// Stand-in for the host side: what Android and the drone's Wi-Fi give the app on a phone. It starts the drone
// stand-in on loopback, registers the video decoder stand-in, points the drone-address setting at 127.0.0.1,
// gives Robolectric's Wi-Fi an address on that network, launches MainActivity and runs the main looper; at a test's
// end it ends the app as the end of its process would (see stop).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import app.billing.Settings2;
import app.billing.Util;

import com.aldero.mimevex.MainActivity;
import com.aldero.mimevex.MimeVexApp;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

public class Host {
    public static DroneStandIn drone;
    public static ActivityController<MainActivity> controller;

    /** Starts the drone stand-in and points the app at it; returns the stand-in. */
    public static DroneStandIn start() throws Exception {
        DecoderStandIn.register();
        Settings2.getInstance().setString(Settings2.SettingKey.DRONE_ADDRESS, "127.0.0.1");
        WifiManager wifi = (WifiManager) MimeVexApp.instance.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(wifi).setConnectionInfo(info);
        drone = new DroneStandIn();
        drone.start();
        // 127.0.0.1 unless another process (a parallel test run) holds its port
        Settings2.getInstance().setString(Settings2.SettingKey.DRONE_ADDRESS, drone.address);
        return drone;
    }

    /** Builds MainActivity as Android would: create, start, resume, visible. */
    public static MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper in real time for ms milliseconds. */
    public static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs the main looper until the condition holds, for at most ms milliseconds; false if it never did. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(50);
        }
        return true;
    }

    /**
     * Ends this test's app as the end of its process would, then the stand-in: the watchdog and stick loops, a
     * pending ReleaseResourcesTask (it does its work now), every task on Util's executor, the link, the frame
     * worker and the background thread, all ended before this returns, so that nothing of this app runs on or
     * talks to the next test's.
     */
    public static void stop() {
        MimeVexApp app = MimeVexApp.instance;
        app.watchdog = null;
        app.sessionController.poller = null;
        try {
            Thread release = app.releaseThread;
            if (release != null) {
                release.interrupt();
                end(release);
            }
            Util.executor.shutdownNow();
            if (!Util.executor.awaitTermination(5, TimeUnit.SECONDS)) throw new AssertionError("a task runs on");
            Util.executor = Executors.newCachedThreadPool();
            app.sessionController.commands.disconnect();
            end("SendHandlerThread", "ControlReceiver", "VideoReceiver");
            app.frameExtractor.release();
            Util.releaseThreads();
            end("FrameExtractor", "TMe-bckgrd");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (drone != null) drone.stop();
        drone = null;
    }

    /** Waits for the threads of this test's app (this sandbox's) under these names to end. */
    private static void end(String... names) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (Arrays.asList(names).contains(t.getName()) && t.getContextClassLoader() == Host.class.getClassLoader())
                end(t);
    }

    private static void end(Thread t) throws InterruptedException {
        t.join(5000);
        if (t.isAlive()) throw new AssertionError(t.getName() + " runs on " + Arrays.toString(t.getStackTrace()));
    }
}
