/*
 * Helpers shared by the widgets: MD5 hex keys, text files in the app's cache directory, time
 * formatting and plain HTTP GETs. loadConfigServer ties these together: it reads the config URL
 * with readUrl on a background thread, stores the body with saveCacheFile under md5("config.xml"),
 * and then calls the listener on the main thread.
 */
package com.elbelix.launcher.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, …) reads the digest as a positive number, and %032x pads it with
            // leading zeros, so a digest whose first byte is 0 still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getCacheFile(Context context, String key) {
        File file = new File(context.getCacheDir(), key);
        try {
            // Null both when the file is missing and when reading it fails.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // Written whole, then renamed, so that a reader never sees half a file.
    public static void saveCacheFile(Context context, String key, String text) {
        File file = new File(context.getCacheDir(), key);
        File part = new File(context.getCacheDir(), key + ".part");
        // If the write fails, the method returns before the rename, so any earlier file under key
        // stays as it was.
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        part.renameTo(file);
    }

    public static String getTime(TimeZone timeZone, long millis, String pattern) {
        // A new formatter on each call, with the pattern read in the default locale and the time
        // shown in the given zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    // Fetches the config from the config server, caches it and reports back on the main thread.
    public static void loadConfigServer(Context context, ResultListener listener) {
        String server = SharedPrefs.getInstance().getConfigServer();
        // With no config server set, nothing runs and the listener is not called.
        if (TextUtils.isEmpty(server)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                String json = readUrl(server + "config.xml");
                // The listener is called only after a successful fetch, once the cache is written,
                // so it can read the new file.
                if (json != null) {
                    saveCacheFile(context, md5("config.xml"), json);
                    new Handler(Looper.getMainLooper()).post(listener::onResult);
                }
            }
        }.start();
    }

    // The body of a successful GET, or null.
    public static String readUrl(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Both connecting and each read give up after 10 s, which raises an IOException and so
            // returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    return body.toString("UTF-8");
                }
            } finally {
                // Runs on every path, including the non-200 return and a failed read.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
