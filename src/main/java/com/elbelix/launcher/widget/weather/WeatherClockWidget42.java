/*
 * Keeps a 4x2 home-screen widget that shows an analog clock, the current weather and the next four
 * forecast hours, and records which stored ThemeWidget entry belongs to each placed instance.
 * onUpdate pairs the instance id with a pending or default entry in SharedPrefs, makes sure a
 * config file is cached, then calls redrawWidgets, which draws each instance that has an entry.
 * drawWidget fills one RemoteViews from cached weather data and pushes it, while an asset-image
 * callback and a background thread later edit and push that same RemoteViews object under a lock.
 * onDeleted drops stored entries when instances are removed.
 */
package com.elbelix.launcher.widget.weather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.elbelix.launcher.MainActivity;
import com.elbelix.launcher.SplashActivity;
import com.elbelix.launcher.service.NetworkChangeReceiver;
import com.elbelix.launcher.util.ConfigWidget;
import com.elbelix.launcher.util.ResultListener;
import com.elbelix.launcher.util.SharedPrefs;
import com.elbelix.launcher.util.ThemeWidget;
import com.elbelix.launcher.util.Utils;
import com.elbelix.launcher.widget.ClockAnalogWidget22;
import com.elbelix.launcher.widget.weather.obj.CurrentData;
import com.elbelix.launcher.widget.weather.obj.Forecast;
import com.elbelix.launcher.widget.weather.obj.Hourly;
import com.melvitia.wowpigtheme.one.R;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * App-widget provider with no instance state; every drawing method is static and reads shared
 * state from SharedPrefs and the weather caches, so redrawWidgets can also be called from outside
 * the provider.
 */
public class WeatherClockWidget42 extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        try {
            // Only the first id in the array is paired with an entry; the remaining ids in this
            // broadcast are still drawn later because redrawWidgets asks the manager for all
            // instance ids.
            int appWidgetId = appWidgetIds[0];
            ThemeWidget addWidgetWeather = SharedPrefs.getInstance().getAddWidgetWeather();
            List<ThemeWidget> listWidgetWeather = SharedPrefs.getInstance().getListWidgetWeather();

            // When a pending entry is waiting, every earlier entry for this id is removed first,
            // so the id appears once in the list after the pending entry is appended; the i--
            // keeps the index on the element that shifted into the removed slot.
            if (addWidgetWeather != null && listWidgetWeather != null && listWidgetWeather.size() > 0) {
                for (int i = 0; i < listWidgetWeather.size(); i++) {
                    if (listWidgetWeather.get(i).getAppWidgetId() == appWidgetId) {
                        listWidgetWeather.remove(i);
                        i--;
                    }
                }
            }

            // With no pending entry, for example an instance placed straight from the system
            // widget picker, a default entry is built only if the id is not listed yet. If the id
            // is already listed, addWidgetWeather stays null and the list is left as it is.
            if (addWidgetWeather == null) {
                boolean isExist = false;
                for (int i = 0; i < listWidgetWeather.size(); i++) {
                    if (listWidgetWeather.get(i).getAppWidgetId() == appWidgetId) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    addWidgetWeather = new ThemeWidget();
                    addWidgetWeather.setType("clock_weather");
                    addWidgetWeather.setCode(MainActivity.CODE_APP + "0");
                    addWidgetWeather.setSize("4x2");
                }
            }

