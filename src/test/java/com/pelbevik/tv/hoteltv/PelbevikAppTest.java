/*
 * Calls the methods of the PelbevikApp bridge that MainActivity registers on its WebView, the way
 * the page's script would. It then checks what happens on the device side: view layout, volume,
 * identity strings, the preferences cache, listing and reading flash-drive files, removable
 * volumes, permission prompts and launched intents. start() gives each test a freshly set-up
 * activity. The bridge and the cache preferences are both taken from that activity, so keys seeded
 * in the preferences are the ones the bridge reads.
 */
package com.pelbevik.tv.hoteltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;

/** The device calls of the page's bridge PelbevikApp, on the real MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PelbevikAppTest {

    /**
     * Per-test folder that acts as a flash drive's contents, and in one test as a mounted volume's
     * root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private PelbevikJavaInterface app;
    private SharedPreferences cache;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Read back from the WebView's shadow under the page's name, so tests call the instance
        // MainActivity registered.
        app = (PelbevikJavaInterface) shadowOf(activity.mWebView).getJavascriptInterface("PelbevikApp");
        // The same preference file the bridge uses, so keys seeded or removed here change what it
        // returns.
        cache = activity.getSharedPreferences("com.pelbevik.tv.hoteltv.cache.", Context.MODE_PRIVATE);
    }

    @Test
    public void videoWindowIsSizedPlacedAndScaled() {
        View video = activity.findViewById(R.id.vlcView);
        // The arguments are width, height, left and top, as the expected 640x360+10+20 shows.
        app.setVideoSize(640, 360, 10, 20);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) video.getLayoutParams();
        assertEquals("640x360+10+20", params.width + "x" + params.height + "+" + params.leftMargin + "+" + params.topMargin);
        assertEquals(View.VISIBLE, video.getVisibility());

        // A zero size means full screen: both dimensions go back to MATCH_PARENT.
        app.setVideoSize(0, 0, 0, 0);
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, video.getLayoutParams().width);
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);

        View playerLayout = activity.findViewById(R.id.playerLayout);
        // The aspect is applied by scaling the player layout vertically: 16:9 leaves the scale at
        // 1, and 4:3 shrinks it to about 0.7031.
        app.setVideoSurfaceAspect("4:3");
        assertEquals(0.7031F, playerLayout.getScaleY(), 0.0001F);
        app.setVideoSurfaceAspect("16:9");
        assertEquals(1F, playerLayout.getScaleY(), 0F);
    }

    @Test
    public void volumeRoundTripsThroughAudioManager() {
        app.setVolume(60);
        assertEquals(60, app.getVolume());
        app.setVolume(0);
        assertEquals(0, app.getVolume());
    }

    @Test
    public void deviceIdentity() {
        // The manufacturer and model are lowercased and joined with underscores, spaces become
        // underscores and the hyphen in 4K-UR is dropped, giving 4kur.
        ShadowBuild.setManufacturer("Sony");
        ShadowBuild.setModel("BRAVIA 4K-UR");
        assertEquals("sony_bravia_4kur", app.getDeviceModel());
        // For this pair the result holds only the model, so the manufacturer is not always put in
        // front.
        ShadowBuild.setManufacturer("Amlogic");
        ShadowBuild.setModel("X96 Max");
        assertEquals("x96_max", app.getDeviceModel());

        // Only the SDK35_ prefix of the firmware is checked; the version and the device type are
        // fixed strings.
        assertTrue(app.getFirmwareVersion().startsWith("SDK35_"));
        assertEquals("1.0.0r_tv.m.a", app.getVersion());
        assertEquals("android_tv", app.getDeviceType());

        // getMacAddress returns the id cached under pelbevikCachedUUID. After doLogout it makes a
        // new id, and later calls keep returning that id.
        cache.edit().putString("pelbevikCachedUUID", "cached-id").commit();
        assertEquals("cached-id", app.getMacAddress());
        app.doLogout();
        String fresh = app.getMacAddress();
        assertNotEquals("cached-id", fresh);
        assertEquals(fresh, app.getMacAddress());
    }

    @Test
    public void settingsAreSavedOrBuiltFromTheOldKeys() {
        // With nothing saved and no old keys, the result is null.
        assertNull(app.getSettings());
        // The old keys are turned into percent-encoded JSON: login becomes abonement, passwd
        // becomes password, and videoEngine 1 becomes videoPlayer vlcPlayer.
        cache.edit().putString("login", "101").putString("passwd", "secret").putInt("videoEngine", 1).commit();
        assertEquals("%7B%22abonement%22%3A%22101%22%2C%22videoPlayer%22%3A%22vlcPlayer%22%2C%22password%22%3A%22secret%22%7D",
                app.getSettings());
        // Saved settings come back exactly as given and win over the old keys, which are still in
        // the cache.
        app.saveSettings("%7B%22abonement%22%3A%22202%22%7D");
        assertEquals("%7B%22abonement%22%3A%22202%22%7D", app.getSettings());
    }

    @Test
    public void flashDriveFilesAreListedAndRead() throws Exception {
        File movies = folder.newFolder("movies");
        Files.write(new File(movies, "film.mkv").toPath(), new byte[7]);
        folder.newFolder("movies", "extras");
        Files.write(folder.newFile("Notes.TXT").toPath(), "one\ntwo".getBytes());
        Files.write(folder.newFile("a.mp3").toPath(), new byte[3]);
        folder.newFile(".hidden");

        // The dot-file is skipped, leaving three entries. The folder comes first, and a.mp3 comes
        // before Notes.TXT even though 'N' sorts before 'a' in plain character order.
        JSONArray files = new JSONArray(app.getFiles(folder.getRoot().getPath()));
        assertEquals(3, files.length());
        JSONObject dir = files.getJSONObject(0);
        // The folder entry counts its subfolder and its file, and its size of 7 is the length of
        // its only file.
        assertEquals("movies 1 1 7", dir.getString("name") + " " + dir.getInt("folderCount") + " "
                + dir.getInt("fileCount") + " " + dir.getLong("size"));
        assertEquals("a.mp3 audio 3", files.getJSONObject(1).getString("name") + " "
                + files.getJSONObject(1).getString("type") + " " + files.getJSONObject(1).getLong("size"));
        // The extension keeps its upper case, yet the type still resolves to text.
        assertEquals("TXT text", files.getJSONObject(2).getString("extension") + " " + files.getJSONObject(2).getString("type"));
        // Registering the folder as a removable mounted volume is what lets readTextFile read
        // inside it.
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("usb",
                folder.getRoot(), "USB", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // Each line is returned with a trailing newline, so the two lines, saved without a final
        // newline, come back ending in one.
        assertEquals("one\ntwo\n", app.readTextFile(new File(folder.getRoot(), "Notes.TXT").getPath()));
        File outside = new File(activity.getFilesDir(), "notes.txt");
        Files.write(outside.toPath(), "three".getBytes());
        assertEquals("only files on a flash drive are read", "", app.readTextFile(outside.getPath()));
    }

    @Test
    public void removableMountedVolumesAreListed() throws Exception {
        // The folder's name becomes the disk's code, and the volume's description becomes its
        // name.
        File usb = folder.newFolder("1234-ABCD");
        StorageManager storage = activity.getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("usb", usb, "USB", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // Block counts of 100 total, 40 free and 40 available, so free space is above zero and
        // used space is total minus free.
        ShadowStatFs.registerStats(usb, 100, 40, 40);

        JSONArray disks = new JSONArray(app.getExternalStorages());
        assertEquals(1, disks.length());
        JSONObject disk = disks.getJSONObject(0);
        assertEquals("USB 1234-ABCD", disk.getString("name") + " " + disk.getString("code"));
        assertEquals(disk.getLong("totalSpace") - disk.getLong("freeSpace"), disk.getLong("usedSpace"));
        assertTrue(disk.getLong("freeSpace") > 0);
    }

    @Test
    public void flashDriveWithoutStorageAccessAsksForItAndTheRefusalIsShown() {
        ShadowEnvironment.addExternalDir("sdcard");
        // The all-files-access op is set to errored, so the bridge has no storage access.
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Without access, the listing is an empty JSON array and the all-files-access settings
        // screen is launched.
        assertEquals("[]", app.parseFlashDrive(folder.getRoot().getPath()));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());

        // A denied result for the activity's storage request code ends in a toast with the
        // access-denied text.
        activity.onRequestPermissionsResult(MainActivity.WRITE_EXTERNAL_PERMISSION,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.files_access_denied_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitGoesHomeAndSettingsOpenTheTvSettings() {
        // The TV settings main screen is opened through an explicit component; only the network
        // argument is tried here.
        app.openSystemSettings("network");
        assertEquals(new ComponentName("com.android.tv.settings", "com.android.tv.settings.MainSettings"),
                shadowOf(activity).getNextStartedActivity().getComponent());

        // exit launches the home screen and also finishes the activity.
        app.exit();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }
}
