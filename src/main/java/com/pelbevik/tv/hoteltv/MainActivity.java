/*
 * Runs a full-screen WebView that shows the TV portal interface, and forwards keys, Back, touch
 * and pointer positions to the page as Device.* JavaScript calls. It also exposes a Java bridge
 * object to the page. Each onResume rebuilds the page client and bridge and starts a one-second
 * connection probe, whose checkConnectionOk or checkConnectionFailed callback loads the local
 * Android page or the error page. It also starts a ten-second self-update check and registers a
 * network receiver that reports connectivity to the page; onPause stops the player and undoes all
 * of this. An update flows from checkNewApk to checkUpdateFinished, which compares versions and
 * asks the user, then through showDownloadProgressBar and downloadNewApk to startUpdater and
 * doPackageUpdate, which opens the system installer.
 */
package com.pelbevik.tv.hoteltv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pelbevik.tv.hoteltv.players.PelbevikPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;

public class MainActivity extends AppCompatActivity implements IVLCVout.OnNewVideoLayoutListener, ConnectionChecker {

    /**
     * Loaded by checkConnectionFailed; it is the same local asset as the other pages, opened at
     * its error fragment.
     */
    public static final String androidErrorPage = "file:///android_asset/widget3/index.html#error";
    /**
     * Passed by checkConnection to CheckConnection as the address to probe.
     */
    public static final String smartApi = "http://smartapi.hotel.tvservice.example/tvmiddleware/api/version";
    /**
     * Static and non-final: onCreate replaces this asset address with the portal address before
     * anything reads it, and setupScreen is what loads it.
     */
    public static String homePage = "file:///android_asset/widget3/index.html";
    /**
     * Loaded by checkConnectionOk once the probe succeeds.
     */
    public static String androidPage = "file:///android_asset/widget3/index_android.html";
    public static final String ASPECT_ORIGINAL = "original";
    public static final String ASPECT_AUTO = "auto";
    public static final String ASPECT_WIDE = "wide";
    public static final String ASPECT_HUGE = "huge";
    public static final String ASPECT_4_3 = "4:3";
    /**
     * Static, so the value is shared by every instance of the activity and survives activity
     * re-creation within the process.
     */
    public static String currentAspect = ASPECT_AUTO;
    public static String currentVideoSurfaceAspect = "";

    /**
     * Request code that onRequestPermissionsResult matches to choose its toast.
     */
    public final static int WRITE_EXTERNAL_PERMISSION = 100;

    public WebView mWebView = null;
    public ImageView mLoading = null;
    public TextView mVideoNotificator = null;
    public ProgressBar mProgressbar = null;
    public LinearLayout mProgressbarContainer = null;

    /**
     * Not given a non-null value anywhere in this class; onPause stops it, releases it and clears
     * it.
     */
    public PelbevikPlayer mPlayer = null;

    /**
     * Fallback download size, kept unless showDownloadProgressBar receives a positive size.
     */
    public int fileUpdateSize = 77000000;

    /**
     * Exists only between onResume and onPause, so saveBase64Logo must not be called while the
     * activity is paused.
     */
    private PelbevikJavaInterface mPelbevikJavaInterface = null;
    private BroadcastReceiver broadcastReciever = null;

    private PelbevikWebViewClient mWebViewClient = null;
    private AlertDialog mAlertDialog = null;
    private String TAG = "PELBEVIK mainactivity";
    /**
     * Holds the activity for the timer task in checkConnection, where `this` would be the
     * TimerTask.
     */
    MainActivity that = null;
    /**
     * A new timer is created on every resume and cancelled in onPause, so an update check still
     * pending when the activity pauses never runs.
     */
    private Timer updateTimer = null;
    private Timer checkTimer = null;
    /**
     * Both flags are reset to false on every onResume; nothing else in this class reads them.
     */
    public boolean interruptLoading = false;
    public boolean interfaceLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        homePage = "http://portal.hotel.tvservice.example";
        // Must come before setContentView, which is why the title is removed before the layout is
        // inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_main);
        // One Volley queue per activity instance, handed to helpers through getVolley.
        volleyQueue = Volley.newRequestQueue(MainActivity.this);

