/*
 * Runs a home-screen app widget that shows cached weather for the device's location on a 4x4
 * layout: current conditions, up to six hourly slots and up to five daily rows. onUpdate links a
 * newly placed widget id to a pending or default ThemeWidget record in the list stored through
 * SharedPrefs. It then redraws, either at once when a config is cached or after loadConfigServer
 * reports back. redrawWidgets visits every id the system holds for this provider and draws only
 * ids that have a record. drawWidget fills a RemoteViews from the current-weather and forecast
 * caches and pushes it, then a background thread applies the configured text colour.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import com.elbelix.launcher.widget.weather.obj.CurrentData;
import com.elbelix.launcher.widget.weather.obj.Daily;
import com.elbelix.launcher.widget.weather.obj.Forecast;
import com.elbelix.launcher.widget.weather.obj.Hourly;
import com.melvitia.wowpigtheme.one.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Has no fields of its own. All per-widget state lives in the ThemeWidget list stored through
 * SharedPrefs and is matched by appWidgetId.
 */
public class WeatherWidget44 extends AppWidgetProvider {
    /**
     * Handles only the first id in appWidgetIds. Any exception during record bookkeeping is
     * printed and swallowed, so the redraw step after the try block still runs.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager,appWidgetIds);
        try {
            // Only appWidgetIds[0] is registered. An empty array throws here, and the catch below
            // skips the rest of the bookkeeping.
            int appWidgetId = appWidgetIds[0];
            // getAddWidgetWeather returns a record prepared before the widget was placed. Null
            // means the id arrived with no pending choice.
            ThemeWidget themeWidget = SharedPrefs.getInstance().getAddWidgetWeather();
            List<ThemeWidget> listWeather = SharedPrefs.getInstance().getListWidgetWeather();
            // When a pending record exists, all entries already stored for this id are removed
            // first, so adding the new one below leaves exactly one. The i-- keeps the index on
            // the element that shifted into the removed slot.
            if (themeWidget != null && listWeather != null && listWeather.size() > 0) {
                for (int i = 0; i < listWeather.size(); i++) {
                    if (listWeather.get(i).getAppWidgetId() == appWidgetId) {
                        listWeather.remove(i);
                        i--;
                    }
                }
            }
            // Without a pending record, a default is created only when the id has no entry yet. An
            // id that already has a record keeps it, and themeWidget stays null, so nothing is
            // written.
            if (themeWidget == null) {
                boolean isExist = false;
                for (int i = 0; i < listWeather.size(); i++) {
                    if (listWeather.get(i).getAppWidgetId() == appWidgetId) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    themeWidget = new ThemeWidget();
                    themeWidget.setType("weather_2");
                    // The default code is MainActivity.CODE_APP with "0" appended, paired with
                    // type "weather_2" and size "4x4".
                    themeWidget.setCode(MainActivity.CODE_APP + "0");
                    themeWidget.setSize("4x4");
                }
            }
            // Tags the record with this id, appends it and persists the list. The pending slot is
            // then cleared so a later onUpdate for another id cannot pick up the same record.
            if (themeWidget != null) {
                themeWidget.setAppWidgetId(appWidgetId);
                listWeather.add(themeWidget);
                SharedPrefs.getInstance().setListWidgetWeather(listWeather);
                SharedPrefs.getInstance().setAddWidgetWeather(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The cache file is named by the md5 of "config.xml". A non-empty value starting with "{"
        // counts as a cached JSON config and triggers an immediate redraw. Otherwise the config is
        // fetched first and the redraw runs in the listener.
        String json = Utils.getCacheFile(context, Utils.md5("config.xml"));
        if (!TextUtils.isEmpty(json) && json.startsWith("{")){
            redrawWidgets(context);
        }else {
            Utils.loadConfigServer(context, new ResultListener() {
                @Override
                public void onResult() {
                    redrawWidgets(context);
                }
            });
        }
    }

    /**
     * Refreshes every placed instance of this provider. An id with no stored ThemeWidget is
     * skipped and keeps whatever it last showed.
     */
    public static void redrawWidgets(Context context){
        // A location lookup is requested before drawing, because drawWidget reads caches keyed by
        // the location that CacheWeather stores.
        WeatherUtil.loadMyLocation(context.getApplicationContext(), null, null);
        ComponentName thisWidget = new ComponentName(context, WeatherWidget44.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds != null && appWidgetIds.length > 0){
            // The network receiver is registered only while at least one widget of this provider
            // exists.
            NetworkChangeReceiver.registerNetworkReceiver(context.getApplicationContext());

            List<ThemeWidget> listWeather = SharedPrefs.getInstance().getListWidgetWeather();
            // For each id, the stored list is searched linearly and the first record with a
            // matching id is used.
            for (int appWidgetId : appWidgetIds) {
                ThemeWidget themeWidget = null;
                for (int j = 0; j < listWeather.size(); j++) {
                    if (listWeather.get(j).getAppWidgetId() == appWidgetId) {
                        themeWidget = listWeather.get(j);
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
     * Builds a fresh RemoteViews on each call and may push it up to three times: when the
     * background bitmap arrives, after the content is filled, and after the colour pass in the
     * thread. All three share one remoteViews instance.
     */
    private static void drawWidget(final Context context, final int appWidgetId, final ThemeWidget themeWidget){
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_weather_normal_44);
        Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
        // A tap opens SplashActivity in a new task, clearing any existing task for it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // Request code 0 with FLAG_UPDATE_CURRENT means every widget of this provider uses the
        // same PendingIntent, which is refreshed on each draw. FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null){
            remoteViews.setOnClickPendingIntent(R.id.widget_weather_all, pendingIntent);
        }
        // The background image loads asynchronously from the app's assets. When it arrives, the
        // whole remoteViews is pushed again, carrying whatever content has been set on it by then.
        Glide.with(context).asBitmap().load("file:///android_asset/weather/widget_weather_bg_44.png").into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // Uses the same lock as the colour thread, so the two never change or push the
                // views at the same time.
                synchronized (remoteViews) {
                    remoteViews.setImageViewBitmap(R.id.widget_weather_bg, resource);
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                }
            }

            // Nothing to release here, because the bitmap was handed to RemoteViews.
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
        // Both caches are keyed by CacheWeather.getMyLocationSumLatLon. Each is read first with
        // the flag true, and again with false only when the first read yields null.
        CurrentData currentData = WeatherUtil.getCurrentDataCache(context, CacheWeather.getMyLocationSumLatLon(context), true);
        if (currentData == null){
            currentData = WeatherUtil.getCurrentDataCache(context, CacheWeather.getMyLocationSumLatLon(context), false);
        }
        Forecast forecast = WeatherUtil.getForecastCache(context, CacheWeather.getMyLocationSumLatLon(context), true);
        if (forecast == null){
            forecast = WeatherUtil.getForecastCache(context, CacheWeather.getMyLocationSumLatLon(context), false);
        }
        try {
            // If either cache is empty, the no-data text is shown and the content hidden, then the
            // method returns. That return skips the content update and the colour thread, so this
            // state reaches the screen only through the background-image callback's update.
            if (currentData == null || forecast == null){//not data
                remoteViews.setViewVisibility(R.id.widget_weather_tvNoData, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_weather_content, View.GONE);
                return;
            }
            remoteViews.setViewVisibility(R.id.widget_weather_tvNoData, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_weather_content, View.VISIBLE);
            // The label defaults to the cached name. It is replaced by the address resolved from
            // the stored coordinates when that is non-empty. Any failure while resolving keeps the
            // cached name.
            String name = currentData.getName();
            try {
                String []loc = CacheWeather.getMyLocation(context);
                String add = WeatherUtil.getAddressString(context, loc[0], loc[1]);
                if (!TextUtils.isEmpty(add)){
                    name = add;
                }
            }catch (Exception ex){ex.printStackTrace();}
            remoteViews.setTextViewText(R.id.widget_weather_tvLocation, name);
            remoteViews.setTextViewText(R.id.widget_weather_tvTemp, currentData.getMain().getTemp() + "°");
            // The status icon and the whole widget's background resource both come from the first
            // weather entry.
            remoteViews.setImageViewResource(R.id.widget_weather_ivStatus, currentData.getWeather().get(0).getIcon());
            remoteViews.setInt(R.id.widget_weather_all, "setBackgroundResource",currentData.getWeather().get(0).getBG());
            try {
                // Capitalises only the first letter, e.g. "light rain" becomes "Light rain". An
                // empty or null description throws, the error is logged, and the status text is
                // left unchanged.
                remoteViews.setTextViewText(R.id.widget_weather_tvStatus, currentData.getWeather().get(0).getDescription().substring(0, 1).toUpperCase() + currentData.getWeather().get(0).getDescription().substring(1));
            }catch (Exception e){
                e.printStackTrace();
                Log.e("WeatherWidget44 0", e.toString());
            }

            // For example, a max of 31 and a min of 24 give "H:31° L:24°".
            remoteViews.setTextViewText(R.id.widget_weather_tvMaxMin, "H:" + currentData.getMain().getTemp_max() + "°" + " L:" + currentData.getMain().getTemp_min() + "°");

            forecast.init();
            ArrayList<Hourly> hourlies = forecast.getHourlies();
            // Hourly slots 0 to 5 are filled from hourlies in order. A slot with no entry is
            // blanked with empty text and image resource -1, while its views stay visible.
            if (hourlies.size() > 0){
                Hourly hourly = hourlies.get(0);
                // getTimeZone is scaled by 1000 because SimpleTimeZone takes a raw offset in
                // milliseconds, e.g. 19800 becomes 19,800,000. dt is scaled from seconds with a
                // long literal so large epoch values do not overflow int.
                remoteViews.setTextViewText(R.id.widget_weather_hour0_tvTime, Utils.getTime(new SimpleTimeZone(forecast.getTimeZone() * 1000, "GMT"), hourly.getDt() * 1000L, "kk"));
                remoteViews.setImageViewResource(R.id.widget_weather_hour0_ivStatus, hourly.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_hour0_tvTemp, hourly.getMain().getTemp() + "°");
            }else {
                remoteViews.setTextViewText(R.id.widget_weather_hour0_tvTime, "");
                remoteViews.setImageViewResource(R.id.widget_weather_hour0_ivStatus, -1);
                remoteViews.setTextViewText(R.id.widget_weather_hour0_tvTemp, "");
            }
            if (hourlies.size() > 1){
                Hourly hourly = hourlies.get(1);
                remoteViews.setTextViewText(R.id.widget_weather_hour1_tvTime, Utils.getTime(new SimpleTimeZone(forecast.getTimeZone() * 1000, "GMT"), hourly.getDt() * 1000L, "kk"));
                remoteViews.setImageViewResource(R.id.widget_weather_hour1_ivStatus, hourly.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_hour1_tvTemp, hourly.getMain().getTemp() + "°");
            }else {
                remoteViews.setTextViewText(R.id.widget_weather_hour1_tvTime, "");
                remoteViews.setImageViewResource(R.id.widget_weather_hour1_ivStatus, -1);
                remoteViews.setTextViewText(R.id.widget_weather_hour1_tvTemp, "");
            }
            if (hourlies.size() > 2){
                Hourly hourly = hourlies.get(2);
                remoteViews.setTextViewText(R.id.widget_weather_hour2_tvTime, Utils.getTime(new SimpleTimeZone(forecast.getTimeZone() * 1000, "GMT"), hourly.getDt() * 1000L, "kk"));
                remoteViews.setImageViewResource(R.id.widget_weather_hour2_ivStatus, hourly.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_hour2_tvTemp, hourly.getMain().getTemp() + "°");
            }else {
                remoteViews.setTextViewText(R.id.widget_weather_hour2_tvTime, "");
                remoteViews.setImageViewResource(R.id.widget_weather_hour2_ivStatus, -1);
                remoteViews.setTextViewText(R.id.widget_weather_hour2_tvTemp, "");
            }
            if (hourlies.size() > 3){
                Hourly hourly = hourlies.get(3);
                remoteViews.setTextViewText(R.id.widget_weather_hour3_tvTime, Utils.getTime(new SimpleTimeZone(forecast.getTimeZone() * 1000, "GMT"), hourly.getDt() * 1000L, "kk"));
                remoteViews.setImageViewResource(R.id.widget_weather_hour3_ivStatus, hourly.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_hour3_tvTemp, hourly.getMain().getTemp() + "°");
            }else {
                remoteViews.setTextViewText(R.id.widget_weather_hour3_tvTime, "");
                remoteViews.setImageViewResource(R.id.widget_weather_hour3_ivStatus, -1);
                remoteViews.setTextViewText(R.id.widget_weather_hour3_tvTemp, "");
            }
            if (hourlies.size() > 4){
                Hourly hourly = hourlies.get(4);
                remoteViews.setTextViewText(R.id.widget_weather_hour4_tvTime, Utils.getTime(new SimpleTimeZone(forecast.getTimeZone() * 1000, "GMT"), hourly.getDt() * 1000L, "kk"));
                remoteViews.setImageViewResource(R.id.widget_weather_hour4_ivStatus, hourly.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_hour4_tvTemp, hourly.getMain().getTemp() + "°");
            }else {
                remoteViews.setTextViewText(R.id.widget_weather_hour4_tvTime, "");
                remoteViews.setImageViewResource(R.id.widget_weather_hour4_ivStatus, -1);
                remoteViews.setTextViewText(R.id.widget_weather_hour4_tvTemp, "");
            }
            // This is the last hourly slot; entries past index 5 are not shown.
            if (hourlies.size() > 5){
                Hourly hourly = hourlies.get(5);
                remoteViews.setTextViewText(R.id.widget_weather_hour5_tvTime, Utils.getTime(new SimpleTimeZone(forecast.getTimeZone() * 1000, "GMT"), hourly.getDt() * 1000L, "kk"));
                remoteViews.setImageViewResource(R.id.widget_weather_hour5_ivStatus, hourly.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_hour5_tvTemp, hourly.getMain().getTemp() + "°");
            }else {
                remoteViews.setTextViewText(R.id.widget_weather_hour5_tvTime, "");
                remoteViews.setImageViewResource(R.id.widget_weather_hour5_ivStatus, -1);
                remoteViews.setTextViewText(R.id.widget_weather_hour5_tvTemp, "");
            }

            // Daily rows are handled differently from hourly slots: a row with no entry is hidden
            // with GONE instead of blanked.
            ArrayList<Daily> dailies = forecast.getDailies();
            // One calendar, set to the forecast's offset zone, is reused for every row. Each
            // setTimeInMillis replaces the previous time completely, so the shared instance
            // carries nothing over between rows.
            Calendar calendar = Calendar.getInstance(new SimpleTimeZone(forecast.getTimeZone() * 1000, "GMT"));
            if (dailies.size() > 0){
                Daily daily = dailies.get(0);
                remoteViews.setViewVisibility(R.id.widget_weather_daily0, View.VISIBLE);
                calendar.setTimeInMillis(daily.getDt() * 1000L);
                // Gives the full weekday name in the device locale, e.g. "Monday" for an English
                // locale.
                remoteViews.setTextViewText(R.id.widget_weather_daily0_tvDay, calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
                remoteViews.setImageViewResource(R.id.widget_weather_daily0_ivStatus, daily.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_daily0_tvTmpMax, daily.getTemp().getMax() + "°");
                remoteViews.setTextViewText(R.id.widget_weather_daily0_tvTmpMin, daily.getTemp().getMin() + "°");
            }else {
                remoteViews.setViewVisibility(R.id.widget_weather_daily0, View.GONE);
            }
            if (dailies.size() > 1){
                Daily daily = dailies.get(1);
                remoteViews.setViewVisibility(R.id.widget_weather_daily1, View.VISIBLE);
                calendar.setTimeInMillis(daily.getDt() * 1000L);
                remoteViews.setTextViewText(R.id.widget_weather_daily1_tvDay, calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
                remoteViews.setImageViewResource(R.id.widget_weather_daily1_ivStatus, daily.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_daily1_tvTmpMax, daily.getTemp().getMax() + "°");
                remoteViews.setTextViewText(R.id.widget_weather_daily1_tvTmpMin, daily.getTemp().getMin() + "°");
            }else {
                remoteViews.setViewVisibility(R.id.widget_weather_daily1, View.GONE);
            }
            if (dailies.size() > 2){
                Daily daily = dailies.get(2);
                remoteViews.setViewVisibility(R.id.widget_weather_daily2, View.VISIBLE);
                calendar.setTimeInMillis(daily.getDt() * 1000L);
                remoteViews.setTextViewText(R.id.widget_weather_daily2_tvDay, calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
                remoteViews.setImageViewResource(R.id.widget_weather_daily2_ivStatus, daily.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_daily2_tvTmpMax, daily.getTemp().getMax() + "°");
                remoteViews.setTextViewText(R.id.widget_weather_daily2_tvTmpMin, daily.getTemp().getMin() + "°");
            }else {
                remoteViews.setViewVisibility(R.id.widget_weather_daily2, View.GONE);
            }
            if (dailies.size() > 3){
                Daily daily = dailies.get(3);
                remoteViews.setViewVisibility(R.id.widget_weather_daily3, View.VISIBLE);
                calendar.setTimeInMillis(daily.getDt() * 1000L);
                remoteViews.setTextViewText(R.id.widget_weather_daily3_tvDay, calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
                remoteViews.setImageViewResource(R.id.widget_weather_daily3_ivStatus, daily.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_daily3_tvTmpMax, daily.getTemp().getMax() + "°");
                remoteViews.setTextViewText(R.id.widget_weather_daily3_tvTmpMin, daily.getTemp().getMin() + "°");
            }else {
                remoteViews.setViewVisibility(R.id.widget_weather_daily3, View.GONE);
            }
            // This is the fifth and last daily row; any later entries are ignored.
            if (dailies.size() > 4){
                Daily daily = dailies.get(4);
                remoteViews.setViewVisibility(R.id.widget_weather_daily4, View.VISIBLE);
                calendar.setTimeInMillis(daily.getDt() * 1000L);
                remoteViews.setTextViewText(R.id.widget_weather_daily4_tvDay, calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
                remoteViews.setImageViewResource(R.id.widget_weather_daily4_ivStatus, daily.getWeather().get(0).getIcon());
                remoteViews.setTextViewText(R.id.widget_weather_daily4_tvTmpMax, daily.getTemp().getMax() + "°");
                remoteViews.setTextViewText(R.id.widget_weather_daily4_tvTmpMin, daily.getTemp().getMin() + "°");
            }else {
                remoteViews.setViewVisibility(R.id.widget_weather_daily4, View.GONE);
            }

            // This is the first push of the filled content. The background and colour passes may
            // push the same views again later.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            // Wait for the cached config, then apply its text colour or reload it from the server
            new Thread(){
                public void run(){
                    String json = null;
                    // Polls the cached config up to 20 times, 500 ms apart, for at most about 10
                    // seconds. It stops at the first value longer than 10 characters that starts
                    // with "{".
                    for (int i = 0; i < 20; i++){
                        json = Utils.getCacheFile(context, Utils.md5("config.xml"));
                        if (json != null && json.length() > 10 && json.startsWith("{")){
                            break;
                        }
                        // An interrupted sleep is ignored and polling continues.
                        try {Thread.sleep(500);}catch (Exception ex){}
                    }
                    boolean isLoad = false;
                    ConfigWidget configWidget = null;
                    // If no usable value turned up after all attempts, the config is marked for
                    // reload from the server.
                    if (json == null || json.length() < 10 || !json.startsWith("{")){
                        isLoad = true;
                    }
                    if (!isLoad) {
                        try {
                            // A parse failure, or isDataGoodOK returning false, also forces a
                            // reload.
                            configWidget = new Gson().fromJson(json, ConfigWidget.class);
                            isLoad = !configWidget.isDataGoodOK();
                        } catch (Exception e) {
                            e.printStackTrace();
                            isLoad = true;
                        }
                    }
                    // After the reload, drawWidget runs again from scratch in the callback. That
                    // builds new views and starts another waiting thread.
                    if (isLoad){
                        Utils.loadConfigServer(context, new ResultListener() {
                            @Override
                            public void onResult() {
                                drawWidget(context, appWidgetId, themeWidget);
                            }
                        });
                    }else if (configWidget != null && configWidget.isDataGoodOK()){
                        // Uses the same lock as the background callback, so recolouring and
                        // pushing happen as one step.
                        synchronized (remoteViews) {
                            // The colour string is parsed again for every view. Color.parseColor
                            // accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
                            // IllegalArgumentException for unknown text.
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
                            remoteViews.setTextColor(R.id.widget_weather_hour4_tvTime, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_hour4_tvTemp, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_hour5_tvTime, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_hour5_tvTemp, Color.parseColor(configWidget.getColor_text_weather()));

                            remoteViews.setTextColor(R.id.widget_weather_daily0_tvDay, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily0_tvTmpMax, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily0_tvTmpMin, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily1_tvDay, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily1_tvTmpMax, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily1_tvTmpMin, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily2_tvDay, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily2_tvTmpMax, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily2_tvTmpMin, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily3_tvDay, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily3_tvTmpMax, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily3_tvTmpMin, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily4_tvDay, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily4_tvTmpMax, Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setTextColor(R.id.widget_weather_daily4_tvTmpMin, Color.parseColor(configWidget.getColor_text_weather()));

                            // The two divider views receive the same colour as their background
                            // rather than as text colour.
                            remoteViews.setInt(R.id.widget_view_weather22_line0,"setBackgroundColor",Color.parseColor(configWidget.getColor_text_weather()));
                            remoteViews.setInt(R.id.widget_view_weather22_line1,"setBackgroundColor",Color.parseColor(configWidget.getColor_text_weather()));

                            // Pushes the recoloured views, which also carry the content and
                            // background set earlier on the same instance.
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                        }
                    }
                }
            }.start();
        }catch (Exception ex){
            // An exception while filling the views is logged. When it happens before the content
            // update, that update and the colour thread are both skipped.
            ex.printStackTrace();
            Log.e("WeatherWidget44", ex.toString());
        }

    }

    /**
     * The base class dispatches the standard callbacks, including onUpdate for
     * ACTION_APPWIDGET_UPDATE. This override then redraws all instances for that action, so an
     * update broadcast passes through both paths.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        // The action is null-checked before comparing, since an intent may carry no action.
        if(action != null && action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
            redrawWidgets(context);
        }
    }

    /**
     * Adds nothing beyond the base class; no setup or teardown is tied to the first or last
     * instance.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }
    /**
     * For each deleted id, removes the first matching record and saves the list right after. The
     * break is required: removing during a for-each and then continuing the loop would throw
     * ConcurrentModificationException.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // An empty array leaves the stored list untouched.
        if (appWidgetIds.length > 0){
            List<ThemeWidget> listWeather = SharedPrefs.getInstance().getListWidgetWeather();
            for (int appWidgetId : appWidgetIds) {
                for (ThemeWidget themeWidget : listWeather){
                    if (themeWidget.getAppWidgetId() == appWidgetId){
                        listWeather.remove(themeWidget);
                        SharedPrefs.getInstance().setListWidgetWeather(listWeather);
                        break;
                    }
                }
            }
        }
    }
}
