/*
 * Drives MainActivity under Robolectric and checks what the user sees and what the app asks of
 * Android: the play icon, the foreground service and its notification, the offline dialog, volume
 * steps, link and share intents, exit, back, calls and audio focus. Each test starts from a newly
 * launched activity and a cleared PlayerMusic singleton, with a StandInStation listening on port
 * 8614 and serving silence.mp3. Teardown interrupts and joins every thread whose class is nested
 * in MainActivity, then releases the player and closes the station, so none of these carries into
 * the next test. Tests that wait on the stream or on other threads poll with await, which sleeps
 * and advances the main looper in turn.
 */
package quadarel.online.radiosimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlayer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import station.StandInStation;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Records adjustVolume, which Robolectric's AudioManager ignores. */
    @Implements(AudioManager.class)
    public static class RecordingAudioManager extends ShadowAudioManager {
        /**
         * Static, so it collects across every instance and every test; the one test that reads it
         * clears it first. Each entry is direction and flags joined by a slash, so a raise with
         * FLAG_PLAY_SOUND is recorded as "1/4".
         */
        static final List<String> adjustments = new ArrayList<>();

        @Implementation
        protected void adjustVolume(int direction, int flags) {
            adjustments.add(direction + "/" + flags);
        }
    }

    private StandInStation station;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlayerMusic music;
    private ImageView button;

    @Before
    public void launch() throws Exception {
        // Opened before the activity launches, so a listener is already there when playback
        // starts; port 8614 must be free, or the ServerSocket constructor throws and the test
        // fails before launch.
        station = new StandInStation(Paths.get("src/test/resources/silence.mp3"), 8614);
        // Clears the static singleton by reflection so getInstance builds a new player, instead of
        // returning the one the previous test released.
        field(PlayerMusic.class, "instance").set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume until it is visible, so every
        // test begins on a resumed screen.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        music = PlayerMusic.getInstance(activity);
        button = activity.findViewById(R.id.id_play_button);
    }

    @After
    public void reset() throws Exception {
        // Ends the polling thread and any call thread that onStop started.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == MainActivity.class) {
                thread.interrupt();
                thread.join();
            }
        }
        ((ExoPlayer) field(PlayerMusic.class, "exoPlayer").get(music)).release();
        station.close();
    }

    @Test
    public void launchShowsBackgroundAndPlayIcon() {
        assertEquals(MainActivity.class.getName(), controller.getIntent().getComponent().getClassName());
        assertEquals(R.drawable.pantalla1,
                shadowOf(activity.findViewById(R.id.fondoid).getBackground()).getCreatedFromResId());
        assertIcon(R.drawable.playbutton);
    }

    @Test
    public void tapPlaysInForegroundAndSecondTapStops() throws Exception {
        // Playback starts off the main thread, so the test waits until the station has logged a
        // request containing that marker before it checks the player.
        button.performClick();
        await(() -> station.requests().stream().anyMatch(r -> r.contains("streamingapploading")));
        assertTrue(music.isPlaying());
        assertIcon(R.drawable.stopbutton);
        // getNextStartedService removes the recorded intent from the queue. Robolectric does not
        // run the service by itself, so it is built here from that intent.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(playService.class.getName(), started.getComponent().getClassName());
        // startCommand passes the intent, with its notification extra, to onStartCommand, which
        // calls startForeground.
        playService service = Robolectric.buildService(playService.class, started).create().startCommand(0, 1).get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("RADIO EN VIVO",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        button.performClick();
        assertFalse(music.isPlaying());
        assertIcon(R.drawable.playbutton);
        assertEquals(playService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void offlineTapShowsDialogAndDoesNotPlay() {
        // With no network info for either Wi-Fi or mobile, the device reads as offline.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("SIN CONEXION A INTERNET", shadowOf(dialog).getTitle());
        assertIcon(R.drawable.playbutton);
        assertFalse(music.isPlaying());
        // Null means that no service start was recorded at all.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    @Config(shadows = RecordingAudioManager.class)
    public void volumeTouchesStepTheVolumeWithSound() {
        RecordingAudioManager.adjustments.clear();
        // touch sends only ACTION_DOWN. The expected list is one raise from id_max followed by one
        // lower from id_min, each with FLAG_PLAY_SOUND.
        touch(activity.findViewById(R.id.id_max));
        touch(activity.findViewById(R.id.id_min));
        assertEquals(List.of("1/" + AudioManager.FLAG_PLAY_SOUND, "-1/" + AudioManager.FLAG_PLAY_SOUND),
                RecordingAudioManager.adjustments);
    }

    @Test
    public void socialButtonsOpenTheirLinks() {
        // Each check removes the next started activity, so every click must be checked before the
        // next one. Only the prefix of each link is compared.
        assertOpens("Facebook", "https://www.facebook.com/people/");
        assertOpens("Instagram", "https://www.instagram.com/");
        assertOpens("Pagina", "https://www.facebook.com/groups/");
        assertOpens("WhatsApp", "https://api.whatsapp.com/");
        assertOpens("Twitter", "https://twitter.com/");
    }

    @Test
    public void shareOffersTheStoreLink() {
        clickText("Compartir");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void exitStopsServiceAndEndsTheApp() {
        // Clears kills recorded by earlier tests, so wasKilled reflects only this click.
        ShadowProcess.clearKilledProcesses();
        // A System.exit during the click would end the test JVM. checkExit refuses it with a
        // SecurityException, and checkPermission allows every other check.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the test JVM stays");
            }
        });
        try {
            clickText("Salir");
        } finally {
            // Removed in finally, so later tests and the runner can exit normally even if the
            // click throws.
            System.setSecurityManager(null);
        }
        assertEquals(playService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // ShadowProcess records killProcess instead of killing the test process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backCancelsNotificationPausesAndEndsPolling() throws Exception {
        button.performClick();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("RADIO EN VIVO",
                shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        activity.onBackPressed();
        assertNull(shadowOf(notifications).getNotification(1));
        assertFalse(music.isPlaying());
        assertTrue(activity.isFinishing());
        // Reads the private polling thread. join(3000) bounds the wait, so a thread that keeps
        // running fails the assertion instead of hanging the test.
        Thread thread = (Thread) field(MainActivity.class, "thread").get(activity);
        thread.join(3000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void callsPauseTheStreamAndItPlaysAgainAfter() throws Exception {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        button.performClick();
        // Each of the three modes must pause the stream and MODE_NORMAL must resume it. The change
        // is noticed on another thread, hence await both ways.
        for (int mode : new int[] {AudioManager.MODE_IN_CALL, AudioManager.MODE_RINGTONE,
                AudioManager.MODE_IN_COMMUNICATION}) {
            audioManager.setMode(mode);
            await(() -> !music.isPlaying());
            audioManager.setMode(AudioManager.MODE_NORMAL);
            await(music::isPlaying);
        }
        // Asserted at once, with no await, right after the shadow sets the ringing state.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(music.isPlaying());
    }

    @Test
    public void focusChangeSetsIconFromPlayer() {
        // The listener the activity gave with its last focus request; calling it directly leaves
        // the system out.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // The icon follows the player, not the kind of focus change. Loss with the player stopped
        // shows play, and gain after music.play() shows stop.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertIcon(R.drawable.playbutton);
        music.play();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertIcon(R.drawable.stopbutton);
    }

    @Test
    public void leavingKeepsPlayingAndRestartAndResumeSetIconFromPlayer() throws Exception {
        button.performClick();
        controller.pause().stop();
        // Leaves 3 s for any thread that onStop started to act before checking that playback went
        // on.
        Thread.sleep(3000);
        assertTrue(music.isPlaying());
        controller.restart();
        // The player still plays after the restart, so the icon must be stop.
        assertIcon(R.drawable.stopbutton);
        music.stop();
        controller.start().resume();
        // The player was stopped while the activity was away, so resume must show play.
        assertIcon(R.drawable.playbutton);
        // Destroyed without a back press: no thread of this screen outlives it.
        controller.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == MainActivity.class) {
                thread.join(3000);
                assertFalse(thread.isAlive());
            }
        }
    }

    private void assertIcon(int drawable) {
        // getCreatedFromResId gives the drawable resource the ImageView currently shows.
        assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private void assertOpens(String text, String link) {
        clickText(text);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString(), intent.getDataString().startsWith(link));
    }

    private void clickText(String text) {
        ArrayList<View> views = new ArrayList<>();
        // Finds views under fondoid whose text contains the given text, ignoring case, and clicks
        // the first. With no match, get(0) throws IndexOutOfBoundsException.
        activity.findViewById(R.id.fondoid).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Sends a single down event at (0, 0) with no matching up.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds, each a 50 ms real sleep plus 50 ms of main-looper time, so about 5 s
        // of wall time. The final check then fails if the condition is still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on owner itself, not inherited ones, and
        // setAccessible lets private fields be read and written.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
