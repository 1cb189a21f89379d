/*
 * Robolectric tests of the Weather screen, from start to the hourly Forecast. Before each test the
 * default zone becomes UTC, the stubs/weather samples are copied into a temporary folder, and a
 * WeatherServer on that copy becomes eltiempo.server, so a test can edit or delete a sample first
 * and the downloads read the result. open() grants location and places a network fix through Host,
 * builds Weather and runs the main looper until the title shows or the activity finishes. The
 * tests cover network, permissions, location settings, a stored place, the values shown, locale,
 * failed downloads, the map, a day's forecast and back.
 */
package com.obmevia.eltiempo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmevia.eltiempo.stubs.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * The sample's place: open() sets the network fix here, and the stored preferences are
     * compared with String.valueOf of these, "40.4168" and "-3.7038".
     */
    private static final double LAT = 40.4168;
    private static final double LON = -3.7038;

    /**
     * A fresh folder for each test, deleted after it, so edits to the copied samples never reach
     * stubs/weather or another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File data;
    private WeatherServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void serveSample() throws IOException {
        // The sample's days are whole UTC days
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        data = folder.newFolder("weather");
        // listFiles resolves stubs/weather against the working directory and gives null when it is
        // absent there, which makes this loop throw NullPointerException.
        for (File file : new File("stubs/weather").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        server = new WeatherServer(data);
        // Set before each test, since Downloads reads it on every request.
        System.setProperty("eltiempo.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Replaces every occurrence of from in a copied sample; the assertion, with from as its
     * message, fails the test when the sample no longer contains it, so an edit can never silently
     * do nothing.
     */
    private void edit(String file, String from, String to) throws IOException {
        File path = new File(data, file);
        String text = new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8);
        assertTrue(from, text.contains(from));
        Files.write(path.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric records the resource id a drawable was created from, so drawables are compared
     * by id rather than by pixels.
     */
    private static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Taken as the sign that the weather is on screen, as in "The weather in Madrid"; the empty
     * title at start does not match.
     */
    private static boolean shown(Activity activity) {
        return text(activity, R.id.weather_title).startsWith("The weather in");
    }

    /** Permissions granted and the network provider at the sample's place, as a phone would. */
    private Weather open() throws InterruptedException {
        Host.grantLocation();
        shadowOf(Host.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Host.fix(LocationManager.NETWORK_PROVIDER, LAT, LON);
        Weather weather = Robolectric.buildActivity(Weather.class).setup().get();
        // A finishing activity also ends the wait, so tests expecting a failed download can check
        // isFinishing afterwards.
        assertTrue(Host.waitFor(() -> shown(weather) || weather.isFinishing()));
        return weather;
    }

    @Test
    public void withoutNetworkNothingStarts() throws InterruptedException {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Connectivity.checkInternet answers false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Weather weather = Robolectric.buildActivity(Weather.class).setup().get();
        Host.settle();

        assertNull(shadowOf(weather).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", text(weather, R.id.weather_title));
    }

    @Test
    public void refusedPermissionsShowToastAndClose() {
        Weather weather = Robolectric.buildActivity(Weather.class).setup().get();
        // Location is not granted in this test, so creating the activity requests it, under
        // request code 1.
        ShadowActivity.PermissionsRequest request = shadowOf(weather).getLastRequestedPermission();
        assertEquals(1, request.requestCode);

        int denied = PackageManager.PERMISSION_DENIED;
        // Calling the callback directly plays the user's refusal of all three permissions, with no
        // system dialog.
        weather.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {denied, denied, denied});

        assertEquals(app.getString(R.string.permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(weather.isFinishing());
    }

    @Test
    public void grantedPermissionsFindThePlaceStoreItAndDownload() throws InterruptedException {
        // On SDK 35 only GPS is on, and nothing is known yet: the listener's GPS fix is awaited
        Weather weather = Robolectric.buildActivity(Weather.class).setup().get();
        Host.grantLocation();
        int granted = PackageManager.PERMISSION_GRANTED;
        weather.onRequestPermissionsResult(1, Host.LOCATION_PERMISSIONS, new int[] {granted, granted, granted});
        // The latest dialog is the progress dialog of the lookup, told apart by its message.
        Dialog locating = ShadowDialog.getLatestDialog();
        assertTrue(locating.isShowing());
        assertEquals(app.getString(R.string.obtaining_location_data), shadowOf((ProgressDialog) locating).getMessage());

        Host.fix(LocationManager.GPS_PROVIDER, LAT, LON);
        assertTrue(Host.waitFor(() -> shown(weather)));

        assertFalse(locating.isShowing());
        // String.valueOf(40.4168) is "40.4168", so the place is stored in Double's usual decimal
        // text.
        assertEquals(String.valueOf(LAT), PreferenceManager.getDefaultSharedPreferences(app).getString("lat", ""));
        assertEquals(String.valueOf(LON), PreferenceManager.getDefaultSharedPreferences(app).getString("lon", ""));
    }

    @Test
    public void cancelledLocationShowsErrorAndCloses() {
        Host.grantLocation();
        Weather weather = Robolectric.buildActivity(Weather.class).setup().get();
        // Idling lets the lookup started on create show its dialog; cancelling that dialog is the
        // user giving up.
        shadowOf(getMainLooper()).idle();

        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();

        assertEquals(app.getString(R.string.error_location), ShadowToast.getTextOfLatestToast());
        assertTrue(weather.isFinishing());
    }

    @Test
    public void locationOffAsksForTheSettings() {
        Host.grantLocation();
        shadowOf(Host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Weather weather = Robolectric.buildActivity(Weather.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The settings resolution goes out as an intent-sender request with code 214, and the
        // results below come back under that same code.
        assertEquals(214, shadowOf(weather).getLastIntentSenderRequest().requestCode);

        // The resolution cancelled: the alert, whose Activate opens the location settings
        weather.onActivityResult(214, Activity.RESULT_CANCELED, null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_disabled), shadowOf(alert).getMessage().toString());
        // Activate is the positive button; the idle then runs whatever its click posted before the
        // started activity is read.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(weather).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // Back from the settings with a provider on, the lookup starts
        shadowOf(Host.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The result code does not decide this: RESULT_CANCELED with a provider now on still
        // starts the lookup.
        weather.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.obtaining_location_data),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(weather.isFinishing());

        // Exit closes the screen
        weather.onActivityResult(214, Activity.RESULT_CANCELED, null);
        // Exit is the negative button of the same alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(weather.isFinishing());
    }

    @Test
    public void storedPlaceDownloadsAtOnceAndOnlyAgainWhenMoved() throws InterruptedException {
        AtomicInteger tasks = new AtomicInteger();
        // Each AsyncTask the app submits is counted and run on its own thread, so the tasks can be
        // counted before and after the second fix.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            new Thread(task).start();
        });
        // commit writes synchronously, so the stored place is there before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lat", "40.4168").putString("lon", "-3.7038").commit();
        Host.grantLocation();
        shadowOf(Host.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The fused provider's last location: moved at the third decimal
        Host.fix(LocationManager.NETWORK_PROVIDER, 40.4268, -3.7038);

        Weather weather = Robolectric.buildActivity(Weather.class).setup().get();
        assertTrue(Host.waitFor(() -> shown(weather)));
        // No dialog may carry the locating message: with a stored place, no wait for a fix is
        // shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNotEquals(app.getString(R.string.obtaining_location_data), shadowOf((ProgressDialog) dialog).getMessage());
        }
        // This count is the baseline that the second fix must leave unchanged.
        assertEquals(6, tasks.get());

        // The listener's fix, the same place to three decimals
        Host.fix(LocationManager.NETWORK_PROVIDER, 40.42689, -3.70381);
        Host.settle();
        assertEquals(6, tasks.get());
        // The new fix is still stored, with all its digits, though no download followed it.
        assertEquals("40.42689", PreferenceManager.getDefaultSharedPreferences(app).getString("lat", ""));
    }

    @Test
    public void showsTheWeatherAndTheDaysAhead() throws IOException, InterruptedException {
        // The trailing newline limits the match to a code of exactly 32 at the end of a line.
        edit("yahoo.json", "\"code\": 32\n", "\"code\": 3200\n");
        Weather weather = open();

        assertEquals("The weather in Madrid", text(weather, R.id.weather_title));
        // The time is formatted in the UTC zone set in serveSample.
        assertEquals("Today at 09:30", text(weather, R.id.dateText));
        assertEquals("Temperature: 11\u00BAC", text(weather, R.id.tempText));
        assertEquals("Partly cloudy", text(weather, R.id.conditionText));
        assertEquals("Humidity: 71%", text(weather, R.id.humidityText));
        assertEquals("Wind: 14.5 km/h", text(weather, R.id.windText));
        assertEquals(R.drawable.icon30, imageOf(weather.findViewById(R.id.icon0)));

        assertEquals("Sunday 13 December 2026", text(weather, R.id.day1date));
        assertEquals("Mostly cloudy", text(weather, R.id.day1info));
        assertEquals("12\u00BAC", text(weather, R.id.day1max));
        assertEquals("4\u00BAC", text(weather, R.id.day1min));
        assertEquals(R.drawable.icon28, imageOf(weather.findViewById(R.id.icon1)));
        assertEquals("Wednesday 16 December 2026", text(weather, R.id.day4date));
        assertEquals("15\u00BAC", text(weather, R.id.day4max));
        assertEquals("1\u00BAC", text(weather, R.id.day4min));

        // Day 3's code 32 changed to one outside 0..47
        assertEquals("Not available", text(weather, R.id.day3info));
        assertEquals(R.drawable.icon3200, imageOf(weather.findViewById(R.id.icon3)));

        // The map may arrive after the weather shows, so its title is awaited before the image is
        // checked.
        assertTrue(Host.waitFor(() -> weather.findViewById(R.id.map_title).getVisibility() == View.VISIBLE));
        assertNotNull(((ImageView) weather.findViewById(R.id.mapa)).getDrawable());
    }

    @Test
    @Config(qualifiers = "es-rES")
    public void conditionsInSpanishUnderASpanishLocale() throws InterruptedException {
        Weather weather = open();

        assertEquals("Parcialmente nublado", text(weather, R.id.conditionText));
        assertEquals("Chubascos", text(weather, R.id.day2info));
    }

    @Test
    public void failedDownloadShowsErrorAndCloses() throws InterruptedException {
        // Deleting yahoo.json makes the Yahoo download fail.
        new File(data, "yahoo.json").delete();
        Weather weather = open();

        assertTrue(weather.isFinishing());
        assertEquals(app.getString(R.string.downloading_data_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutMapItsTitleStaysHidden() throws InterruptedException {
        new File(data, "map.png").delete();
        Weather weather = open();
        assertTrue(Host.waitFor(() -> weather.findViewById(R.id.info0).getVisibility() == View.VISIBLE));
        // The rows show first; settle then gives a map download time to arrive before its absence
        // is asserted.
        Host.settle();

        assertEquals(View.GONE, weather.findViewById(R.id.map_title).getVisibility());
        assertNull(((ImageView) weather.findViewById(R.id.mapa)).getDrawable());
    }

    @Test
    public void aDayOpensItsHourlyForecast() throws IOException, InterruptedException {
        // An icon code that Forecast does not know, at Sunday 13th 06:00
        edit("forecast.json", "\"weather\": [{\"icon\": \"02d\"}]}", "\"weather\": [{\"icon\": \"77x\"}]}");
        Weather weather = open();
        // Waiting for info1 keeps the tap from coming before the second day's entry is on screen.
        assertTrue(Host.waitFor(() -> weather.findViewById(R.id.info1).getVisibility() == View.VISIBLE));

        weather.findViewById(R.id.day1).performClick();
        Intent intent = shadowOf(weather).getNextStartedActivity();
        assertEquals(Forecast.class.getName(), intent.getComponent().getClassName());
        // The extra carries the day title exactly as Weather shows it, and Forecast shows it again
        // as its own title.
        assertEquals("Sunday 13 December 2026", intent.getStringExtra("dia"));

        Forecast forecast = Robolectric.buildActivity(Forecast.class, intent).setup().get();
        assertEquals("Sunday 13 December 2026", text(forecast, R.id.weather_title));
        LinearLayout content = forecast.findViewById(R.id.content);
        // Eight rows are the 3-hour entries of one UTC day, 00:00 to 21:00, since 24 / 3 = 8.
        assertEquals(8, content.getChildCount());
        View first = content.getChildAt(0);
        assertEquals("00:00", text(first, R.id.hour));
        assertEquals("6\u00BAC", text(first, R.id.temp_max));
        assertEquals("3\u00BAC", text(first, R.id.temp_min));
        assertEquals(R.drawable.icon01n, imageOf(first.findViewById(R.id.icon)));
        View third = content.getChildAt(2);
        assertEquals("06:00", text(third, R.id.hour));
        // The edited code 77x falls back to icon3200, while a known code such as 01n above gets
        // its own drawable.
        assertEquals(R.drawable.icon3200, imageOf(third.findViewById(R.id.icon)));
        // The max drawable is still set on the row whose weather icon is unknown.
        assertEquals(R.drawable.max, imageOf(third.findViewById(R.id.icon_max)));
    }

    @Test
    public void backEndsTheProcess() {
        Weather weather = Robolectric.buildActivity(Weather.class).setup().get();

        weather.onBackPressed();

        // Back does more than finish: ShadowProcess records that the app killed its own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
