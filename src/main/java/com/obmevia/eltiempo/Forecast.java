/*
 * Shows the forecast rows for one day together with an ad banner. onCreate reads the day label
 * from the launching intent and pulls the shared forecast list from MyApplication. It then
 * inflates one row per entry whose day matches the label's second word, mapping each entry's icon
 * code through getIcon. startBannerAd fills the ad container and is called again on each
 * configuration change; the adView field always holds the banner currently in the container, so
 * each rebuild and onDestroy can release it.
 */
package com.obmevia.eltiempo;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmevia.eltiempo.beans.openWheatherMap.adapter.DayForecast;
import com.obmevia.eltiempo.constants.ConstantsAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.StringTokenizer;

public class Forecast extends Activity {
    /**
     * Current banner; replaced on every rebuild and retry, so code must read it at call time
     * rather than keep a reference.
     */
    private AdView adView;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the banner so its size is chosen again for the new orientation.
        startBannerAd();
    }

    @Override
    public void onDestroy() {
        // Null when the SDK check skipped ads or building the banner failed before assignment.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forecast);

        // Must run after setContentView, because startBannerAd looks up the ad container in this
        // layout.
        startBannerAd();

        // Expected to hold at least two space-separated words; the second is used below as the day
        // number.
        final String dia = getIntent().getStringExtra("dia");
        setTitle(dia);

        // Fonts stay null if the assets cannot be loaded; the plain setters below then keep the
        // default typeface.
        Typeface fontRegular = null;
        Typeface fontBold = null;
        try {
            fontRegular = Typeface.createFromAsset(getAssets(), "Fonts/OpenSans-Regular.ttf");
            fontBold = Typeface.createFromAsset(getAssets(), "Fonts/OpenSans-Bold.ttf");
        } catch (Throwable t) {
        }

        TextView weather_title = (TextView) findViewById(R.id.weather_title);
        if (fontBold != null)
            weather_title.setTypeface(fontBold);
        weather_title.setText(dia);

        // The list lives in the Application, so it must be stored there before this screen opens;
        // without it only the title is shown.
        MyApplication myApp = (MyApplication) this.getApplicationContext();
        final List<DayForecast> listDayForecast = myApp.getListForecast();
        if (listDayForecast == null)
            return;

        // The first word is discarded and the second kept, e.g. "Monday 14" gives "14". A label
        // with fewer than two words makes nextToken throw NoSuchElementException.
        StringTokenizer tokenizer = new StringTokenizer(dia, " ");
        tokenizer.nextToken();
        String sDayNumber = tokenizer.nextToken();
        final LinearLayout forecastLinearLayout = (LinearLayout) findViewById(R.id.content);
        // Entries are compared as strings, so "14" matches only a getDay value of exactly "14",
        // not "014"; rows keep the list's order.
        for (DayForecast dayForecast : listDayForecast)
            if (sDayNumber.equals(dayForecast.getDay())) {
                // attachToRoot is false so the row takes the container's layout params without
                // being added yet; addView below attaches it.
                View view = getLayoutInflater().inflate(R.layout.row, forecastLinearLayout, false);

                // Hour
                TextView tvHour = (TextView) view.findViewById(R.id.hour);
                tvHour.setText(dayForecast.getHour());
                tvHour.setTypeface(fontBold);

                // Icon
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                icon.setImageResource(getIcon(dayForecast.getIcon()));

                // Min, max
                ImageView icon_max = (ImageView) view.findViewById(R.id.icon_max);
                icon_max.setImageResource(R.drawable.max);
                ImageView icon_min = (ImageView) view.findViewById(R.id.icon_min);
                icon_min.setImageResource(R.drawable.min);

                TextView temp_max = (TextView) view.findViewById(R.id.temp_max);
                // Math.round rounds halves up, e.g. 21.5 becomes 22 and -0.5 becomes 0, giving
                // "22ºC".
                temp_max.setText(Math.round(dayForecast.getTemp_max()) + "ºC");
                if (fontRegular != null)
                    temp_max.setTypeface(fontRegular);
                TextView temp_min = (TextView) view.findViewById(R.id.temp_min);
                temp_min.setText(Math.round(dayForecast.getTemp_min()) + "ºC");
                if (fontRegular != null)
                    temp_min.setTypeface(fontRegular);

                forecastLinearLayout.addView(view);
            }
    }

    /**
     * Maps an icon code to a drawable with an exact, case-sensitive string match; a null code
     * makes the switch throw NullPointerException.
     */
    private int getIcon(String icon) {
        int iconResult = 0;
        switch (icon) {
            case "01d":
                iconResult = R.drawable.icon01d;
                break;
            case "02d":
                iconResult = R.drawable.icon02d;
                break;
            case "03d":
                iconResult = R.drawable.icon03d;
                break;
            case "04d":
                iconResult = R.drawable.icon04d;
                break;
            case "09d":
                iconResult = R.drawable.icon09d;
                break;
            case "10d":
                iconResult = R.drawable.icon10d;
                break;
            case "11d":
                iconResult = R.drawable.icon11d;
                break;
            case "13d":
                iconResult = R.drawable.icon13d;
                break;
            case "50d":
                iconResult = R.drawable.icon50d;
                break;
            case "01n":
                iconResult = R.drawable.icon01n;
                break;
            case "02n":
                iconResult = R.drawable.icon02n;
                break;
            case "03n":
                iconResult = R.drawable.icon03n;
                break;
            case "04n":
                iconResult = R.drawable.icon04n;
                break;
            case "09n":
                iconResult = R.drawable.icon09n;
                break;
            case "10n":
                iconResult = R.drawable.icon10n;
                break;
            case "11n":
                iconResult = R.drawable.icon11n;
                break;
            case "13n":
                iconResult = R.drawable.icon13n;
                break;
            case "50n":
                iconResult = R.drawable.icon50n;
                break;
            default:
                // Any code not listed, including an empty string, gets this fallback image, so the
                // row never shows a missing image.
                iconResult = R.drawable.icon3200;
        }
        return iconResult;

    }

    /**
     * Replaces the banner in the ad container, choosing its size from device type and orientation.
     * Ads are skipped below API 16. Exceptions, NoSuchMethodError and OutOfMemoryError are caught,
     * so a failure leaves the forecast usable without a banner.
     */
    private void startBannerAd() {
        try {
            if (Build.VERSION.SDK_INT < 16)
                return;

            // Releases the previous banner before the container is cleared, so a configuration
            // change does not leave it running.
            if (adView != null)
                adView.destroy();
            // Stays false if the orientation cannot be read, which gives the landscape sizing
            // below.
            boolean portrait = false;
            try {
                portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            } catch (Exception e) {
            }
            RelativeLayout relativeLayoutAds = (RelativeLayout) findViewById(R.id.relativeLayoutAds);
            relativeLayoutAds.removeAllViews();
            adView = new AdView(this);
            AdRequest adRequest = new AdRequest.Builder().build();
            // Tablet: smart banner. Phone in portrait: large banner. Phone in landscape: smart
            // banner.
            if (getResources().getBoolean(R.bool.isTablet)) {
                adView.setAdSize(AdSize.SMART_BANNER);
            } else {
                if (portrait)
                    adView.setAdSize(AdSize.LARGE_BANNER);
                else
                    adView.setAdSize(AdSize.SMART_BANNER);
            }
            adView.setAdUnitId(ConstantsAds.getIdBanner());
            relativeLayoutAds.addView(adView);
            adView.loadAd(adRequest);
            // Only a no-fill error leads to a retry; any other error code leaves the container
            // empty.
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // No fill: retry with a smart banner
                    if (AdRequest.ERROR_CODE_NO_FILL == errorCode)
                        try {
                            if (adView != null)
                                adView.destroy();
                            RelativeLayout relativeLayoutAds = (RelativeLayout) findViewById(R.id.relativeLayoutAds);
                            relativeLayoutAds.removeAllViews();
                            // Forecast.this is needed because plain this here is the listener, not
                            // a Context.
                            adView = new AdView(Forecast.this);
                            adView.setAdSize(AdSize.SMART_BANNER);
                            adView.setAdUnitId(ConstantsAds.getIdBanner());
                            relativeLayoutAds.addView(adView);
                            AdRequest newAdRequest = new AdRequest.Builder().build();
                            adView.loadAd(newAdRequest);
                            // The second attempt gets its own listener, so a further no-fill can
                            // step down once more.
                            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                                @Override
                                public void onAdOpened() {
                                }

                                @Override
                                public void onAdLoaded() {
                                }

                                @Override
                                public void onAdLeftApplication() {
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    // Still no fill: last retry with a standard banner
                                    if (AdRequest.ERROR_CODE_NO_FILL == errorCode)
                                        try {
                                            if (adView != null)
                                                adView.destroy();
                                            RelativeLayout relativeLayoutAds = (RelativeLayout) findViewById(R.id.relativeLayoutAds);
                                            relativeLayoutAds.removeAllViews();
                                            adView = new AdView(Forecast.this);
                                            adView.setAdSize(AdSize.BANNER);
                                            adView.setAdUnitId(ConstantsAds.getIdBanner());
                                            relativeLayoutAds.addView(adView);
                                            AdRequest newAdRequest = new AdRequest.Builder().build();
                                            // No listener is attached here, so at most three load
                                            // attempts are made per startBannerAd call.
                                            adView.loadAd(newAdRequest);
                                        } catch (Exception e1) {
                                        }
                                }

                                @Override
                                public void onAdClosed() {
                                }
                            });
                        } catch (Exception e1) {
                        }

                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLoaded() {
                }
            });
        } catch (Exception | NoSuchMethodError | OutOfMemoryError e) {
        }
    }
}