        mWebView = findViewById(R.id.webView);
        mLoading = findViewById(R.id.loading);
        mVideoNotificator = findViewById(R.id.playerNotificator);
        mProgressbar = findViewById(R.id.progressBar);
        mProgressbarContainer = findViewById(R.id.progressBarContainer);
        // Stays hidden until an update download is accepted.
        mProgressbarContainer.setVisibility(View.GONE);

        that = this;
    }

    @Override
    protected void onPause() {
        // Stop and release are guarded separately, so an exception in stop still lets release run.
        try {
            if (mPlayer != null)
                mPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mPlayer != null)
                mPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPlayer = null;

        // Blanking the page halts its scripts and media while paused; the page comes back through
        // the connection probe on resume.
        mWebView.clearCache(true);
        mWebView.loadUrl("about:blank");
        // Released here and rebuilt in onResume, where it is registered again under the same
        // JavaScript name.
        mPelbevikJavaInterface.release();
        mPelbevikJavaInterface = null;

        mWebViewClient = null;
        if (updateTimer != null)
            updateTimer.cancel();
        if (checkTimer != null)
            checkTimer.cancel();
        try {
            // unregisterReceiver throws if the receiver is not registered, so that case is only
            // logged.
            unregisterReceiver(broadcastReciever);
        } catch (Exception e) {
            e.printStackTrace();
        }
        broadcastReciever = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        }


        // The spinner shows and the page hides at each resume; nothing in this class reverses
        // that.
        mLoading.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.INVISIBLE);

        interruptLoading = false;
        interfaceLoaded = false;
        // A fresh client is needed because onPause cleared the previous one.
        mWebViewClient = new PelbevikWebViewClient(this);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setInitialScale(100);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Hardware layers are used from KitKat on, and software layers on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // With caching off, every page load goes to the network or the assets.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mPelbevikJavaInterface = new PelbevikJavaInterface(this);
        // The page reaches the bridge under the global name PelbevikApp.
        mWebView.addJavascriptInterface(mPelbevikJavaInterface, "PelbevikApp");
        // This probe is the only step in onResume that loads a page.
        checkConnection();
        updateTimer = new Timer();
        // Runs once, ten seconds after resume, on the timer's background thread.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Start firmware updator");
                checkNewApk();
            }
        }, 10000);


        // Reports true on the first network in CONNECTED state. For example, disconnected Wi-Fi
        // plus connected Ethernet still sends true; false is sent only when none is connected or
        // the manager is missing.
        broadcastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "network broadcast recieve message: " + intent.getAction());
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // do stuff on network state change
                    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connMgr != null) {
                        NetworkInfo networkInfo[] = connMgr.getAllNetworkInfo();
                        if (networkInfo != null)
                            for (int i = 0; i < networkInfo.length; i++) {
                                if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                                    Log.d(TAG, "network is connected");
                                    mWebView.loadUrl("javascript:Device.onNetworkChanged(true)");
                                    return;
                                }
                            }

                    }
                    Log.d(TAG, "network disconnects");
                    mWebView.loadUrl("javascript:Device.onNetworkChanged(false)");
                }
            }
        };

        // Registered at runtime here and removed in onPause, so the page hears of network changes
        // only while the activity is in the foreground.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(broadcastReciever, filter);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Every hover or mouse event sends its window coordinates, truncated to int (120.7 becomes
        // 120), before normal dispatch continues.
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        mWebView.loadUrl(String.format("javascript:Device.handleAndroidMousePointer(%d, %d);", x, y));
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches, including each move event, feed the same page pointer handler as generic motion
        // events.
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        mWebView.loadUrl(String.format("javascript:Device.handleAndroidMousePointer(%d, %d);", x, y));
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Each call creates a new single-shot timer that fires after one second. The probe receives
     * the activity as its ConnectionChecker, whose Ok or Failed callback loads the next page.
     */
    public void checkConnection() {
        checkTimer = new Timer();
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                CheckConnection checkConnection = new CheckConnection();
                checkConnection.setContext(that);
                checkConnection.execute(smartApi);
            }
        }, 1000);

    }

    public void setupScreen(int width, int height) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

        int scale = Math.round((width * 100) / screenWidth);
        if (width == screenWidth && screenWidth > 3000)
            scale *= 2;
        Log.d("PELBEVIK-SCREEN", "clientWidth = " + width + " screenWidth = " + screenWidth + " scale = " + (width < screenWidth && screenWidth > 3000 ? scale * 4 : scale));
        // Loads the portal address that onCreate stored in homePage.
        mWebView.loadUrl(homePage);

    }

    /**
     * Touches views directly and reads mPlayer, so it needs the UI thread and a non-null player.
     * The label hides after five seconds, posted back from the timer thread.
     */
    public void showPlayerChangeNotification() {
        mVideoNotificator.setText(mPlayer.getId());
        mVideoNotificator.setVisibility(View.VISIBLE);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVideoNotificator.setVisibility(View.GONE);
                    }
                });
            }
        }, 5000);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "key " + keyCode + " pressed");
        // Every key is handed to the page and reported as handled, so no key gets the system's
        // default handling here.
        mWebView.loadUrl("javascript:Device.appKeyDown(" + keyCode + ")");
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "key BACK (code 27) pressed");
        // super is not called, so Back never closes the activity; the page receives code 27
        // through the same entry point onKeyDown uses.
        mWebView.loadUrl("javascript:Device.appKeyDown(27)");
    }

    /**
     * Инициализация получения последней версии программы,
     * Если на сервере в настоящий момент более свежая версия,
     * чем та, которая установлена на устройстве,
     * то с помощью обновлятора она будет скачана и запущена
     */
    public void checkNewApk() {
        CheckUpdater checkUpdater = new CheckUpdater();
        checkUpdater.setContext(this);
        String firmwarePath = "pelbevikSigned";
        // The resource template's {PATH} placeholder becomes "android_tv/pelbevikSigned".
        firmwarePath = getString(R.string.pelbevik_update_xml).replace("{PATH}", "android_tv/" + firmwarePath);
        checkUpdater.execute(firmwarePath);
    }

    /**
     * Функция вызывается из асинхронного загрузчика после того,
     * как список версий в xml будет загружен и распарсен
     */
    public void checkUpdateFinished(final ArrayList<AppVersion> versions) {
        String myVersion = "";
        try {
            myVersion = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty name means the package lookup failed, so the update is abandoned.
        if (myVersion.equals("")) {
            updateError();
            return;
        }
        try {
            // Takes the last list entry as the candidate. An empty list or a non-numeric part
            // throws here or in parsing, and the catch routes that to updateError.
            final AppVersion lastVersion = versions.get(versions.size() - 1);
            int versionCode = Integer.parseInt(lastVersion.name.replace(".", ""));
            int myVersionCode = Integer.parseInt(myVersion.replace(".", ""));

            // Версии сравниваются по частям: 1.1 новее 1.0.0, а 0.9.10 старше него
            String[] lastParts = lastVersion.name.split("\\.");
            String[] myParts = myVersion.split("\\.");
            // Missing parts count as zero, so 2.0 and 2.0.0 compare equal. For 1.10 against 1.9,
            // the second part gives 10 > 9, so newer is 1.
            int newer = 0;
            for (int i = 0; newer == 0 && i < Math.max(lastParts.length, myParts.length); i++) {
                newer = Integer.compare(i < lastParts.length ? Integer.parseInt(lastParts[i]) : 0,
                        i < myParts.length ? Integer.parseInt(myParts[i]) : 0);
            }

            Log.d(TAG, "Last version " + lastVersion.name + "; code=" + versionCode + " (my ver " + myVersionCode + "); " + lastVersion.url);
            // A dialog appears only if the names differ and the candidate is strictly newer, so a
            // downgrade or an equal version stays silent.
            if (!lastVersion.name.equals(myVersion) && newer > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.update_header);
                builder.setMessage(getString(R.string.update_description).replace("{VERSION}", lastVersion.name));
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Shows the bar with the entry's size and then starts the download; the
                        // dialog closes on its own after the click.
                        showDownloadProgressBar(lastVersion.size);
                        downloadNewApk(lastVersion.url);
                    }
                });
                builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining only closes the dialog; the next check comes with the next
                        // resume.
                        mAlertDialog.dismiss();
                    }
                });

                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        } catch (Exception e) {
            updateError();
            e.printStackTrace();
        }
    }

    public void downloadNewApk(String url) {
        SelfUpdater selfUpdater = new SelfUpdater();
        selfUpdater.setContext(this);
        // The path sits in the app cache directory under a fixed name, so every download aims at
        // the same file.
        selfUpdater.setApkPath(getCacheDir() + "/moovitv.apk");
        selfUpdater.execute(url);
    }

    private final int INSTALL_PERMISSION = 5555;
    private File newApk = null;

    public void startUpdater(File pathToApk) {
        Log.d(TAG, "in mainActivity pathToApk = " + pathToApk.toString());
        Log.d(TAG, "apk.isFile() = " + pathToApk.isFile() + "; " + (pathToApk.canRead() ? "can read" : "no read prm") + "; "
                + (pathToApk.canWrite() ? "can write" : "no write prm") + "; " + (pathToApk.canExecute() ? "can exec" : "no exec prm"));


        // The progress bar is hidden through runOnUiThread, so this method can be entered from a
        // worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressbarContainer.setVisibility(View.GONE);
            }
        });

        String path = pathToApk.toString();
        try {
            // Makes the file readable to other processes, which the installer needs when it gets a
            // plain file Uri. If exec fails, the failure is reported and installation is still
            // attempted.
            String command = "chmod 666 " + path;
            Log.d(TAG, command);
            Runtime.getRuntime().exec(command);

        } catch (IOException e) {
            e.printStackTrace();
            updateError();
        }
        doPackageUpdate(pathToApk);
    }

    public void saveBase64Logo(String logo) {
        mPelbevikJavaInterface.saveBase64Logo(logo);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code is handled. An empty grantResults array, as when the request is
        // cancelled, counts as denied.
        if (requestCode == WRITE_EXTERNAL_PERMISSION) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Как ты это сделал?", Toast.LENGTH_SHORT).show();

                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, getString(R.string.files_access_denied_error), Toast.LENGTH_SHORT).show();

                    }
                });
            }
        }
    }

    public void doPackageUpdate(File apk) {
        try {
            Log.d(TAG, "after chmod apk.isFile() = " + apk.isFile() + "; " + (apk.canRead() ? "can read" : "no read prm") + "; "
                    + (apk.canWrite() ? "can write" : "no write prm") + "; " + (apk.canExecute() ? "can exec" : "no exec prm"));


            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", apk);
            } else {
                uri = Uri.fromFile(apk);
            }

            Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
                    "application/vnd.android.package-archive");
            // The installer opens in its own task and gets read access to the content Uri; any
            // failure here goes to updateError.
            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(promptInstall);

        } catch (Exception e) {
            e.printStackTrace();
            updateError();
        }
    }

    public void updateError() {
       runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Created in onCreate, so getVolley returns null before that.
     */
    RequestQueue volleyQueue;

    @Override
    public RequestQueue getVolley() {
        return volleyQueue;
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

    }

    @Override
    public void checkConnectionOk() {
        Log.d(TAG, "Connection OK! Load page.");
        // After a successful probe the local Android page loads, not homePage; homePage is loaded
        // later through setupScreen.
        mWebView.loadUrl(androidPage);
    }

    @Override
    public void checkConnectionFailed() {
        try {
            // Any exception while loading the error page is only logged.
            mWebView.loadUrl(androidErrorPage);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Touches views, so it must run on the UI thread, as it does from the dialog click. A size of
     * zero or less keeps the previous fileUpdateSize.
     */
    public void showDownloadProgressBar(int fileSize) {
        mProgressbarContainer.setVisibility(View.VISIBLE);
        mProgressbar.setProgress(0);
        if (fileSize > 0)
            fileUpdateSize = fileSize;
    }
}