            // The pending entry is consumed here: it gets the id, is saved into the list, and the
            // pending slot is cleared so the next onUpdate does not pair it with a second
            // instance. Any exception in the pairing is printed and drawing still goes ahead.
            if (addWidgetWeather != null) {
                addWidgetWeather.setAppWidgetId(appWidgetId);
                listWidgetWeather.add(addWidgetWeather);
                SharedPrefs.getInstance().setListWidgetWeather(listWidgetWeather);
                SharedPrefs.getInstance().setAddWidgetWeather(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A cached config that is empty or does not begin with "{" is treated as missing, and
        // drawing waits until the server load reports a result.
        String key = Utils.md5("config.xml");
        String json = Utils.getCacheFile(context, key);
        if (TextUtils.isEmpty(json) || !json.startsWith("{")) {
            Utils.loadConfigServer(context, new ResultListener() {
                @Override
                public void onResult() {
                    redrawWidgets(context);
                }
            });
        } else {
            redrawWidgets(context);
        }
    }

    /**
     * Redraws every placed instance of this provider. An instance whose id has no matching entry
     * in the stored list is skipped, so it keeps whatever it showed before.
     */
    public static void redrawWidgets(Context context) {
        // Called with both trailing arguments null, and before the instance check, so it runs even
        // when no instance of this widget exists.
        WeatherUtil.loadMyLocation(context.getApplicationContext(), null, null);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, WeatherClockWidget42.class);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            // The network receiver is registered only when at least one instance is on screen.
            NetworkChangeReceiver.registerNetworkReceiver(context.getApplicationContext());

            List<ThemeWidget> listWidgetWeather = SharedPrefs.getInstance().getListWidgetWeather();
            for (final int appWidgetId : appWidgetIds) {
                ThemeWidget themeWidget = null;
                for (int i = 0; i < listWidgetWeather.size(); i++) {
                    if (listWidgetWeather.get(i).getAppWidgetId() == appWidgetId) {
                        themeWidget = listWidgetWeather.get(i);
                        break;
                    }
                }
                if (themeWidget != null) {
                    drawWidget(context, appWidgetId, themeWidget);
                }
            }
        }
    }

    /**
     * Builds and pushes the views for one instance. Control splits three ways: the synchronous
     * weather text, an asset-load callback that adds the background and clock, and a background
     * thread that applies config text colours or reloads the config and calls this method again.
     */
    private static void drawWidget(Context context, final int appWidgetId, final ThemeWidget themeWidget) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_weather_clock_42);

        Intent launchIntent = new Intent(context.getApplicationContext(), SplashActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // Request code 0 with FLAG_UPDATE_CURRENT gives every instance the same PendingIntent;
        // FLAG_IMMUTABLE is needed for PendingIntents on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(context.getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (pi != null) {
            remoteViews.setOnClickPendingIntent(R.id.widget_weather_all, pi);
        }

        // The background bitmap arrives asynchronously, so it, the analog clock views and a
        // further updateAppWidget call are applied in the callback instead of in the flow below.
        Glide.with(context).asBitmap().load("file:///android_asset/weather/widget_weather_bg_42.png")
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        // The lock is needed because the background thread below also edits and
                        // pushes this same RemoteViews object; holding it keeps one side's edits
                        // from mixing with the other side's push.
                        synchronized (remoteViews) {
                            remoteViews.setImageViewBitmap(R.id.widget_weather_bg, bitmap);
                            drawClockAnalog(context, remoteViews, appWidgetId, themeWidget.getCode());
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });

        // Each cache lookup is first tried with the flag true, and falls back to the flag false
        // only when that returns null.
        CurrentData currentDataCache = WeatherUtil.getCurrentDataCache(context, CacheWeather.getMyLocationSumLatLon(context), true);
        if (currentDataCache == null) {
            currentDataCache = WeatherUtil.getCurrentDataCache(context, CacheWeather.getMyLocationSumLatLon(context), false);
        }
        Forecast forecastCache = WeatherUtil.getForecastCache(context, CacheWeather.getMyLocationSumLatLon(context), true);
        if (forecastCache == null) {
            forecastCache = WeatherUtil.getForecastCache(context, CacheWeather.getMyLocationSumLatLon(context), false);
        }

        try {
            // Both caches must be present. Otherwise only the no-data label is shown and the
            // method returns before any updateAppWidget call here, so these visibility changes
            // reach the screen only when the image callback pushes the same object.
            if (currentDataCache == null || forecastCache == null) {
                remoteViews.setViewVisibility(R.id.widget_weather_tvNoData, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_weather_content, View.GONE);
                return;
            }

            remoteViews.setViewVisibility(R.id.widget_weather_tvNoData, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_weather_content, View.VISIBLE);

            // The location label defaults to the name in the weather data and is replaced by the
            // address lookup only when that lookup returns a non-empty string. Any exception in
            // the lookup, such as a location array shorter than two items, keeps the default.
            String name = currentDataCache.getName();
            try {
                String[] myLocation = CacheWeather.getMyLocation(context);
                String addressString = WeatherUtil.getAddressString(context, myLocation[0], myLocation[1]);
                if (!TextUtils.isEmpty(addressString)) {
                    name = addressString;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            remoteViews.setTextViewText(R.id.widget_weather_tvLocation, name);
            // Temperatures are shown as the raw value with a degree sign appended, so a value of
            // 31 becomes "31°".
            remoteViews.setTextViewText(R.id.widget_weather_tvTemp, currentDataCache.getMain().getTemp() + "°");
            remoteViews.setImageViewResource(R.id.widget_weather_ivStatus, currentDataCache.getWeather().get(0).getIcon());
            try {
                // Capitalises only the first letter of the description, so "light rain" becomes
                // "Light rain". An empty description makes substring(0, 1) throw, and the status
                // text is then left unchanged.
                remoteViews.setTextViewText(R.id.widget_weather_tvStatus, currentDataCache.getWeather().get(0).getDescription().substring(0, 1).toUpperCase() + currentDataCache.getWeather().get(0).getDescription().substring(1));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("WeatherClock42 0", e.toString());
            }
            // The line is built from the current-data max and min, for example "H:33° L:24°".
            remoteViews.setTextViewText(R.id.widget_weather_tvMaxMin, "H:" + currentDataCache.getMain().getTemp_max() + "° L:" + currentDataCache.getMain().getTemp_min() + "°");

            // init is called before getHourlies is read.
            forecastCache.init();
            ArrayList<Hourly> hourlies = forecastCache.getHourlies();
            // Each of the four hour slots shows forecast entry 0 to 3 when the list has that many
            // items. A missing slot gets empty text and image resource -1.
            if (hourlies.size() > 0) {
                Hourly hourly = hourlies.get(0);
                // The forecast time-zone offset is in seconds and the hourly dt is in epoch
                // seconds; both are turned into milliseconds. For example, an offset of 25200
                // gives 25,200,000 ms, a GMT+7 zone, and the time is formatted with the pattern
                // "kk".
                SimpleTimeZone simpleTimeZone = new SimpleTimeZone(forecastCache.getTimeZone() * 1000, "GMT");
                remoteViews.setTextViewText(R.id.widget_weather_hour0_tvTime, Utils.getTime(simpleTimeZone, hourly.getDt() * 1000L, "kk"));
                remoteViews.setImageViewResource(R.id.widget_weather_hour0_ivStatus, hourly.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_hour0_tvTemp, hourly.getMain().getTemp() + "°");
            } else {
                remoteViews.setTextViewText(R.id.widget_weather_hour0_tvTime, "");
                remoteViews.setImageViewResource(R.id.widget_weather_hour0_ivStatus, -1);
                remoteViews.setTextViewText(R.id.widget_weather_hour0_tvTemp, "");
            }
            if (hourlies.size() > 1) {
                Hourly hourly = hourlies.get(1);
                SimpleTimeZone simpleTimeZone = new SimpleTimeZone(forecastCache.getTimeZone() * 1000, "GMT");
                remoteViews.setTextViewText(R.id.widget_weather_hour1_tvTime, Utils.getTime(simpleTimeZone, hourly.getDt() * 1000L, "kk"));
                remoteViews.setImageViewResource(R.id.widget_weather_hour1_ivStatus, hourly.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_hour1_tvTemp, hourly.getMain().getTemp() + "°");
            } else {
                remoteViews.setTextViewText(R.id.widget_weather_hour1_tvTime, "");
                remoteViews.setImageViewResource(R.id.widget_weather_hour1_ivStatus, -1);
                remoteViews.setTextViewText(R.id.widget_weather_hour1_tvTemp, "");
            }
            if (hourlies.size() > 2) {
                Hourly hourly = hourlies.get(2);
                SimpleTimeZone simpleTimeZone = new SimpleTimeZone(forecastCache.getTimeZone() * 1000, "GMT");
                remoteViews.setTextViewText(R.id.widget_weather_hour2_tvTime, Utils.getTime(simpleTimeZone, hourly.getDt() * 1000L, "kk"));
                remoteViews.setImageViewResource(R.id.widget_weather_hour2_ivStatus, hourly.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_hour2_tvTemp, hourly.getMain().getTemp() + "°");
            } else {
                remoteViews.setTextViewText(R.id.widget_weather_hour2_tvTime, "");
                remoteViews.setImageViewResource(R.id.widget_weather_hour2_ivStatus, -1);
                remoteViews.setTextViewText(R.id.widget_weather_hour2_tvTemp, "");
            }
            if (hourlies.size() > 3) {
                Hourly hourly = hourlies.get(3);
                SimpleTimeZone simpleTimeZone = new SimpleTimeZone(forecastCache.getTimeZone() * 1000, "GMT");
                remoteViews.setTextViewText(R.id.widget_weather_hour3_tvTime, Utils.getTime(simpleTimeZone, hourly.getDt() * 1000L, "kk"));
                remoteViews.setImageViewResource(R.id.widget_weather_hour3_ivStatus, hourly.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_hour3_tvTemp, hourly.getMain().getTemp() + "°");
            } else {
                remoteViews.setTextViewText(R.id.widget_weather_hour3_tvTime, "");
                remoteViews.setImageViewResource(R.id.widget_weather_hour3_ivStatus, -1);
                remoteViews.setTextViewText(R.id.widget_weather_hour3_tvTemp, "");
            }

            // This first push shows the weather content without waiting for the background image
            // or the config colours.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

            new Thread() {
                @Override
                public void run() {
                    // Wait up to 10 seconds for a cached config before falling back to the server.
                    String key = Utils.md5("config.xml");
                    String json = null;
                    for (int i = 0; i < 20; i++) {
                        json = Utils.getCacheFile(context, key);
                        if (json != null && json.length() > 10 && json.startsWith("{")) {
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                    }
                    // isLoad ends up true when the cached JSON is missing, too short or not an
                    // object, when parsing throws, or when isDataGoodOK rejects the parsed config.
                    boolean isLoad = false;
                    if (json == null || json.length() < 10 || !json.startsWith("{")) {
                        isLoad = true;
                    }

                    ConfigWidget configWidget = null;
                    if (!isLoad) {
                        try {
                            configWidget = new Gson().fromJson(json, ConfigWidget.class);
                            isLoad = !configWidget.isDataGoodOK();
                        } catch (Exception e) {
                            isLoad = true;
                            e.printStackTrace();
                        }
                    }

                    if (isLoad) {
                        // After a server load the whole instance is redrawn through drawWidget,
                        // which builds a fresh RemoteViews and starts another thread of this kind.
                        Utils.loadConfigServer(context, new ResultListener() {
                            @Override
                            public void onResult() {
                                drawWidget(context, appWidgetId, themeWidget);
                            }
                        });
                    } else {
                        // The single colour string from the config, for example "#FFFFFF", is
                        // parsed with Color.parseColor and applied to all twelve text views. The
                        // status icons and the no-data label keep their layout colours.
                        if (configWidget != null && configWidget.isDataGoodOK()) {
                            synchronized (remoteViews) {
                                remoteViews.setTextColor(R.id.widget_weather_tvLocation, Color.parseColor(configWidget.getColor_text_weather()));
                                remoteViews.setTextColor(R.id.widget_weather_tvTemp, Color.parseColor(configWidget.getColor_text_weather()));
                                remoteViews.setTextColor(R.id.widget_weather_tvStatus, Color.parseColor(configWidget.getColor_text_weather()));
                                remoteViews.setTextColor(R.id.widget_weather_tvMaxMin, Color.parseColor(configWidget.getColor_text_weather()));

                                remoteViews.setTextColor(R.id.widget_weather_hour0_tvTime, Color.parseColor(configWidget.getColor_text_weather()));
                                remoteViews.setTextColor(R.id.widget_weather_hour0_tvTemp, Color.parseColor(configWidget.getColor_text_weather()));
                                remoteViews.setTextColor(R.id.widget_weather_hour1_tvTime, Color.parseColor(configWidget.getColor_text_weather()));
                                remoteViews.setTextColor(R.id.widget_weather_hour1_tvTemp, Color.parseColor(configWidget.getColor_text_weather()));
                                remoteViews.setTextColor(R.id.widget_weather_hour2_tvTime, Color.parseColor(configWidget.getColor_text_weather()));
                                remoteViews.setTextColor(R.id.widget_weather_hour2_tvTemp, Color.parseColor(configWidget.getColor_text_weather()));
                                remoteViews.setTextColor(R.id.widget_weather_hour3_tvTime, Color.parseColor(configWidget.getColor_text_weather()));
                                remoteViews.setTextColor(R.id.widget_weather_hour3_tvTemp, Color.parseColor(configWidget.getColor_text_weather()));

                                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            }
                        }
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("WeatherClock42", e.toString());
        }
    }

    /**
     * All four image paths point into the calendar_analog_0 asset folder. The code argument is
     * passed through but does not change which assets are used.
     */
    private static void drawClockAnalog(Context context, RemoteViews remoteViews, int appWidgetId, String code) {
        String bgUrl = "file:///android_asset/" + "calendar_analog_0" + "/clock_bg.png";
        String hourUrl = "file:///android_asset/" + "calendar_analog_0" + "/widget_kim_gio.png";
        String minuteUrl = "file:///android_asset/" + "calendar_analog_0" + "/widget_kim_phut.png";
        String secondUrl = "file:///android_asset/" + "calendar_analog_0" + "/widget_kim_giay.png";

        // Android 12 (API 31) and later, and the earlier versions, use separate clock-drawing
        // helpers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ClockAnalogWidget22.setClockAnalogOnWidget_SDK_31(context, remoteViews, appWidgetId, bgUrl, hourUrl, minuteUrl, secondUrl);
        } else {
            ClockAnalogWidget22.setClockAnalogOnWidget_SDK_30(context, remoteViews, appWidgetId, bgUrl, hourUrl, minuteUrl, secondUrl);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive sends update broadcasts that carry instance ids on to onUpdate. The
        // extra redraw below also runs for update broadcasts without ids, and it redraws every
        // instance.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action != null && action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            redrawWidgets(context);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Each deleted id removes at most one matching entry. Breaking right after remove stops
        // the for-each loop from stepping on past a change to the list, which would throw
        // ConcurrentModificationException, and the list is saved after each removal.
        if (appWidgetIds.length > 0) {
            List<ThemeWidget> listWidgetWeather = SharedPrefs.getInstance().getListWidgetWeather();
            for (int appWidgetId : appWidgetIds) {
                for (ThemeWidget themeWidget : listWidgetWeather) {
                    if (themeWidget.getAppWidgetId() == appWidgetId) {
                        listWidgetWeather.remove(themeWidget);
                        SharedPrefs.getInstance().setListWidgetWeather(listWidgetWeather);
                        break;
                    }
                }
            }
        }
    }
}
