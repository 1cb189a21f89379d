/*
 * Robolectric tests that Weather and Forecast each end up with one standard-size banner in
 * relativeLayoutAds, and that rotating either screen puts a new AdView in its place. Each test
 * builds the activity, checks the banner, switches the configuration to landscape and checks
 * again.
 */
package com.obmevia.eltiempo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** After the large (or smart) and the smart banner find no fill, one standard banner stays. */
    private static AdView assertOneBanner(Activity activity) {
        // Idling the main looper first runs the work posted to it, so the layout is checked only
        // once that work is done.
        shadowOf(getMainLooper()).idle();
        RelativeLayout ads = activity.findViewById(R.id.relativeLayoutAds);
        assertEquals(1, ads.getChildCount());
        AdView banner = (AdView) ads.getChildAt(0);
        assertEquals(AdSize.BANNER, banner.getAdSize());
        return banner;
    }

    private static void rotate(ActivityController<? extends Activity> controller) {
        // The landscape configuration is copied from the application's current one, so orientation
        // is the only field that changes.
        Configuration landscape = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
    }

    @Test
    public void weatherBannerFallsBackAndIsRebuiltOnRotation() {
        ActivityController<Weather> controller = Robolectric.buildActivity(Weather.class).setup();
        AdView banner = assertOneBanner(controller.get());

        rotate(controller);
        // assertNotSame compares references, so this holds only when the banner after rotation is
        // a different AdView object.
        assertNotSame(banner, assertOneBanner(controller.get()));
    }

    @Test
    public void forecastBannerTakesTheSamePath() {
        // Forecast needs the "dia" extra holding a day title in the form Weather shows, the same
        // value WeatherTest reads from a day tap.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Forecast.class).putExtra("dia", "Sunday 13 December 2026");
        ActivityController<Forecast> controller = Robolectric.buildActivity(Forecast.class, intent).setup();
        AdView banner = assertOneBanner(controller.get());

        rotate(controller);
        assertNotSame(banner, assertOneBanner(controller.get()));
    }
}
