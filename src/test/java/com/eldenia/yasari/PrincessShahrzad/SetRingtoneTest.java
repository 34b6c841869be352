/*
 * Tests the row context menu's set-as-sound entries under Robolectric. Each entry copies a track
 * into the public ringtone, notification or alarm directory, inserts the copy into MediaStore with
 * the matching flag, and makes it the default for that type. setUp mounts storage, grants storage
 * and write-settings, and registers a local receiver that records each answer from the service in
 * results. Tests call onContextItemSelected with a fake item whose group picks the kind and whose
 * id picks the row, then settle the host before they check files, inserts, default URIs and
 * results. Other tests withdraw a grant or storage to check dialogs, permission requests and
 * toasts, and one serves a file from a local HTTP server.
 */
package com.eldenia.yasari.PrincessShahrzad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Each answer's action is PREFIX followed by its name; the receiver strips PREFIX so that
     * results holds only "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.eldenia.yasari.PrincessShahrzad.SetRingtoneService.";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * The extras of the system's permission request: answerStorage checks NAMES on the request and
     * sends both back in its result intent.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * DIRS, FLAGS and TYPES are parallel arrays indexed by sound kind k (0 ringtone, 1
     * notification, 2 alarm), so entry group k + 1 matches DIRS[k], FLAGS[k] and TYPES[k].
     */
    private static final String[] DIRS = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS };
    private static final String[] FLAGS = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
    private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM };

    private final Host host = new Host();
    /** The service's answers: RINGTONE_SET or ERROR. */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test starts with everything allowed; the tests that check refusals take back one of
        // these grants themselves.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(STORAGE);
        writeSettings(true);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Adding the default category lets answers that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after PREFIX, so the action PREFIX + "ERROR" is recorded as
                // "ERROR".
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** The "modify system settings" grant (Settings.System.canWrite). */
    private void writeSettings(boolean granted) {
        // The op is set for this process's uid and the app's package, so the app's own check sees
        // it; false sets MODE_ERRORED.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The row context menu's entry: group 1 ringtone, 2 notification, 3 alarm. */
    private static MenuItem entry(int group, int row) {
        // The item's id carries the row index and its group carries the kind; this is how the
        // screen's onContextItemSelected tells them apart in these tests.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private Uri defaultSound(int type) {
        // Gives null while no default of that type has been set; the refusal tests rely on this.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /** The copy made for sound kind k (0 ringtone, 1 notification, 2 alarm). */
    private static File copy(int k, String name) {
        // Builds the expected path from the public directory and the source's file name, so a test
        // can check the copy without the service.
        return new File(Environment.getExternalStoragePublicDirectory(DIRS[k]), name);
    }

    private ContentValues lastInsert() {
        // Only the latest insert is read, so this must be called right after the settle for the
        // entry under test.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    private static AlertDialog clickDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs the click's handler and anything it posts before the test
        // goes on; the dialog is returned so the caller can check its message.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void eachSoundEntryMakesACopyOfThePackagedTrackTheDefault() throws IOException {
        Audio521004 a = host.launch().get();
        byte[] track;
        // The packaged asset is read directly so that each copy can be compared byte for byte.
        try (InputStream in = a.getAssets().open("audio/silence_1.wav")) {
            track = in.readAllBytes();
        }
        // k runs over the three kinds, and entry(k + 1, 0) picks row 0, "Silence One", each time.
        for (int k = 0; k < 3; k++) {
            assertTrue(a.onContextItemSelected(entry(k + 1, 0)));
            host.settle();
            File copy = copy(k, "silence_1.wav");
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            ContentValues values = lastInsert();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Silence One", values.getAsString(MediaStore.MediaColumns.TITLE));
            for (int f = 0; f < 3; f++) {
                // Exactly one flag is true: for k = 1 the values hold IS_RINGTONE false,
                // IS_NOTIFICATION true and IS_ALARM false.
                assertEquals(f == k, values.getAsBoolean(FLAGS[f]));
            }
            Uri uri = defaultSound(TYPES[k]);
            // The default is the MediaStore content URI of the inserted row, not the path of the
            // file.
            assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        }
        // 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm types; three distinct
        // URIs mean each kind got its own inserted copy.
        assertEquals(3, new HashSet<>(List.of(defaultSound(1), defaultSound(2), defaultSound(4))).size());
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void withoutWriteSettingsItExplainsOpensTheSettingsScreenAndGoesOnOnlyWithTheGrant() {
        writeSettings(false);
        Audio521004 a = host.launch().get();
        ShadowActivity screen = shadowOf(a);
        // Group 2 and row 1: notification sound from "Silence Two".
        a.onContextItemSelected(entry(2, 1));
        // Without the grant, the entry shows an explanation dialog instead of setting the sound;
        // Cancel closes it, and no settings screen is started.
        AlertDialog dialog = clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage().toString());
        assertNull(screen.getNextStartedActivityForResult());

        // the settings screen, left without the grant: nothing is set
        a.onContextItemSelected(entry(2, 1));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // The data is a package: URI naming this app, and the request code 50 comes back with the
        // result.
        assertEquals("package:com.eldenia.yasari.PrincessShahrzad", request.intent.getDataString());
        assertEquals(50, request.requestCode);
        // A cancelled result, with the grant still off, leaves the notification default unset.
        screen.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        // left with the grant: the pending row becomes the notification sound
        a.onContextItemSelected(entry(2, 1));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        request = screen.getNextStartedActivityForResult();
        // The grant is switched on before the result arrives, as if the user had allowed it on the
        // settings screen; the pending row 1 then becomes the notification sound.
        writeSettings(true);
        screen.receiveResult(request.intent, Activity.RESULT_OK, null);
        host.settle();
        assertTrue(copy(1, "silence_2.wav").exists());
        // Only one answer in total, because the refused and cancelled attempts sent none.
        assertEquals(List.of("RINGTONE_SET"), results);
    }

    /** Answers the system's permission request for storage, as the permission screen returns it. */
    private static void answerStorage(ShadowActivity screen, int requestCode, int result) {
        // The next activity started for a result is the permission request; it must carry the
        // given request code and ask only for storage.
        ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[] { STORAGE }, request.intent.getStringArrayExtra(NAMES));
        // The result code is RESULT_OK even for a refusal, because the outcome for each permission
        // travels in the RESULTS array.
        screen.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(NAMES, new String[] { STORAGE }).putExtra(RESULTS, new int[] { result }));
    }

    @Test
    public void storagePermissionIsAskedWithOrWithoutItsRationaleAndItsResultDecides() {
        // With storage denied, each set-entry goes through the permission request before anything
        // is copied.
        shadowOf(host.app).denyPermissions(STORAGE);
        Audio521004 a = host.launch().get();
        ShadowActivity screen = shadowOf(a);

        // no rationale: asked at once, the entry's group as request code; a refusal sets nothing
        a.onContextItemSelected(entry(3, 0));
        // Group 3 gives request code 3, and the refusal leaves the alarm default null.
        answerStorage(screen, 3, PackageManager.PERMISSION_DENIED);
        host.settle();
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

        // rationale: explained first; Cancel asks nothing, OK asks, and the grant sets the sound
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        a.onContextItemSelected(entry(1, 2));
        AlertDialog dialog = clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage().toString());
        assertNull(screen.getNextStartedActivityForResult());
        a.onContextItemSelected(entry(1, 2));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Group 1 gives request code 1; after the grant, row 2's silence_3.wav is copied into the
        // ringtones directory, while the alarm default stays null from the earlier refusal.
        answerStorage(screen, 1, PackageManager.PERMISSION_GRANTED);
        host.settle();
        assertTrue(copy(0, "silence_3.wav").exists());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        assertEquals(List.of("RINGTONE_SET"), results);
    }

    /** Saves the playlist the screen loads at start: row i has urls[i] of kind types[i]. */
    private void savePlaylist(String[] urls, String[] types) throws IOException {
        // Must run before host.launch, because the screen reads this playlist when it starts.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.playlistId = "Audio521004/playlist_960555_833090_521004";
        builder.mode = Playlist.Builder.Mode.RESOURCES;
        String[] texts = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            // Each row's title and description are both "Track i", for example "Track 0".
            texts[i] = "Track " + i;
        }
        Playlist playlist = builder.setTracks(urls, texts, texts, types).build();
        // Mode 0 is Context.MODE_PRIVATE, which overwrites any earlier file of the same name.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio521004_playlist.json", 0))) {
            new Playlist.Storage(playlist).write(out);
        }
    }

    @Test
    public void remoteAndLocalFilesAreCopiedAndAFailedCopyAnswersError() throws IOException {
        // 50000 bytes of the pattern i * 7 cast to byte, so a partial or reordered copy fails the
        // comparison.
        byte[] body = new byte[50000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 7);
        }
        File local = new File(host.app.getFilesDir(), "chime.wav");
        Files.write(local.toPath(), new byte[] { 1, 2, 3 });
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            // The declared length tells the client to expect exactly body.length bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            savePlaylist(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav",
                    "file:" + local.getPath(), "missing.wav" }, new String[] { "remote", "remote", "asset" });
            Audio521004 a = host.launch().get();
            // Notification from row 0 over HTTP, alarm from row 1's local file, and ringtone from
            // row 2's missing asset, which answers ERROR.
            a.onContextItemSelected(entry(2, 0));
            host.settle();
            a.onContextItemSelected(entry(3, 1));
            host.settle();
            a.onContextItemSelected(entry(1, 2));
            host.settle();
        } finally {
            // Stopped in finally so that a failed launch or entry does not leave the server
            // running.
            server.stop(0);
        }
        assertArrayEquals(body, Files.readAllBytes(copy(1, "tone.wav").toPath()));
        // Each copy keeps its source's file name, tone.wav from the URL path and chime.wav from
        // the local file.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy(2, "chime.wav").toPath()));
        assertFalse(defaultSound(RingtoneManager.TYPE_ALARM).equals(defaultSound(RingtoneManager.TYPE_NOTIFICATION)));
        // The failed copy leaves the ringtone default unset.
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "ERROR"), results);
    }

    @Test
    public void refusalsShowTheirToastsAndSetNothing() throws IOException {
        // Row 1 is a live stream, which the screen refuses to set as a sound.
        savePlaylist(new String[] { "silence_1.wav", "http://127.0.0.1:9/stream" }, new String[] { "asset", "live" });
        Audio521004 a = host.launch().get();
        a.onContextItemSelected(entry(3, 1));
        // The toast appears at once, with the kind's name as its argument.
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With no phone radio, the ringtone entry is refused with its own toast.
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        a.onContextItemSelected(entry(1, 0));
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the notification entry is refused; the settle afterwards shows
        // that none of the three refusals queued any work.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        a.onContextItemSelected(entry(2, 0));
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        host.settle();
        for (int type : TYPES) {
            assertNull(defaultSound(type));
        }
        assertTrue(results.isEmpty());
    }
}
