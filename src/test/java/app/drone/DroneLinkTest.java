/*
 * Runs MainActivity against a DroneStandIn through host.Host and checks the drone link from both
 * ends. It checks what the screen shows and which commands, with which payloads, the drone object
 * received. connect waits until 80% battery shows and the message line is hidden. Other tests send
 * frames, log data and state changes from the drone side and wait for the app to react. sentence
 * packs log records in the layout the last test sends.
 */
package app.drone;

import static host.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.aldero.mimevex.MainActivity;
import com.aldero.mimevex.MimeVexApp;
import com.aldero.tellomea.R;

import host.DroneStandIn;
import host.Host;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** Issue 4: the link to the drone, its status on screen and its commands, against the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    DroneStandIn drone;
    MainActivity main;

    @After
    public void tearDown() {
        Host.stop();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The status line as the user sees it: its text, or null while it is hidden. */
    String status() {
        // A hidden message line counts as no message, so null means there is nothing to report.
        return main.messageText.getVisibility() == View.VISIBLE ? text(R.id.txtMessage) : null;
    }

    void connect() throws Exception {
        drone = Host.start();
        main = Host.launch();
        assertTrue("connected", waitFor(() -> text(R.id.txtBatt).equals("80%") && status() == null, 5000));
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100000, 1, 0));
    }

    @Test
    public void connectsShowsBatteryAndWifiAndInitializesTheDrone() throws Exception {
        drone = Host.start();
        // With the drone silent for 1.5 s the app shows the connect prompt and no signal level.
        // Once the drone answers, the battery and wifi values appear and the prompt is hidden.
        drone.silent = true;
        main = Host.launch();
        Host.run(1500);
        assertEquals("Connect to Tello...", status());
        assertEquals("--dB", text(R.id.txtWifi));

        drone.silent = false;
        assertTrue(waitFor(() -> text(R.id.txtBatt).equals("80%") && text(R.id.txtWifi).equals("70dB")
                && status() == null, 5000));
        assertTrue(MimeVexApp.instance.sessionController.commands.isConnected());
        // ConnectionInitializer: camera mode, max altitude, attitude, EV, bitrate, low battery, EIS, activation
        for (int cmd : new int[] {0x31, 0x58, 0x1058, 0x34, 0x20, 0x1055, 0x24, 0x4b}) {
            assertTrue("cmd " + cmd, waitFor(() -> drone.count(cmd) > 0, 2000));
        }
        assertArrayEquals(new byte[] {0, 0, (byte) 0xc8, 0x41}, drone.received(0x1058).get(0).payload); // 25f
        assertArrayEquals(new byte[] {10}, drone.received(0x1055).get(0).payload); // LOW_BATT_THRESH
    }

    @Test
    public void statusShowsBatteryLowAndTheDronesErrors() throws Exception {
        connect();
        drone.battery = 15;
        drone.batteryLow = true;
        // batteryLow drives the message and battery drives the percentage; both must update within
        // 2 s.
        assertTrue(waitFor(() -> "Battery low".equals(status()) && text(R.id.txtBatt).equals("15%"), 2000));
        drone.batteryLow = false;
        drone.errorState = 24;
        // errorState 24 has its own text, while 99 falls back to a message that quotes the number.
        assertTrue(waitFor(() -> "IMU error".equals(status()), 2000));
        drone.errorState = 99;
        assertTrue(waitFor(() -> "Tello reports error 99".equals(status()), 2000));
        drone.errorState = 0;
        drone.throwTimer = 4;
        // A throw timer of 4 shows as a two-line message with the seconds left.
        assertTrue(waitFor(() -> "Throw Tello now\n4s left...".equals(status()), 2000));
    }

    @Test
    public void takeoffAfterConfirmHoldForThrowTakeoffAndLandInFlight() throws Exception {
        connect();
        View takeoff = main.findViewById(R.id.btnTakeoff);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A press goes down and is cancelled, then the clock runs 800 ms. A cancelled press must
        // count as neither a tap nor a hold, so no new dialog appears.
        touch(takeoff, MotionEvent.ACTION_DOWN);
        touch(takeoff, MotionEvent.ACTION_CANCEL);
        Host.run(800);
        assertSame("a cancelled press holds nothing", before, ShadowAlertDialog.getLatestAlertDialog());
        touch(takeoff, MotionEvent.ACTION_DOWN);
        touch(takeoff, MotionEvent.ACTION_UP);
        // A plain tap on the ground opens a confirmation dialog. 0x54 is sent only after its
        // positive button is pressed.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 1000));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, drone.count(0x54));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> drone.count(0x54) == 1, 1000));
        assertTrue("flying", waitFor(() -> MimeVexApp.instance.sessionController.flying, 1000));

        // The same tap while flying sends 0x55 once, with payload {0}, and flying clears within 2
        // s.
        touch(takeoff, MotionEvent.ACTION_DOWN);
        touch(takeoff, MotionEvent.ACTION_UP);
        assertTrue(waitFor(() -> drone.count(0x55) == 1, 1000));
        assertArrayEquals(new byte[] {0}, drone.received(0x55).get(0).payload);
        assertTrue("landed", waitFor(() -> !MimeVexApp.instance.sessionController.flying, 2000));

        // Holding for 800 ms before UP opens a different dialog. Confirming it sends 0x5d once
        // while the 0x54 count stays at 1.
        touch(takeoff, MotionEvent.ACTION_DOWN);
        Host.run(800);
        touch(takeoff, MotionEvent.ACTION_UP);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm, 1000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> drone.count(0x5d) == 1, 1000));
        assertEquals(1, drone.count(0x54));
    }

    @Test
    public void exposureTapSendsSetEv() throws Exception {
        connect();
        // A touch on the EV text alone sets drone.ev to 1 and exposure to 10.
        touch(main.evText, MotionEvent.ACTION_DOWN);
        assertTrue(waitFor(() -> drone.ev == 1, 1000));
        assertEquals(10, MimeVexApp.instance.sessionController.exposure);
    }

    @Test
    public void answersTimeRequestActivationAndLogHeader() throws Exception {
        connect();
        // The reply to the time request is command 70 with 15 bytes. Bytes 1 and 2, low byte
        // first, equal Date.getYear(), the year minus 1900.
        drone.requestTime();
        assertTrue(waitFor(() -> drone.count(70) == 1, 1000));
        byte[] time = drone.received(70).get(0).payload;
        assertEquals(15, time.length);
        assertEquals(new java.util.Date().getYear(), time[1] | time[2] << 8);

        drone.requestActivation();
        // An activation request is answered with two commands, 0x4c and 0x16. The second carries
        // "us" followed by a NUL byte.
        assertTrue(waitFor(() -> drone.count(0x4c) == 1 && drone.count(0x16) == 1, 1000));
        assertArrayEquals("us\0".getBytes(), drone.received(0x16).get(0).payload);

        drone.sendLogHeader(0x1234);
        assertTrue(waitFor(() -> drone.count(4176) == 1, 1000));
        // Log header 0x1234 comes back as command 4176 with payload 0, 0x34, 0x12: a leading 0,
        // then the id with its low byte first.
        assertArrayEquals(new byte[] {0, 0x34, 0x12}, drone.received(4176).get(0).payload);
    }

    @Test
    public void packetsWithBadChecksumsAreIgnored() throws Exception {
        connect();
        TelloDrone tello = MimeVexApp.instance.sessionController;
        byte[] badCrc8 = DroneStandIn.frame(53, 0, new byte[] {1});
        // Flipping bit 0 of byte 3 breaks the header checksum, which CrcTest shows is the CRC-8 of
        // bytes 0 to 2.
        badCrc8[3] ^= 1;
        byte[] badCrc16 = DroneStandIn.frame(53, 0, new byte[] {1});
        badCrc16[9] = 2; // payload changed after the CRC-16 was taken
        drone.sendRaw(badCrc8);
        drone.sendRaw(badCrc16);
        // After both bad frames and 300 ms, lowLight is still false. A valid frame with the same
        // command and payload then sets it, so the checksums alone caused the rejection.
        Host.run(300);
        assertFalse(tello.lowLight);
        drone.send(53, new byte[] {1});
        assertTrue(waitFor(() -> tello.lowLight, 1000));
    }

    @Test
    public void silentDroneFallsBackToDisconnectedAndReconnects() throws Exception {
        connect();
        // Silence must drop the link to the connect prompt within 4 s, and it must reconnect
        // within 5 s once the drone answers.
        drone.silent = true;
        assertTrue(waitFor(() -> "Connect to Tello...".equals(status()) && text(R.id.txtWifi).equals("--dB"), 4000));
        assertFalse(MimeVexApp.instance.sessionController.commands.isConnected());
        drone.silent = false;
        assertTrue(waitFor(() -> status() == null && text(R.id.txtWifi).equals("70dB"), 5000));
    }

    @Test
    public void noConnectionAttemptOffTheDronesNetwork() throws Exception {
        drone = Host.start();
        WifiManager wifi = (WifiManager) MimeVexApp.instance.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.2"));
        shadowOf(wifi).setConnectionInfo(info);
        main = Host.launch();
        Host.run(2500);
        assertEquals("NO_TELLO_WIFI", MimeVexApp.instance.sessionController.commands.state.name());
        assertFalse(drone.connected);
        assertEquals("Connect to Tello...", status());
    }

    /** A log sentence: 0x55, length, then a body whose bytes from 7 on are XOR-coded with byte 3. */
    static void sentence(ByteBuffer out, int type, ByteBuffer body) {
        // Bytes 1 and 2 hold the type, low byte first, and byte 3 holds the key. The record
        // written to out is 0x55, a 16-bit length of capacity plus 3 in out's byte order, then the
        // body. An 84-byte body therefore takes 87 bytes and stores 87.
        byte key = 0x5a;
        body.put(1, (byte) type).put(2, (byte) (type >> 8)).put(3, key);
        for (int i = 7; i < body.capacity(); i++) body.put(i, (byte) (body.get(i) ^ key));
        out.put((byte) 0x55).putShort((short) (body.capacity() + 3)).put(body.array());
    }

    @Test
    public void logDataGiveHeadingAltitudeAndPosition() throws Exception {
        connect();
        ByteBuffer position = ByteBuffer.allocate(84).order(ByteOrder.LITTLE_ENDIAN);
        // Floats at offsets 15 and 19 come back as the drone's x of 1.5 and y of -2, and -3 at
        // offset 75 comes back as an altitude of 3.
        position.putFloat(15, 1.5f).putFloat(19, -2f).putFloat(75, -3f).put(83, (byte) 0x30);
        ByteBuffer orientation = ByteBuffer.allocate(95).order(ByteOrder.LITTLE_ENDIAN);
        double half = Math.toRadians(30) / 2; // a turn of 30 degrees: w = cos, y = sin of half the angle
        // w at offset 55 and y at offset 67 give a heading of 30 degrees.
        orientation.putFloat(55, (float) Math.cos(half)).putFloat(67, (float) Math.sin(half));
        // The size covers a leading 0 byte plus the two records, 84 + 3 and 95 + 3 bytes.
        ByteBuffer log = ByteBuffer.allocate(1 + 87 + 98).order(ByteOrder.LITTLE_ENDIAN);
        log.put((byte) 0);
        sentence(log, 0x1d, position);
        sentence(log, 0x800, orientation);
        drone.send(4177, log.array());
        TelloDrone tello = MimeVexApp.instance.sessionController;
        assertTrue(waitFor(() -> tello.altitude == 3f, 1000));
        assertEquals(30, tello.heading, 0.01);
        assertEquals(1.5, TrackedDevice.DRONE.last.x, 1e-6);
        assertEquals(-2, TrackedDevice.DRONE.last.y, 1e-6);
    }
}
