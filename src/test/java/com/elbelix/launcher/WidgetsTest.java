/*
 * Exercises the two weather widgets from a cache seeded before each test with the stub's config
 * and Hanoi's weather, so drawing needs no server. Tests place widgets through the base class and
 * wait until the config's text colour shows that the draw is done. They then read texts, icon
 * resources and the saved-widget list as JSON. Other tests drive update, delete and click
 * broadcasts, follow a tap through the splash screen, and draw the clock into RemoteViews
 * directly.
 */
package com.elbelix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.elbelix.launcher.util.SharedPrefs;
import com.elbelix.launcher.util.ThemeWidget;
import com.elbelix.launcher.widget.ClockAnalogWidget22;
import com.elbelix.launcher.widget.weather.WeatherWidget44;
import com.google.gson.Gson;
import com.melvitia.wowpigtheme.one.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class WidgetsTest extends WidgetTestBase {
    /**
     * The colour of the seeded config.json; a text shown in it proves the config has been applied.
     */
    private static final int COLOR = Color.parseColor("#FFEEAA");

    @Before
    public void cacheHanoi() {
        cacheConfig(data("config.json"));
        cacheWeather(data("hanoi/weather.json"), data("hanoi/forecast.json"));
    }

    private String savedWidgets() {
        // Serialising the saved list lets one string comparison cover field values, field order
        // and entry order.
        return new Gson().toJson(SharedPrefs.getInstance().getListWidgetWeather());
    }

    private int icon(int widgetId, int viewId) {
        // The resource id the shown drawable was loaded from, as recorded by Robolectric's
        // drawable shadow.
        return shadowOf(((ImageView) view(widgetId, viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void placingWeatherWidget44SavesItAndShowsTheCachedWeather() {
        int id = place44();
        // The colour appears once the widget has drawn from the cache, so the reads below see the
        // final texts.
        waitFor(() -> textColor(id, R.id.widget_weather_tvLocation) == COLOR);
        assertEquals("Hanoi", text(id, R.id.widget_weather_tvLocation));
        assertEquals("25°", text(id, R.id.widget_weather_tvTemp));
        assertEquals(R.drawable.weather_03d, icon(id, R.id.widget_weather_ivStatus));
        assertEquals("Scattered clouds", text(id, R.id.widget_weather_tvStatus));
        assertEquals("H:28° L:23°", text(id, R.id.widget_weather_tvMaxMin));
        int[] hours = {R.id.widget_weather_hour0_tvTime, R.id.widget_weather_hour1_tvTime, R.id.widget_weather_hour2_tvTime,
                R.id.widget_weather_hour3_tvTime, R.id.widget_weather_hour4_tvTime, R.id.widget_weather_hour5_tvTime};
        // Three-hour steps that wrap past midnight, from 23 to 02.
        String[] expected = {"17", "20", "23", "02", "05", "08"};
        for (int i = 0; i < hours.length; i++) {
            assertEquals(expected[i], text(id, hours[i]));
        }
        assertEquals("26°", text(id, R.id.widget_weather_hour0_tvTemp));
        // Five daily rows, from Wednesday at index 0 to Sunday at index 4.
        assertEquals("Wednesday", text(id, R.id.widget_weather_daily0_tvDay));
        assertEquals("26°", text(id, R.id.widget_weather_daily0_tvTmpMax));
        assertEquals("24°", text(id, R.id.widget_weather_daily0_tvTmpMin));
        assertEquals("Sunday", text(id, R.id.widget_weather_daily4_tvDay));
        assertEquals(R.drawable.weather_01n, icon(id, R.id.widget_weather_daily4_ivStatus));
        // With nothing pending, a 4x4 widget is saved as weather_2, with the code of asset folder
        // 0.
        String first = "{\"type\":\"weather_2\",\"code\":\"calendar_analog_0\",\"size\":\"4x4\",\"appWidgetId\":" + id + "}";
        assertEquals("[" + first + "]", savedWidgets());

        ThemeWidget pending = new Gson().fromJson("{\"type\":\"weather_1\",\"code\":\"calendar_analog_2\",\"size\":\"4x4\"}", ThemeWidget.class);
        // A pending widget supplies the type and code for the next placement. It is appended after
        // the first entry and then cleared to null.
        SharedPrefs.getInstance().setAddWidgetWeather(pending);
        int second = place44();
        assertEquals("[" + first + ",{\"type\":\"weather_1\",\"code\":\"calendar_analog_2\",\"size\":\"4x4\",\"appWidgetId\":" + second + "}]", savedWidgets());
        assertNull(SharedPrefs.getInstance().getAddWidgetWeather());
    }

    @Test
    public void placingWeatherClockWidget42ShowsFourHoursTheBackgroundAndTheClock() {
        int id = place42();
        waitFor(() -> textColor(id, R.id.widget_weather_tvLocation) == COLOR
                && ((ImageView) view(id, R.id.widget_weather_bg)).getDrawable() != null);
        // The 4x2 widget is saved as clock_weather with size 4x2.
        assertEquals("[{\"type\":\"clock_weather\",\"code\":\"calendar_analog_0\",\"size\":\"4x2\",\"appWidgetId\":" + id + "}]", savedWidgets());
        assertEquals("Hanoi", text(id, R.id.widget_weather_tvLocation));
        assertEquals("H:28° L:23°", text(id, R.id.widget_weather_tvMaxMin));
        assertEquals("02", text(id, R.id.widget_weather_hour3_tvTime));
        assertEquals(R.drawable.weather_03n, icon(id, R.id.widget_weather_hour3_ivStatus));
        View clock = view(id, R.id.widget_clock_analog_22);
        assertEquals(View.VISIBLE, clock.getVisibility());
        // mDial is read by reflection from the clock view; its 110 px width is checked against the
        // drawn dial.
        Drawable dial = ReflectionHelpers.getField(clock, "mDial");
        assertEquals(110, dial.getIntrinsicWidth());
    }

    @Test
    public void withNoCachedWeatherBothShowTheirNoDataView() {
        // Empty cache files under the saved location's key count as no weather.
        cacheWeather("", "");
        int[] ids = {place44(), place42()};
        for (int id : ids) {
            // Each id is checked in turn: it must hide its content and show its no-data view.
            waitFor(() -> view(id, R.id.widget_weather_content).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, view(id, R.id.widget_weather_tvNoData).getVisibility());
        }
    }

    @Test
    public void anUpdateBroadcastRedrawsFromTheCacheAsItIsNow() {
        int id44 = place44();
        int id42 = place42();
        // The cache is swapped after both widgets have drawn, so only the broadcast can bring
        // London into view.
        cacheWeather(data("london/weather.json"), data("london/forecast.json"));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()));
        waitFor(() -> text(id44, R.id.widget_weather_tvLocation).equals("London") && text(id42, R.id.widget_weather_tvLocation).equals("London"));
        // The 4x2 widget's first hour now comes from the London forecast.
        assertEquals("10", text(id42, R.id.widget_weather_hour0_tvTime));
    }

    @Test
    public void removingAWidgetLeavesTheOthers() {
        int first = place44();
        int second = place42();
        // The delete broadcast targets the 4x4 provider, with the first id only.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, WeatherWidget44.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        // The closing brace keeps the match exact: for example, id 1 gives ":1}", which does not
        // match ":12}".
        waitFor(() -> !savedWidgets().contains("\"appWidgetId\":" + first + "}"));
        assertEquals("[{\"type\":\"clock_weather\",\"code\":\"calendar_analog_0\",\"size\":\"4x2\",\"appWidgetId\":" + second + "}]", savedWidgets());
    }

    @Test
    public void aTapOnEitherWidgetOpensTheApp() {
        // Clicking each widget's root view fires its pending intent, which must start
        // SplashActivity.
        for (int id : new int[]{place44(), place42()}) {
            view(id, R.id.widget_weather_all).performClick();
            Intent splash = shadowOf(app).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
            // Building the splash with that intent runs onCreate, which starts MainActivity and
            // finishes.
            Activity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void beforeAndroid12TheClockIsDrawnIntoOneImage() {
        // A RemoteViews built by hand, so the pre-Android-12 drawing path runs whatever SDK the
        // test runs on.
        RemoteViews remoteViews = new RemoteViews(app.getPackageName(), R.layout.widget_weather_clock_42);
        // Asset folder 0, the calendar_analog_ code that new widgets get.
        String folder = "file:///android_asset/calendar_analog_0/";
        ClockAnalogWidget22.setClockAnalogOnWidget_SDK_30(app, remoteViews, 1, folder + "clock_bg.png",
                folder + "widget_kim_gio.png", folder + "widget_kim_phut.png", folder + "widget_kim_giay.png");
        // apply inflates the layout and replays the recorded actions onto real views.
        View root = remoteViews.apply(app, null);
        ImageView image = root.findViewById(R.id.widget_clock_analog_22_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The single drawn image is shown and the live clock view is hidden; the image is 110 px
        // wide, like the dial in the other test.
        assertEquals(View.GONE, root.findViewById(R.id.widget_clock_analog_22).getVisibility());
        assertEquals(110, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
