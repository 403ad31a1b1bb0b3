/*
 * Bridges JavaScript running in the app's WebView to native Android services for a TV client:
 * removable-storage browsing and text reading, control of a pluggable video player, media volume,
 * device identity, and persistence of settings, logo and identifier in a private SharedPreferences
 * file. WebView calls these @JavascriptInterface methods on a background thread, so most methods
 * that touch views or the player post their work to the UI thread with runOnUiThread and return at
 * once. The current player is shared with MainActivity; setPlayer replaces it in both places so
 * the activity and this bridge keep driving the same instance. Storage methods build JSON text
 * with org.json, and readTextFile accepts only paths that fall under a volume reported by
 * getExternalStorages.
 */
package com.pelbevik.tv.hoteltv;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.pelbevik.tv.hoteltv.players.PelbevikExoPlayer;
import com.pelbevik.tv.hoteltv.players.PelbevikMediaPlayer;
import com.pelbevik.tv.hoteltv.players.PelbevikPlayer;
import com.pelbevik.tv.hoteltv.players.PelbevikVlcPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is built per activity and holds references taken from it; the constructor casts the
 * Activity to MainActivity, so any other Activity type fails with ClassCastException.
 */
public class PelbevikJavaInterface {

    /**
     * Preference key for the Base64 logo text; it is public so other classes can read the same
     * entry.
     */
    public static final String pelbevikBase64Logo = "mooviBase64Logo";
    /**
     * Preference key holding an int engine choice, read by getSettings for the older stored
     * layout, where 1 means vlcPlayer and any other value means mediaPlayer.
     */
    public static final String pelbevikVideoEngine = "videoEngine";
    public static final String saveDir = "";
    /**
     * Name of the private SharedPreferences file that holds every cached value written by this
     * class.
     */
    private static final String pelbevikCache = "com.pelbevik.tv.hoteltv.cache.";
    private static final String pelbevikCachedUUID = "pelbevikCachedUUID";
    /**
     * Older stored keys for login and password; they are read only when no combined settings
     * string has been saved under the common key.
     */
    private static final String pelbevikLoginCache = "login";
    private static final String pelbevikPasswordCache = "passwd";
    private static final String pelbevikCommonCache = "common";
    private String TAG = "PELBEVIK javaInterface";
    /**
     * Used both as Context and as the Activity for runOnUiThread, startActivity and findViewById.
     */
    private Activity mContext;
    /**
     * Snapshot of MainActivity.mPlayer, refreshed by setPlayer; methods that post work to the UI
     * thread read it there.
     */
    private PelbevikPlayer mPlayer;
    private WebView mWebView;
    private SurfaceView vlcView;
    private SharedPreferences mSharedCache;
    /**
     * Volatile because the UI-thread runnable in getPosition writes it while the bridge thread
     * reads it.
     */
    private volatile int videoPosition = 0;
    private AudioManager audioManager;
    /**
     * Highest STREAM_MUSIC index, used to turn 0–100 percentages into device volume steps and
     * back; stays at 100 if the query throws.
     */
    private int maxMediaVolume = 100;

    public PelbevikJavaInterface(Activity context) {
        mContext = context;
        // Copies the player and WebView references that MainActivity must already have set before
        // this constructor runs.
        mPlayer = ((MainActivity) mContext).mPlayer;
        mWebView = ((MainActivity) mContext).mWebView;
        vlcView = mContext.findViewById(R.id.vlcView);
        // MODE_PRIVATE keeps this preference file readable only by this app.
        mSharedCache = mContext.getSharedPreferences(pelbevikCache, Context.MODE_PRIVATE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            // The maximum varies by device, for example 15 steps, so volume conversions use it
            // instead of a fixed scale.
            maxMediaVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            maxMediaVolume = 100;
        }

    }

