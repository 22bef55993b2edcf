/*
 * Puts an analog clock face from asset images into a widget's RemoteViews. From Android 12 the
 * dial and hands are set as icons on a live clock view, which turns them itself. On earlier
 * versions the hands are drawn by drawHand onto a copy of the dial at the current time. Each path
 * shows its own view and hides the other, so a widget uses one of the two layouts at a time. All
 * images are read by loadAsset from asset URLs.
 */
package com.elbelix.launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Icon;
import android.view.View;
import android.widget.RemoteViews;

import com.melvitia.wowpigtheme.one.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Calendar;

public class ClockAnalogWidget22 {
    private static final String ASSET = "file:///android_asset/";

    // Android 12 and up: the AnalogClock view turns the hands itself.
    public static void setClockAnalogOnWidget_SDK_31(Context context, RemoteViews remoteViews, int appWidgetId, String bgUrl, String hourUrl, String minuteUrl, String secondUrl) {
        // Each icon is handed to the named setter method on the clock view.
        remoteViews.setIcon(R.id.widget_clock_analog_22, "setDial", Icon.createWithBitmap(loadAsset(context, bgUrl)));
        remoteViews.setIcon(R.id.widget_clock_analog_22, "setHourHand", Icon.createWithBitmap(loadAsset(context, hourUrl)));
        remoteViews.setIcon(R.id.widget_clock_analog_22, "setMinuteHand", Icon.createWithBitmap(loadAsset(context, minuteUrl)));
        remoteViews.setIcon(R.id.widget_clock_analog_22, "setSecondHand", Icon.createWithBitmap(loadAsset(context, secondUrl)));
        remoteViews.setViewVisibility(R.id.widget_clock_analog_22, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_clock_analog_22_image, View.GONE);
    }

    // Before Android 12: the dial with its hands at the current time, drawn into one image.
    public static void setClockAnalogOnWidget_SDK_30(Context context, RemoteViews remoteViews, int appWidgetId, String bgUrl, String hourUrl, String minuteUrl, String secondUrl) {
        // The decoded asset is copied into a mutable ARGB_8888 bitmap because a Canvas can only
        // draw onto a mutable one.
        Bitmap clock = loadAsset(context, bgUrl).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(clock);
        Calendar now = Calendar.getInstance();
        // Minutes include the seconds, so at 3:30:00 this is 30 and the hour hand is at (3 +
        // 30/60) × 30 = 105°, the minute hand at 180°. Calendar.HOUR runs 0–11, and each hour is
        // 30°.
        float minutes = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f;
        drawHand(canvas, loadAsset(context, hourUrl), (now.get(Calendar.HOUR) + minutes / 60f) * 30f);
        drawHand(canvas, loadAsset(context, minuteUrl), minutes * 6f);
        // Whole seconds at 6° each. The picture is a snapshot and only changes when the widget is
        // drawn again.
        drawHand(canvas, loadAsset(context, secondUrl), now.get(Calendar.SECOND) * 6f);
        remoteViews.setImageViewBitmap(R.id.widget_clock_analog_22_image, clock);
        remoteViews.setViewVisibility(R.id.widget_clock_analog_22_image, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_clock_analog_22, View.GONE);
    }

    // A hand pointing at 12, centred on the dial, turned clockwise by degrees.
    private static void drawHand(Canvas canvas, Bitmap hand, float degrees) {
        // save and restore undo the rotation, so each hand turns from 12 and not from the previous
        // hand's angle.
        canvas.save();
        canvas.rotate(degrees, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        // The hand bitmap is centred on the dial, so its pivot must sit at its own centre.
        canvas.drawBitmap(hand, (canvas.getWidth() - hand.getWidth()) / 2f, (canvas.getHeight() - hand.getHeight()) / 2f, null);
        canvas.restore();
    }

    private static Bitmap loadAsset(Context context, String url) {
        // The url must start with the asset prefix; a failed open is rethrown unchecked.
        try (InputStream in = context.getAssets().open(url.substring(ASSET.length()))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
