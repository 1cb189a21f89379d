/*
 * Drives the app under Robolectric on a 360 by 800 dp screen: location is granted, the network
 * provider is enabled with a fix, and a WeatherServer on the data folder becomes eltiempo.server.
 * Weather is built and awaited on the main looper, then show prints its texts through print and
 * renders it to a PNG. The optional day tap repeats this for Forecast, and finally the server is
 * stopped whatever failed.
 */
package com.obmevia.eltiempo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmevia.eltiempo.stubs.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app as a phone would, with the weather stand-in serving -Dweather.data (stubs/weather
 * by default) and a network fix at -Dlat / -Dlon. Prints the texts of the main screen and saves it
 * as target/screens/weather.png; with -Dday=N, taps day N and does the same for Forecast.
 * Not part of the test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class Start {
    /**
     * View ids of the five day entries, indexed by the -Dday value, so only 0 to 4 work; any other
     * number throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] DAYS = {R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4};

    @Test
    public void start() throws Exception {
        Host.grantLocation();
        shadowOf(Host.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Host.fix(LocationManager.NETWORK_PROVIDER, Double.parseDouble(System.getProperty("lat", "40.4168")),
                Double.parseDouble(System.getProperty("lon", "-3.7038")));
        WeatherServer server = new WeatherServer(new File(System.getProperty("weather.data", "stubs/weather")));
        // Downloads reads this property on every request and puts it in place of each service's
        // scheme and host, so all three downloads go to this server.
        System.setProperty("eltiempo.server", server.url());
        try {
            Weather weather = Robolectric.buildActivity(Weather.class).setup().get();
            TextView title = weather.findViewById(R.id.weather_title);
            // A finishing activity also ends the wait, so a failed start still gets shown, with
            // show marking it "(closed)".
            assertTrue("the weather did not show", Host.waitFor(() -> title.length() > 0 || weather.isFinishing()));
            // The result is ignored: when the row or the map title stays hidden for 20 s, the
            // screen is still captured as it is.
            Host.waitFor(() -> weather.findViewById(R.id.info0).getVisibility() == View.VISIBLE
                    && weather.findViewById(R.id.map_title).getVisibility() == View.VISIBLE);
            show(weather, "weather");

            String day = System.getProperty("day");
            if (day != null) {
                // Under Robolectric the click only records the intent for Forecast, so the
                // activity is built from that intent by hand below.
                weather.findViewById(DAYS[Integer.parseInt(day)]).performClick();
                Intent intent = shadowOf(weather).getNextStartedActivity();
                assertTrue("no hourly forecast for day " + day, intent != null);
                show(Robolectric.buildActivity(Forecast.class, intent).setup().get(), "forecast");
            }
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity, String name) throws IOException {
        System.out.println("== " + name + (activity.isFinishing() ? " (closed)" : ""));
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // Measuring and laying out at the decor view's current size gives a full layout pass
        // before drawing; a zero width or height would make createBitmap throw.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /** Each text in screen order; the texts of a group of plain views, such as a day or a row, on one line. */
    private static void print(View view) {
        // A hidden view hides its whole subtree, and views that are neither TextView nor
        // ViewGroup, such as images, print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            if (((TextView) view).length() > 0) {
                System.out.println(((TextView) view).getText());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            StringBuilder line = new StringBuilder();
            // The first pass tries to join the texts of a group whose children are all leaves; a
            // nested group among them sets line to null and gives up the join.
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof ViewGroup) {
                    line = null;
                    break;
                }
                if (child instanceof TextView && child.getVisibility() == View.VISIBLE && ((TextView) child).length() > 0) {
                    line.append(line.length() > 0 ? "  " : "").append(((TextView) child).getText());
                }
            }
            // With a nested group each child is printed recursively instead; a flat group with
            // TextViews "A" and "B" prints the single line "A  B", joined by two spaces.
            if (line == null) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i));
                }
            } else if (line.length() > 0) {
                System.out.println(line);
            }
        }
    }
}