    /**
     * Lists a directory on removable storage as a JSON array string, but first makes sure file
     * access is granted. When access is missing it opens the system permission screen or sends the
     * runtime request and returns "[]" at once, so JavaScript has to call again after the user
     * grants access.
     */
    @JavascriptInterface
    public String parseFlashDrive(String startFD) {
        // SDK above Q means Android 11 or newer, where broad file access needs the
        // all-files-access grant and not WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    // Opens the per-app all-files-access screen for this package; setData then
                    // replaces the Uri with one built from the running package name.
                    Uri uri = Uri.parse("package:com.pelbevik.tv.hoteltv");
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse(String.format("package:%s", mContext.getApplicationContext().getPackageName())));
                    mContext.startActivity(intent);
                } catch (Exception ex) {
                    // If the per-app screen cannot be started, the general all-files-access list
                    // is opened.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    mContext.startActivity(intent);
                }
                return "[]";
            }
        } else {
            // On Q and older the legacy runtime permission WRITE_EXTERNAL_STORAGE governs reading
            // external storage.
            int permission = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        mContext,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MainActivity.WRITE_EXTERNAL_PERMISSION
                );
                // The result of the request arrives later in the activity under
                // MainActivity.WRITE_EXTERNAL_PERMISSION; this call only reports an empty list.
                return "[]";
            }
        }

        String ans = "";

        // On R and newer this branch only logs the volumes it finds, and ans stays as set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            final StorageManager storageManager = mContext.getSystemService(StorageManager.class);
            final List<StorageVolume> volumes = storageManager.getStorageVolumes();
            Log.d("Pelbevik-selectFD", "Найдено томов: " + volumes.size());

            for (StorageVolume volume : volumes) {
                Log.d("Pelbevik-selectFD", "Том: " + volume.toString());
                if (volume.isRemovable()) {
                    Log.d("Pelbevik-selectFD", "Путь: " + volume.getDirectory());
                }
            }

        }
        else {
            // On older releases the listing comes straight from getFiles with the path JavaScript
            // passed in.
            ans = getFiles(startFD);
            Log.d("Pelbevik-selectFD", "Файлы: " + ans);
        }

        return ans;
    }

    /**
     * Returns a JSON array string describing the visible entries of one directory, folders first
     * and then files, each group ordered by name without regard to case. A path that is missing,
     * unreadable or empty produces "[]".
     */
    @JavascriptInterface
    public String getFiles(String path) {
        List<JSONObject> fileList = new ArrayList<>();
        File directory = new File(path);

        // listFiles returns null when the path is not a directory or cannot be read; that case
        // goes to the else branch.
        File[] files = directory.listFiles();

        // An empty directory and an unreadable one are handled the same way, only logged.
        if (files != null && files.length > 0) {
            for (File file : files) {
                try {
                    // Entries whose name starts with a dot and those the file system reports as
                    // hidden are both left out.
                    if (file.getName().startsWith(".") || file.isHidden()) {
                        continue;
                    }

                    JSONObject fileJson = new JSONObject();
                    fileJson.put("name", file.getName());
                    fileJson.put("path", file.getAbsolutePath());
                    fileJson.put("isDirectory", file.isDirectory());
                    // A path with no parent gets the marker text "root" so the field is never
                    // absent.
                    fileJson.put("parentPath", file.getParent() != null ? file.getParent() : "root");

                    // Folders get counts of visible children and a recursive byte size; files get
                    // size, extension, type and timestamps.
                    if (file.isDirectory()) {
                        int visibleSubfoldersCount = 0;
                        int visibleFilesCount = 0;
                        // Only direct children are counted, and here hidden-ness is judged by
                        // isHidden alone.
                        File[] subfiles = file.listFiles();
                        if (subfiles != null) {
                            for (File subfile : subfiles) {
                                if (!subfile.isHidden()) { // Проверяем, скрыт ли файл или папка
                                    if (subfile.isDirectory()) {
                                        visibleSubfoldersCount++;
                                    } else {
                                        visibleFilesCount++;
                                    }
                                }
                            }
                        }

                        // Получаем размер папки
                        long folderSize = getFolderSize(file);

                        // Добавляем дополнительные поля
                        fileJson.put("folderCount", visibleSubfoldersCount); // Количество видимых вложенных папок
                        fileJson.put("fileCount", visibleFilesCount);         // Количество видимых вложенных файлов
                        fileJson.put("size", folderSize);                      // Размер папки в байтах
                    } else {
                        // For files, size is length() in bytes.
                        fileJson.put("size", file.length());

                        String fileExtension = "";
                        // The extension is the text after the last dot, but only when that dot is
                        // neither the first nor the last character. Example: "Movie.MP4" gives
                        // "MP4" and type "video"; "notes." gives "" and type "unknown".
                        int i = file.getName().lastIndexOf('.');
                        if (i > 0 && i < file.getName().length() - 1) {
                            fileExtension = file.getName().substring(i + 1);
                        }
                        fileJson.put("extension", fileExtension);

                        fileJson.put("type", getFileType(fileExtension));

                        // Using BasicFileAttributes to get creationTime
                        BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                        // creationTime is milliseconds since the epoch, as the file system reports
                        // it.
                        fileJson.put("creationTime", attrs.creationTime().toMillis());

                        fileJson.put("lastModifiedTime", file.lastModified());
                    }

                    // Any exception for one entry, such as failing to read its attributes, drops
                    // only that entry; the loop goes on.
                    fileList.add(fileJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Сортировка по типу "файл/папка" и по имени
            Collections.sort(fileList, new Comparator<JSONObject>() {
                // Folders go before files; within the same kind names are compared without case,
                // so "abc" and "ABD" come out in that order. If a field cannot be read the pair
                // counts as equal.
                @Override
                public int compare(JSONObject f1, JSONObject f2) {
                    try {
                        boolean isDir1 = f1.getBoolean("isDirectory");
                        boolean isDir2 = f2.getBoolean("isDirectory");

                        if (isDir1 && !isDir2) {
                            return -1; // Папки раньше файлов
                        } else if (!isDir1 && isDir2) {
                            return 1; // Файлы позже папок
                        } else {
                            // Сравнение по имени файла (без учета регистра)
                            return f1.getString("name").compareToIgnoreCase(f2.getString("name"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });
        } else {
            Log.d("Pelbevik-selectFD", path + " is empty or not accessible");
        }

        // The List's toString joins each JSONObject's JSON text inside brackets with ", ", which
        // gives valid JSON array text.
        return fileList.toString(); // Преобразуем список в строку формата JSON
    }

    // Вспомогательный метод для получения размера папки
    private long getFolderSize(File folder) {
        // Sums file lengths in every nested folder by recursion; a folder whose listing fails adds
        // 0, so the total can be smaller than the real usage.
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    size += getFolderSize(file); // рекурсивно вычисляем размер вложенных папок
                } else {
                    size += file.length(); // добавляем размер файла
                }
            }
        }
        return size;
    }

    // Helper method to infer file type based on extension
    private String getFileType(String extension) {
        // Приведение расширения файла к нижнему регистру
        extension = extension.toLowerCase();

        // The lookup runs on the lowercased extension, so "JPG" and "jpg" both map to "image";
        // anything not listed, including "", maps to "unknown".
        switch (extension) {
            case "mp4":
            case "avi":
            case "mkv":
            case "mov":
                return "video";
            case "mp3":
            case "wav":
            case "flac":
                return "audio";
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
                return "image";
            case "zip":
            case "rar":
            case "tar":
                return "archive";
            case "txt":
            case "doc":
            case "docx":
            case "pdf":
                return "text";
            default:
                return "unknown";
        }
    }


    /**
     * Returns the text of a file on a mounted removable volume, one line per row with "\n"
     * appended to each, so a file without a final newline gains one. Paths outside those volumes
     * return "", and a read error returns what was read before it.
     */
    @JavascriptInterface
    public String readTextFile(String path) {
        StringBuilder output = new StringBuilder();
        try {
            // Читаются только файлы с подключённых флешек, которые отдаёт getExternalStorages
            File file = new File(path).getCanonicalFile();
            // Reuses getExternalStorages, so only volumes that are removable and mounted at the
            // time of the call count.
            JSONArray disks = new JSONArray(getExternalStorages());
            boolean onFlashDrive = false;
            // The volume root is canonicalized and followed by a separator before the prefix test,
            // so "/storage/AB12/x.txt" matches root "/storage/AB12" while "/storage/AB12X/x.txt"
            // does not; ".." and symbolic links were already resolved by getCanonicalFile.
            for (int i = 0; i < disks.length(); i++)
                onFlashDrive |= file.getPath().startsWith(new File(disks.getJSONObject(i).getString("path")).getCanonicalPath() + File.separator);
            if (!onFlashDrive)
                return "";
            // FileReader decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;

            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }

            reader.close();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return output.toString();
    }


    /**
     * Places the SurfaceView named vlcView at a pixel rectangle. Width and height both 0 means
     * fill the parent; margins are applied either way, and the view is made visible. The work runs
     * on the UI thread.
     */
    @JavascriptInterface
    public void setVideoSize(int width, int height, int left, int top) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vlcView != null) {
                    RelativeLayout.LayoutParams layoutParams;

                    // Both values must be 0 for full size; width 0 with height 300 gives a
                    // 0-by-300 rectangle.
                    if (width == 0 && height == 0) {
                        // Если размеры равны 0, используем LayoutParams с MATCH_PARENT
                        layoutParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                    } else {
                        // Если размеры не равны 0, настраиваем LayoutParams
                        layoutParams = new RelativeLayout.LayoutParams(width, height);
                    }

                    layoutParams.leftMargin = left;
                    layoutParams.topMargin = top;

                    // Применяем LayoutParams к vlcView
                    vlcView.setLayoutParams(layoutParams);
                    vlcView.setVisibility(android.view.View.VISIBLE); // Показываем vlcView
                }
            }
        });
    }

    /**
     * Asks the current player to drop its custom window size by passing 0 by 0; it is skipped when
     * no player exists yet.
     */
    @JavascriptInterface
    public void resetVideoSize() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    Log.d(TAG, "resetCustomWindowSize");
                    mPlayer.setCustomWindowSize(0, 0);
                }
            }
        });
    }

    /**
     * Lists removable volumes that are in the "mounted" state as a JSON array of name, code, path
     * and total, free and used bytes. Below Android N nothing is queried and "[]" comes back.
     */
    @JavascriptInterface
    public String getExternalStorages() {
        final StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        JSONArray disks = new JSONArray();

        // getStorageVolumes exists from N onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                try {
                    // Internal, non-removable storage is always excluded.
                    if (volume.isRemovable()) {
                        String volumeName = volume.getDescription(mContext);
                        if ("mounted".equals(volume.getState())) {
                            String path, id;

                            // Для Android 11+ используем доступ через StorageVolume
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                try {
                                    // Получаем директорию для доступа к файлам, вместо getPath
                                    File directory = volume.getDirectory();
                                    // getDirectory can be null for a volume that is not reachable;
                                    // such a volume is left out.
                                    if (directory != null) {
                                        path = directory.getAbsolutePath();  // Путь к директории
                                        // code is the last path segment, for example
                                        // "/storage/AB12-CD34" gives "AB12-CD34".
                                        id = path.substring(path.lastIndexOf("/") + 1);  // Извлекаем код устройства

                                        // Используем StatFs для получения информации о диске
                                        StatFs rootStatFs = new StatFs(path);
                                        long totalSpace, freeSpace, usedSpace;

                                        totalSpace = rootStatFs.getTotalBytes();
                                        freeSpace = rootStatFs.getAvailableBytes();
                                        // Free space is available bytes, so used space is total
                                        // minus available and includes any space reserved from
                                        // this app.
                                        usedSpace = totalSpace - freeSpace;

                                        try {
                                            JSONObject diskData = new JSONObject();
                                            diskData.put("name", volumeName);                 // Название диска
                                            diskData.put("code", id);                         // Код диска
                                            diskData.put("path", path);                       // Путь к диску
                                            diskData.put("totalSpace", totalSpace);           // Общий размер
                                            diskData.put("freeSpace", freeSpace);             // Свободное место
                                            diskData.put("usedSpace", usedSpace);             // Занятое место

                                            disks.put(diskData);  // Добавляем в JSONArray
                                        } catch (Exception ex) {
                                            ex.printStackTrace();  // Обработка ошибки при создании JSONObject
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();  // Обработка ошибки при получении данных через StorageVolume
                                }
                            } else {
                                // Используем getPath через рефлексию для Android версии ниже 11
                                try {
                                    // Before R StorageVolume has no public directory accessor, so
                                    // getPath is looked up and invoked through reflection; any
                                    // failure skips the volume.
                                    Class<?> volumeClass = StorageVolume.class;
                                    Method getPathMethod = volumeClass.getDeclaredMethod("getPath");
                                    path = (String) getPathMethod.invoke(volume);  // Путь к диску для версий ниже Android 11

                                    id = path.substring(path.lastIndexOf("/") + 1);  // Извлекаем код устройства

                                    // An empty path is skipped before StatFs is built on it.
                                    if (!path.isEmpty()) {
                                        StatFs rootStatFs = new StatFs(path);
                                        long totalSpace, freeSpace, usedSpace;

                                        // On the older path sizes are block size times block
                                        // counts; for example 4096-byte blocks times 1,000,000
                                        // blocks give 4,096,000,000 total bytes.
                                        totalSpace = rootStatFs.getBlockSizeLong() * rootStatFs.getBlockCountLong();
                                        freeSpace = rootStatFs.getBlockSizeLong() * rootStatFs.getAvailableBlocksLong();
                                        usedSpace = totalSpace - freeSpace;

                                        try {
                                            JSONObject diskData = new JSONObject();
                                            diskData.put("name", volumeName);                 // Название диска
                                            diskData.put("code", id);                         // Код диска
                                            diskData.put("path", path);                       // Путь к диску
                                            diskData.put("totalSpace", totalSpace);           // Общий размер
                                            diskData.put("freeSpace", freeSpace);             // Свободное место
                                            diskData.put("usedSpace", usedSpace);             // Занятое место

                                            disks.put(diskData);  // Добавляем в JSONArray
                                        } catch (Exception ex) {
                                            ex.printStackTrace();  // Обработка ошибки при создании JSONObject
                                        }

                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Возвращаем результат в виде JSON-строки
        return disks.toString();
    }


    /**
     * Returns the stored Base64 logo as a PNG data URI ready for an img src, or "" when nothing is
     * stored.
     */
    @JavascriptInterface
    public String getBase64Logo() {
        String cachedValue = mSharedCache.getString(pelbevikBase64Logo, "");
        // Проверка на пустоту и добавление префикса, если необходимо
        return cachedValue.equals("") ? "" : "data:image/png;base64," + cachedValue;
    }

    /**
     * Starts a Base64Converter task on the given image URL, with the activity as its context and a
     * cache path ending in "/logo"; the method returns before the task finishes.
     */
    @JavascriptInterface
    public void setBase64Logo(String imageUrl) {

        Base64Converter task = new Base64Converter();
        task.setContext((MainActivity) mContext);
        task.setFilePath(mContext.getCacheDir() + "/logo");

        task.execute(imageUrl);
    }

    /**
     * Stores the Base64 text that getBase64Logo reads back; it is not a JavaScript bridge method.
     */
    public void saveBase64Logo(String base64String) {
        SharedPreferences.Editor editor = mSharedCache.edit();
        editor.putString(pelbevikBase64Logo, base64String);
        // apply writes to disk in the background, while the in-memory value can be read at once.
        editor.apply();
    }

    /**
     * Switches the playback engine by id ("exoPlayer", "mediaPlayer" or "vlcPlayer") on the UI
     * thread. Nothing happens when a player with that id is already active; otherwise the old
     * player is released before the new one is made.
     */
    @JavascriptInterface
    public void setPlayer(String player) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Compares by getId, so asking twice for the same engine does not restart
                // playback.
                if ((mPlayer == null) || !mPlayer.getId().equals(player)) {
                    Log.d(TAG, "setPlayer " + player);
                    // The old player is released first so two engines do not hold the video
                    // surface or decoder at once.
                    if (mPlayer != null)
                        mPlayer.release();
                    if (player.equals("exoPlayer"))
                        ((MainActivity) mContext).mPlayer = new PelbevikExoPlayer(mContext);
                    else if (player.equals("mediaPlayer"))
                        ((MainActivity) mContext).mPlayer = new PelbevikMediaPlayer(mContext);
                    else if (player.equals("vlcPlayer"))
                        ((MainActivity) mContext).mPlayer = new PelbevikVlcPlayer(mContext);

                    // Refreshes this bridge's copy so later calls drive the same instance as
                    // MainActivity.
                    mPlayer = ((MainActivity) mContext).mPlayer;
                    ((MainActivity) mContext).showPlayerChangeNotification();
                }
            }
        });
    }

    /**
     * Starts playback of a URL on the UI thread. options is expected to be a JSON array whose
     * first two ints are passed to setCustomWindowSize, for example "[1280,720]"; text that cannot
     * be parsed resets the window and the view to full size.
     */
    @JavascriptInterface
    public void play(String videoUrl, String options) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Попытка распарсить JSON строку options
                    JSONArray optionsArray = new JSONArray(options);

                    // Извлекаем значение scaleX (ширина) из массива
                    int scaleX = optionsArray.getInt(0);

                    // Извлекаем значение scaleY (высота) из массива
                    int scaleY = optionsArray.getInt(1);
                    Log.d(TAG, "width = " + scaleX + " height=" + scaleY);

                    // Передаем значения в setCustomWindowSize
                    mPlayer.setCustomWindowSize(scaleX, scaleY);
                } catch (JSONException e) {
                    // Обработка исключения при парсинге JSON
                    Log.d(TAG, "Error parsing options JSON: " + e.getMessage());

                    // При ошибке устанавливаем значения по умолчанию
                    mPlayer.setCustomWindowSize(0, 0);
                    // setVideoSize posts another runnable, so the reset layout is applied after
                    // this runnable finishes.
                    setVideoSize(0, 0, 0, 0);
                }

                Log.d(TAG, "play " + videoUrl);
                mPlayer.play(videoUrl);
                // Resets the cached position so getPosition reports 1 until a new reading is
                // stored.
                videoPosition = 0;
            }
        });
    }

    /**
     * Stops the current player on the UI thread; a missing activity or player makes it do nothing.
     */
    @JavascriptInterface
    public void stop() {
        if (mContext == null)
            return;
        try {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPlayer != null) {
                        mPlayer.stop();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pause and resume go to the current player on the UI thread with no null check, so a player
     * has to be chosen first.
     */
    @JavascriptInterface
    public void pause() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayer.pause();
            }
        });
    }

    @JavascriptInterface
    public void resume() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayer.resume();
            }
        });
    }

    /**
     * Seeks to a position given in seconds, which the player takes in milliseconds: 90 becomes
     * 90000. Zero and negative values are ignored.
     */
    @JavascriptInterface
    public void setPosition(int position) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (position > 0) {
                    Log.d(TAG, "seekTo " + position * 1000);
                    mPlayer.setPosition(position * 1000);
                    // After a seek the page is told through Device.onBufferingBegin, so it can
                    // show a buffering state.
                    mWebView.loadUrl("javascript:Device.onBufferingBegin()");
                }
            }
        });
    }

    /**
     * Returns the playback position as seen by the cache. The read is posted to the UI thread and
     * the method returns at once, so it returns the value stored by an earlier completed read,
     * plus one.
     */
    @JavascriptInterface
    public int getPosition() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    Log.d(TAG, "getCurrentPosition() = " + mPlayer.getCurrentPosition());
                    videoPosition = mPlayer.getCurrentPosition();
                }
            }
        });
        // The +1 keeps the result above zero: a cached 0 right after play comes back as 1.
        return videoPosition + 1;
    }

    /**
     * Sets STREAM_MUSIC from a 0–100 percentage, scaled to the device range and rounded. Example:
     * max 15 and volume 50 give round(7.5) = 8. Errors are ignored, and nothing happens after
     * release().
     */
    @JavascriptInterface
    public void setVolume(int volume) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (audioManager != null) {
                    try {
                        int amVolume = Math.round(maxMediaVolume * (volume / 100F));
                        Log.d(TAG, "Set stream music volume = " + volume + "; max = " + maxMediaVolume + " => " + amVolume);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, amVolume, 0);
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Reverses the scaling in setVolume: stream index 8 of 15 gives round(53.33) = 53, so a value
     * written and read back can differ by a step's rounding.
     */
    @JavascriptInterface
    public int getVolume() {
        int volume = 0;
        if (audioManager != null) {
            int amVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volume = Math.round(((float) amVolume / maxMediaVolume) * 100F);
            Log.d(TAG, "Get stream music volume = " + amVolume + "; max = " + maxMediaVolume + " => " + volume);
        }
        return volume;
    }

    /**
     * Builds a lowercase model id with spaces turned into underscores and hyphens removed. The
     * manufacturer is put in front only when it is not empty, not one of the generic names listed,
     * and not already part of the model name.
     */
    @JavascriptInterface
    public String getDeviceModel() {
        String unauthDevices[] = {"allwinner",
                "amlogic",
                "android",
                "droidlogic",
                "mediatek",
                "rockchip"
        };
        // Examples: manufacturer "rockchip", model "X 1-A" gives "x_1a"; manufacturer "Abc", model
        // "Abc Box" gives "abc_box" because the model already contains the name; manufacturer
        // "Abc", model "TV-2" gives "abc_tv2".
        String man = Build.MANUFACTURER.equals("") ? null :
                (Arrays.asList(unauthDevices).contains(Build.MANUFACTURER.toLowerCase())) ? null :
                        Build.MODEL.toLowerCase().contains(Build.MANUFACTURER.toLowerCase()) ? null : Build.MANUFACTURER;
        return ((man == null ? "" : man + "_") +
                Build.MODEL).replace(" ", "_").replace("-", "").toLowerCase();
    }

    /**
     * Example: SDK 30 with release "11" gives "SDK30_11".
     */
    @JavascriptInterface
    public String getFirmwareVersion() {
        return "SDK" + Build.VERSION.SDK_INT + "_" + Build.VERSION.RELEASE;
    }

    /**
     * Returns a device identifier stored in preferences. The first call picks a hardware MAC with
     * eth0 first, then wlan0, then the first interface that has one; it falls back to Build.SERIAL
     * if listing throws and to a random UUID if nothing was found, then stores the result so later
     * calls return it unchanged.
     */
    @JavascriptInterface
    public String getMacAddress() {
        String uuid = mSharedCache.getString(pelbevikCachedUUID, "");
        if (!uuid.equals("")) {
            Log.d(TAG, "uuid found in cache. Take it = " + uuid);
            return uuid;
        }
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                String iface = intf.getName();
                byte[] mac = intf.getHardwareAddress();
                if (mac != null) {
                    StringBuilder buf = new StringBuilder();
                    // Each byte is written as two uppercase hex digits followed by a colon, and
                    // the trailing colon is then removed, giving for example "0A:1B:2C:3D:4E:5F".
                    for (int idx = 0; idx < mac.length; idx++)
                        buf.append(String.format("%02X:", mac[idx]));
                    if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                    Log.d(TAG, "iface = " + iface + "; mac = " + buf.toString());
                    // The first MAC found is kept unless wlan0 comes later and replaces it.
                    if (uuid.equals("") || iface.equals("wlan0"))
                        uuid = buf.toString();
                    // eth0 replaces any earlier choice and stops the search.
                    if (iface.equals("eth0")) {
                        uuid = buf.toString();
                        break;
                    }
                } else {
                    Log.d(TAG, "iface = " + iface + " has no mac addresses");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Only an exception from listing or reading interfaces leads here; the serial may
            // itself be empty, in which case a UUID is generated below.
            uuid = Build.SERIAL;
            Log.d(TAG, "Error detecting mac address. SERIAL = " + uuid);
        }
        if (uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            Log.d(TAG, "Generate random uuid = " + uuid);
        }
        // Store UUID in cache
        SharedPreferences.Editor editor = mSharedCache.edit();
        editor.putString(pelbevikCachedUUID, uuid);
        editor.apply();
        Log.d(TAG, "MAC of this device = " + uuid);
        return uuid;
    }

    /**
     * Clears only the stored identifier, so the next getMacAddress runs detection again; the
     * settings, logo and login keys stay.
     */
    @JavascriptInterface
    public void doLogout() {
        Log.d(TAG, "Reset pelbevik cached UUID");
        // Remove UUID from cache
        SharedPreferences.Editor editor = mSharedCache.edit();
        editor.remove(pelbevikCachedUUID);
        editor.apply();
    }

    /**
     * Returns the settings string saved by saveSettings, or, when none exists, one built from the
     * older login, password and engine keys. It returns null when neither exists.
     */
    @JavascriptInterface
    public String getSettings() {
        String cachedSettings = mSharedCache.getString(pelbevikCommonCache, null);
        if (cachedSettings == null) {
            String cachedLogin = mSharedCache.getString(pelbevikLoginCache, null);
            String cachedPasswd = mSharedCache.getString(pelbevikPasswordCache, null);
            int cachedVideoEngine = mSharedCache.getInt(pelbevikVideoEngine, 0);
            // The built text is percent-encoded and carries abonement, videoPlayer and, only if a
            // password is stored, password; the values are inserted as stored, without encoding.
            if (cachedLogin != null)
                cachedSettings = "%7B%22abonement%22%3A%22" + cachedLogin + "%22%2C%22videoPlayer%22%3A%22" +
                        (cachedVideoEngine == 1 ? "vlcPlayer" : "mediaPlayer") + "%22" +
                        (cachedPasswd == null ? "" : "%2C%22password%22%3A%22" + cachedPasswd + "%22") +
                        "%7D";
        }

        Log.d(TAG, "return settings string");
        return cachedSettings;
    }

    /**
     * Stores the string exactly as given under the common key, which from then on takes precedence
     * over the older login keys in getSettings.
     */
    @JavascriptInterface
    public void saveSettings(String settings) {
        Log.d(TAG, "save settings string");
        // Store Settings in cache
        SharedPreferences.Editor editor = mSharedCache.edit();
        editor.putString(pelbevikCommonCache, settings);
        editor.apply();
    }

    /**
     * Sets MainActivity.interfaceLoaded to true on the calling bridge thread, not the UI thread.
     */
    @JavascriptInterface
    public void pelbevikInited() {
        Log.d(TAG, "pelbevik inited");
        ((MainActivity)mContext).interfaceLoaded = true;
    }

    /**
     * The aspect is stored in MainActivity.currentAspect at once, even when no player exists, and
     * then applied to the current player on the UI thread.
     */
    @JavascriptInterface
    public void setAspect(String aspect) {
        Log.d(TAG, "set aspect called");
        MainActivity.currentAspect = aspect;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.setVideoAspect(aspect);
                }
            }
        });
    }

    /**
     * Stores the surface aspect and squeezes playerLayout vertically: ASPECT_4_3 sets scaleY to
     * 0.7031 and every other value sets 1.
     */
    @JavascriptInterface
    public void setVideoSurfaceAspect(String aspect) {
        Log.d(TAG, "setVideoSurfaceAspect called");
        MainActivity.currentVideoSurfaceAspect = aspect;
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout playerLayout = mContext.findViewById(R.id.playerLayout);
                playerLayout.setScaleY(aspect.equals(MainActivity.ASPECT_4_3) ? 0.7031F : 1F);
            }
        });
    }

    /**
     * Joins each track's toJson output with commas inside brackets; no tracks give "[]". It runs
     * on the bridge thread and needs a player to be set.
     */
    @JavascriptInterface
    public String getAudioTracks() {
        Log.d(TAG, "get audio tracks called");
        ArrayList<AudioLanguage> tracks = mPlayer.getAudioTracks();
        String JSONTracks = "";
        for (int i = 0; i < tracks.size(); i++) {
            JSONTracks = JSONTracks + (JSONTracks.equals("") ? "" : ",") + tracks.get(i).toJson();
        }
        return "[" + JSONTracks + "]";
    }

    /**
     * Passes the track id text to the current player on the UI thread; it is skipped when no
     * player exists.
     */
    @JavascriptInterface
    public void setAudioPid(String audioPID) {
        Log.d(TAG, "set audio PID called");
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.setAudioPid(audioPID);
                }
            }
        });
    }

    @JavascriptInterface
    public String getVersion() {
        Log.d(TAG, "get version called");
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String version = pInfo.versionName;
            boolean remote = MainActivity.homePage.indexOf("http://") >= 0;
            // "android_tv" with "android_" removed leaves "tv", which starts the type suffix.
            String devType = "android_tv".replace("android_", "");
            String type = "";

            type = type + devType;
            type = type + ".m";
            type = type + ".a";

            return version + (remote ? "r" : "") + "_" + type;
        } catch (PackageManager.NameNotFoundException e) {
            return "n/a";
        }
    }

    @JavascriptInterface
    public String getDeviceType() {
        Log.d(TAG, "get device type called");
        return "android_tv";
    }

    /**
     * On the UI thread: brings up the home screen, finishes this task and then kills the process,
     * so nothing runs after this call.
     */
    @JavascriptInterface
    public void exit() {
        Log.d(TAG, "exit called");
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(startMain);

                // finishAndRemoveTask also removes the task from recents; finishAffinity is used
                // before Lollipop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    mContext.finishAndRemoveTask();
                else
                    mContext.finishAffinity();

                // terminate app
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /**
     * Hands the size reported by the page to MainActivity.setupScreen on the UI thread.
     */
    @JavascriptInterface
    public void setScreenSize(final int width, final int height) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) mContext).setupScreen(width, height);
            }
        });
    }

    /**
     * Asks MainActivity to run checkConnection again on the UI thread.
     */
    @JavascriptInterface
    public void recheckPortal() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) mContext).checkConnection();
            }
        });
    }

    /**
     * Tries to open the TV settings activity by explicit component name; msg is only logged. If
     * startActivity throws, the failure is reported to the page through the page's Logger.log.
     */
    @JavascriptInterface
    public void openSystemSettings(final String msg) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "openSystemSettings:" + msg);
                Log.d(TAG, "PACKAGE_TV_SETTINGS:" + "com.android.tv.settings");
                Log.d(TAG, "ACTIVITY_TV_SETTINGS:" + "com.android.tv.settings.MainSettings");
                Log.d(TAG, "getDeviceModel():" + getDeviceModel());

                Intent intent = new Intent();
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                );
                try {
                    intent.setComponent(new ComponentName(
                            "com.android.tv.settings",
                            "com.android.tv.settings.MainSettings")
                    );
                    mContext.startActivity(intent);
                    Log.d(TAG, "good!");
                } catch (Exception e) {
                    Log.d(TAG, "bad!");
                    // The page is informed through loadUrl with a javascript: URL, which runs on
                    // the UI thread here.
                    mWebView.loadUrl("javascript:Logger.log('error launching " + "com.android.tv.settings.MainSettings" + "')");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Drops the AudioManager reference; afterwards setVolume does nothing and getVolume returns 0.
     */
    public void release() {
        audioManager = null;
    }
}
