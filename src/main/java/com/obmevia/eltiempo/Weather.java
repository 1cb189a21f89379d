/*
 * Shows the current weather and the next four days' forecast for the device's position, along with
 * a weather map image and a banner ad. Coordinates come from saved preferences when they exist.
 * Otherwise, once permissions and location settings are sorted out, they come from a fused
 * last-known fix and a one-shot LocationManager listener. Each fix is saved, and if it differs
 * from the saved one at three decimals it starts downloadData. downloadData runs three AsyncTasks
 * that read the shared lat and lon fields: one fills the text and icon views, one stores the
 * per-day list in the application object for the Forecast screen, and one shows the map.
 */
package com.obmevia.eltiempo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.obmevia.eltiempo.beans.openWheatherMap.adapter.DayForecast;
import com.obmevia.eltiempo.beans.yahoo.WheatherYahoo;
import com.obmevia.eltiempo.constants.ConstantsAds;
import com.obmevia.eltiempo.utils.Connectivity;
import com.obmevia.eltiempo.utils.Downloads;
import com.obmevia.eltiempo.utils.Images;
import com.obmevia.eltiempo.utils.UtilSharedPreferences;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The inner AsyncTask classes are not static, so they read lat and lon and write the display
 * fields of this instance directly. Their onPostExecute callbacks run on the main thread, where
 * the views are touched.
 */
public class Weather extends Activity{

	/**
	 * Created in getDataLocation. The listener uses it to unregister itself after its first fix,
	 * and onDestroy uses it for the same purpose.
	 */
	private LocationManager locManager;
	private LocationListener locListener;
	/**
	 * Shared by the "obtaining location" spinner and the "downloading" spinner; the field holds
	 * whichever was created last. Location callbacks and the download task both dismiss it, and
	 * they check isShowing first because either may already have closed it.
	 */
	private ProgressDialog dialog;
	private AdView adView;
	/**
	 * Holds 48 labels indexed by weather condition code 0 to 47, in the device language. It is
	 * static, so onCreate rebuilds it for each new instance before any download can read it.
	 */
	private static String[] conditions;

	/**
	 * hasPermissions needs all three to be granted, and onCreate requests them together with
	 * request code 1.
	 */
	@SuppressLint("InlinedApi")
	private final String[] PERMISSIONS = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_NETWORK_STATE
	};

	private TextView title;
	private TextView dateText;
	private TextView tempText;
	private TextView conditionText;
	private TextView humidityText;
	private TextView windText;
	private TextView day1date;
	private TextView day2date;
	private TextView day3date;
	private TextView day4date;
	private TextView day1info;
	private TextView day2info;
	private TextView day3info;
	private TextView day4info;
	private TextView day1max;
	private TextView day2max;
	private TextView day3max;
	private TextView day4max;
	private TextView day1min;
	private TextView day2min;
	private TextView day3min;
	private TextView day4min;
	private ImageView icon0, icon1, icon2, icon3, icon4;	
	private ImageView max1, max2, max3, max4;
	private ImageView min1, min2, min3, min4;
	private ImageView info0, info1, info2, info3, info4;
	private ImageView mapa;
	/**
	 * These four display strings, like city, are written by downloadWeather on its background
	 * thread and read in its onPostExecute. A part missing from the response leaves the previous
	 * value in place, which is null on first use.
	 */
	private String temperature;
	private String condition;
	private String humidity;
	private String wind;
	private String city;
	/**
	 * Kept as strings so they can be stored in preferences and compared textually by compareGPS.
	 * The download tasks read them in doInBackground.
	 */
	private String lat, lon;

	/**
	 * Returns false at the first permission that is not granted. It returns true when every
	 * permission is granted, when the list is empty, or when the context or array is null.
	 */
	private static boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
					return false;
			}
		}
		return true;
	}

	/**
	 * Cleared once saved coordinates exist, so later location lookups and downloads run without a
	 * blocking spinner.
	 */
	private boolean showDialog=true;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the banner when this activity receives a configuration change without being
		// recreated, so the ad size matches the new orientation.
		startBannerAd();
	}

	@Override
	public void onBackPressed (){

		// Back kills the whole process instead of just closing the activity
		try {
			// super.onBackPressed is reached only if killing the process throws.
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Throwable e) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weather);

		// With no connectivity, onCreate stops here. No views are looked up, no location is
		// requested and no ad is loaded, so the activity shows only the inflated layout.
		if (!Connectivity.checkInternet(this)){
			return;
		}		

		// Compares the language name rendered in English, so every Spanish locale variant (for
		// example es_ES or es_MX) selects the Spanish labels.
		if ("Spanish".equals(Locale.getDefault().getDisplayLanguage(Locale.ENGLISH))) {
			// Index equals condition code, so code 32 gives "Soleado" here and "Sunny" in the
			// English table. Both tables must keep exactly 48 entries for conditionCode's 0 to 47
			// bound.
			conditions = new String[] {"Tornado", 
					"Tormenta tropical",
					"Huracán",
					"Tormenta eléctrica",
					"Tormenta eléctrica",
					"Lluvia y nieve",
					"Aguanieve",
					"Aguanieve",
					"Llovizna helada",
					"Llovizna",
					"Lluvia helada",
					"Chubascos",
					"Chubascos",
					"Copos de nieve",
					"Nieve",
					"Nieve",
					"Nieve",
					"Granizo",
					"Aguanieve",
					"Polvo",
					"Niebla",
					"Neblina",
					"Neblina",
					"Borrascoso",
					"Ventoso",
					"Frío",
					"Nublado",
					"Parcialmente nublado",
					"Parcialmente nublado",
					"Parcialmente nublado",
					"Parcialmente nublado",
					"Despejado",
					"Soleado",
					"Despejado",
					"Despejado",
					"Lluvia y granizo",
					"Caluroso",
					"Tormentas aisladas",
					"Tormentas dispersas",
					"Tormentas dispersas",
					"Lluvias aisladas",
					"Fuertes nevadas",
					"Nieve dispersa",
					"Fuertes nevadas",
					"Parcialmente nublado",
					"Tormentoso",
					"Nieve",
					"Chubascos aislados"
			};
		}else{
			conditions = new String[] {"Tornado",
					"Tropical storm",
					"Hurricane",
					"Severe thunderstorms",
					"Thunderstorms",
					"Mixed rain and snow",
					"Mixed rain and sleet",
					"Mixed snow and sleet",
					"Freezing drizzle",
					"Drizzle",
					"Freezing rain",
					"Showers",
					"Showers",
					"Snow flurries",
					"Light snow showers",
					"Blowing snow",
					"Snow",
					"Hail",
					"Sleet",
					"Dust",
					"Foggy",
					"Haze",
					"Smoky",
					"Blustery",
					"Windy",
					"Cold",
					"Cloudy",
					"Mostly cloudy",
					"Mostly cloudy",
					"Partly cloudy",
					"Partly cloudy",
					"Clear",
					"Sunny",
					"Fair",
					"Fair",
					"Mixed rain and hail",
					"Hot",
					"Isolated thunderstorms",
					"Scattered thunderstorms",
					"Scattered thunderstorms",
					"Scattered showers",
					"Heavy snow",
					"Scattered snow showers",
					"Heavy snow",
					"Partly cloudy",
					"Thundershowers",
					"Snow showers",
					"Isolated thundershowers"
			};
		}

		title=(TextView)findViewById(R.id.weather_title);
		dateText=(TextView)findViewById(R.id.dateText);
		tempText=(TextView)findViewById(R.id.tempText);
		conditionText=(TextView)findViewById(R.id.conditionText);
		humidityText=(TextView)findViewById(R.id.humidityText);
		windText=(TextView)findViewById(R.id.windText);
		day1date=(TextView)findViewById(R.id.day1date);
		day2date=(TextView)findViewById(R.id.day2date);
		day3date=(TextView)findViewById(R.id.day3date);
		day4date=(TextView)findViewById(R.id.day4date);
		day1info=(TextView)findViewById(R.id.day1info);
		day2info=(TextView)findViewById(R.id.day2info);
		day3info=(TextView)findViewById(R.id.day3info);
		day4info=(TextView)findViewById(R.id.day4info);

		day1max=(TextView)findViewById(R.id.day1max);
		day2max=(TextView)findViewById(R.id.day2max);
		day3max=(TextView)findViewById(R.id.day3max);
		day4max=(TextView)findViewById(R.id.day4max);

		day1min=(TextView)findViewById(R.id.day1min);
		day2min=(TextView)findViewById(R.id.day2min);
		day3min=(TextView)findViewById(R.id.day3min);
		day4min=(TextView)findViewById(R.id.day4min);

		icon0=(ImageView)findViewById(R.id.icon0);
		icon1=(ImageView)findViewById(R.id.icon1);
		icon2=(ImageView)findViewById(R.id.icon2);
		icon3=(ImageView)findViewById(R.id.icon3);
		icon4=(ImageView)findViewById(R.id.icon4);

		max1=(ImageView)findViewById(R.id.max1);
		max2=(ImageView)findViewById(R.id.max2);
		max3=(ImageView)findViewById(R.id.max3);
		max4=(ImageView)findViewById(R.id.max4);

		min1=(ImageView)findViewById(R.id.min1);
		min2=(ImageView)findViewById(R.id.min2);
		min3=(ImageView)findViewById(R.id.min3);
		min4=(ImageView)findViewById(R.id.min4);

		info0=(ImageView)findViewById(R.id.info0);
		info1=(ImageView)findViewById(R.id.info1);
		info2=(ImageView)findViewById(R.id.info2);
		info3=(ImageView)findViewById(R.id.info3);
		info4=(ImageView)findViewById(R.id.info4);

		mapa=(ImageView)findViewById(R.id.mapa);

		TextView dayList=(TextView)findViewById(R.id.forecast_title);

		Typeface tf=null;
		Typeface boldtf=null;

		// A failure to load either font is swallowed. Both fonts must load before any view is
		// restyled; otherwise every view keeps its layout font.
		try{
			tf=Typeface.createFromAsset(getAssets(), "Fonts/OpenSans-Regular.ttf");
			boldtf=Typeface.createFromAsset(getAssets(), "Fonts/OpenSans-Bold.ttf");
		} catch (Throwable e){}

		if (tf!=null && boldtf!=null){
			title.setTypeface(boldtf);
			dateText.setTypeface(boldtf);
			tempText.setTypeface(tf);
			conditionText.setTypeface(tf);
			humidityText.setTypeface(tf);
			windText.setTypeface(tf);
			day1date.setTypeface(boldtf);
			day2date.setTypeface(boldtf);
			day3date.setTypeface(boldtf);
			day4date.setTypeface(boldtf);
			day1info.setTypeface(tf);
			day2info.setTypeface(tf);
			day3info.setTypeface(tf);
			day4info.setTypeface(tf);
			day1max.setTypeface(tf);
			day2max.setTypeface(tf);
			day3max.setTypeface(tf);
			day4max.setTypeface(tf);
			day1min.setTypeface(tf);
			day2min.setTypeface(tf);
			day3min.setTypeface(tf);
			day4min.setTypeface(tf);
			dayList.setTypeface(tf);
		}

		// Must run before getLat and getLon, which read from the preferences installed here.
		UtilSharedPreferences.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));

		lat=UtilSharedPreferences.getLat();
		lon=UtilSharedPreferences.getLon();

		// With cached coordinates, data is shown at once instead of waiting for a fix.
		// downloadData runs before showDialog is cleared, and AsyncTask.execute calls onPreExecute
		// synchronously, so this first download still shows its spinner. Later location lookups do
		// not.
		if (!lat.isEmpty() && !lon.isEmpty()){
			downloadData();
			showDialog=false;
		}

		// The request is asynchronous. When permissions are missing, the check below fails, and
		// onRequestPermissionsResult starts the location lookup instead.
		if (!hasPermissions(this, PERMISSIONS)) {
			ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
		}

		// True only when the permissions were already granted before this call.
		if (hasPermissions(this, PERMISSIONS)) {
			getDataLocation();
		}

		// The banner is built only after the ads SDK reports initialization complete. On API
		// levels below 16 no ad is ever shown.
		if (Build.VERSION.SDK_INT>=16){
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
					Weather.this.startBannerAd();
				}
			});
		}
	}

	@Override
	public void onDestroy(){

        // Releases the banner so it does not keep loading after the activity is gone.
        if (adView!=null){
            adView.destroy();
        }
        // A listener still waiting for its first fix must not outlive the activity.
        if (locManager!=null && locListener!=null){
            locManager.removeUpdates(locListener);
        }
		super.onDestroy();
    }

	/**
	 * Gets coordinates from two sources at once. The fused client returns a cached last-known fix
	 * (API 16 and up), and a LocationManager listener waits for a fresh one. Each fix overwrites
	 * lat and lon and the saved values, and closes the spinner. It calls downloadData only when
	 * the position moved at three-decimal precision. The first source to arrive updates the
	 * preferences, so the second usually matches them and does not download again.
	 */
	private void getDataLocation(){

		// When location is off and nothing is saved, checkGPSEnabled has already shown a prompt,
		// and its result path calls this method again later.
		if (!checkGPSEnabled()){
			return;
		}

		if (showDialog){

			dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(getString(R.string.obtaining_location_data));
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			// Giving up on the location wait closes the screen with an error toast, because there
			// are no coordinates to download for.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Toast.makeText(Weather.this, getString(R.string.error_location), Toast.LENGTH_LONG).show();
					Weather.this.finish();
				}
			});
			dialog.show();
		}

		try{

			if (Build.VERSION.SDK_INT>=16){
				FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
				fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						// getLastLocation can succeed with a null location when no fix is cached;
						// the listener below covers that case.
						if (location != null) {
							String oldLat=UtilSharedPreferences.getLat();
							String oldLon=UtilSharedPreferences.getLon();
							lat=String.valueOf(location.getLatitude());
							lon=String.valueOf(location.getLongitude());
							UtilSharedPreferences.setLat(lat);
							UtilSharedPreferences.setLon(lon);
							try {
								if (dialog!=null && dialog.isShowing()){
									dialog.dismiss();
								}
							} catch (Throwable e) {}

							// compareGPS is false for a changed or unparseable coordinate. Either
							// coordinate differing triggers a reload; for example, a move from
							// 40.4161 to 40.4178 changes the truncated 40.416 to 40.417.
							if (!compareGPS(oldLat, lat) || !compareGPS(oldLon, lon)){
								downloadData();
							}
						}
					}
				});
			}

		} catch (Throwable e){

			e.printStackTrace();
		}

		locManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// A one-shot listener that unregisters after the first non-null fix, so onDestroy only has
		// to remove it if no fix ever came.
		locListener = new LocationListener() { 

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}

			@Override
			public void onLocationChanged(Location location) {

				if (location != null) {
					String oldLat=UtilSharedPreferences.getLat();
					String oldLon=UtilSharedPreferences.getLon();
					lat=String.valueOf(location.getLatitude());
					lon=String.valueOf(location.getLongitude());
					UtilSharedPreferences.setLat(lat);
					UtilSharedPreferences.setLon(lon);
					// Stops updates before the download so later fixes do not start more
					// downloads.
					locManager.removeUpdates(this);
					try {
						if (dialog!=null && dialog.isShowing()){
							dialog.dismiss();
						}
					} catch (Throwable e) {}

					if (!compareGPS(oldLat, lat) || !compareGPS(oldLon, lon)){
						downloadData();
					}
				}
			}
		};

		boolean isGPSEnabled=false;
		boolean isNetworkEnabled=false;

		// If neither provider is enabled, no updates are requested and only the fused last
		// location can supply coordinates.
		if (locManager!=null){
			isGPSEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			isNetworkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}

		try {
			// The network provider is preferred and asks for every update with no time or distance
			// threshold. Since the listener stops after one fix, only the first update matters.
			if (isNetworkEnabled) {
				locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
			} else if (isGPSEnabled) {
				// GPS is used only when the network provider is off, with a 1000 ms minimum
				// interval and a 1000 m minimum distance.
				locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1000, locListener);
			}
		} catch (Throwable e){

		}

	}

	/**
	 * Returns null for null input. On API 17 and below, it enlarges a map narrower than the screen
	 * to the full screen width and keeps its aspect ratio. For example, a 600x400 bitmap on a
	 * 1080-pixel-wide screen gets factor 1.8 and becomes 1080x720. Wider images, newer API levels
	 * and scaling errors return the original bitmap.
	 */
	private Bitmap scaleBitmap(Bitmap originBitmap){

		if (originBitmap==null){
			return null;
		}

		try {
			if (Build.VERSION.SDK_INT<=17){
				DisplayMetrics metrics=getResources().getDisplayMetrics();
				float deviceWidth=metrics.widthPixels;
				float imageWidth=originBitmap.getWidth();
				if (deviceWidth>imageWidth){
					float factor=deviceWidth/imageWidth;
					int scaleHeight=(int)(originBitmap.getHeight()*factor);
					int scaleWidth=(int)(imageWidth*factor);
					originBitmap=Bitmap.createScaledBitmap(originBitmap, scaleWidth, scaleHeight, false);
				}
			}
		} catch (Throwable e) {
		}

		return originBitmap;
	}

	/**
	 * requestCode is not checked, so any permission result leads to a location lookup or to
	 * finishing the activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		boolean allGranted=true;

		// An empty grantResults array leaves allGranted true, so the location lookup still runs.
		for (int grantResult: grantResults) {
			if (grantResult!= PackageManager.PERMISSION_GRANTED){
				allGranted=false;
				break;
			}
		}

		if (allGranted){
			getDataLocation();
		} else {

			// Avoids a second toast and finish when the activity is already closing.
			if (!isFinishing()){
				Toast.makeText(this, getString(R.string.permissions), Toast.LENGTH_LONG).show();
				this.finish();
			}
		}
	}

	/**
	 * The three tasks run independently. The weather task alone finishes the activity on failure,
	 * while a failed forecast or map just leaves its part of the screen unchanged.
	 */
	private void downloadData(){

		new downloadWeather().execute();
		new downloadForecast().execute();
		new downloadMap().execute();
	}

	// Coordinates are considered equal when they match up to three decimals
	private boolean compareGPS(String sCoord1, String sCoord2){

		try {
			// Truncates each string three characters past the decimal point, with no rounding.
			// "40.41678" becomes "40.416", so 40.41678 and 40.41612 count as equal. A string too
			// short to cut, or null, throws, and the catch returns false, which is then treated as
			// "changed".
			sCoord1=sCoord1.substring(0, sCoord1.indexOf('.')+4);
			sCoord2=sCoord2.substring(0, sCoord2.indexOf('.')+4);
			if (sCoord1.equals(sCoord2)){
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Replaces any existing banner with a new one in relativeLayoutAds. Tablets and landscape
	 * phones get SMART_BANNER, and portrait phones get LARGE_BANNER. Exceptions, missing methods
	 * and out-of-memory errors are swallowed, so a failed ad never affects the weather screen.
	 */
	private void startBannerAd(){

		try {
			if (Build.VERSION.SDK_INT<16){
				return;
			}

			// Destroying the previous view before removeAllViews keeps only one live AdView at a
			// time, for example across rotations.
			if (adView!=null){
				adView.destroy();
			}

			boolean isPortrait=false;

			try {
				isPortrait=getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT;
			} catch (Exception e) {
			}

			final RelativeLayout relLayout=(RelativeLayout)findViewById(R.id.relativeLayoutAds);
			relLayout.removeAllViews();

			adView=new AdView(this);

			// The isTablet resource takes priority over orientation.
			if (getResources().getBoolean(R.bool.isTablet)){
				adView.setAdSize(AdSize.SMART_BANNER);
			} else if (isPortrait){
				adView.setAdSize(AdSize.LARGE_BANNER);
			} else {
				adView.setAdSize(AdSize.SMART_BANNER);
			}
			adView.setAdUnitId(ConstantsAds.getIdBanner());
			relLayout.addView(adView);

			AdRequest request=new AdRequest.Builder().build();

			adView.loadAd(request);

			// On no fill, retry with a smart banner and then with a standard banner
			adView.setAdListener(new com.google.android.gms.ads.AdListener(){

				@Override
				public void onAdFailedToLoad(int error) {

					// Only a no-fill error triggers a retry; any other error leaves the empty
					// container. The chain stops after the third attempt, a plain BANNER, because
					// that last view gets no listener.
					if (AdRequest.ERROR_CODE_NO_FILL==error){

						try {

							if (adView!=null){
								adView.destroy();
							}

							relLayout.removeAllViews();

							adView=new AdView(Weather.this);
							adView.setAdSize(AdSize.SMART_BANNER);
							adView.setAdUnitId(ConstantsAds.getIdBanner());
							relLayout.addView(adView);

							AdRequest request=new AdRequest.Builder().build();

							adView.loadAd(request);

							adView.setAdListener(new com.google.android.gms.ads.AdListener(){

								@Override
								public void onAdFailedToLoad(int error) {

									if (AdRequest.ERROR_CODE_NO_FILL==error){

										try {

											if (adView!=null){
												adView.destroy();
											}

											relLayout.removeAllViews();

											adView=new AdView(Weather.this);
											adView.setAdSize(AdSize.BANNER);
											adView.setAdUnitId(ConstantsAds.getIdBanner());
											relLayout.addView(adView);

											AdRequest request=new AdRequest.Builder().build();

											adView.loadAd(request);

										} catch (Exception e) {

										}
									}
								}
								@Override
								public void onAdClosed() {}
								@Override
								public void onAdLeftApplication() {}
								@Override
								public void onAdLoaded() {}
								@Override
								public void onAdOpened() {}        	
							});
						} catch (Exception e) {

						}
					}
				}
				@Override
				public void onAdClosed() {}
				@Override
				public void onAdLeftApplication() {}
				@Override
				public void onAdLoaded() {}
				@Override
				public void onAdOpened() {}        	
			});
		} catch (Exception | NoSuchMethodError | OutOfMemoryError e) {
		}
	}

	/**
	 * A request code that only tells the settings-resolution result apart in onActivityResult.
	 */
	private static final int REQUEST_CHECK_SETTINGS=214;

	/**
	 * Asks Play services whether the current location settings allow a low-power request. If they
	 * do, the lookup proceeds. Otherwise the system resolution dialog or this activity's own
	 * prompt is shown.
	 */
	private void displayLocationSettingsRequest() {
		
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
		
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		// Makes the system dialog appear even when the user declined it earlier.
		builder.setAlwaysShow(true);

		Task<LocationSettingsResponse> locationSettingsResponse = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
		
		locationSettingsResponse.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
					@Override
					public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
						getDataLocation();
					}
				});

		locationSettingsResponse.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						
						// The failure is cast to ApiException, and the status code picks the path.
						// Codes other than the two handled cases leave the screen with no prompt.
						int statusCode = ((ApiException)e).getStatusCode();
						switch (statusCode) {
							
							// The system dialog's outcome comes back to onActivityResult under
							// REQUEST_CHECK_SETTINGS.
							case CommonStatusCodes.RESOLUTION_REQUIRED:
								try {
									ResolvableApiException rae = (ResolvableApiException)e;
									rae.startResolutionForResult(Weather.this, REQUEST_CHECK_SETTINGS);
								} catch (IntentSender.SendIntentException sie) {
									createDialogActivateGPS();
								}
								break;
							
							// Settings cannot be fixed in place, so the user is sent to the
							// settings screen through the manual prompt.
							case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
								createDialogActivateGPS();
								break;
						}
					}
				});
		
		// A cancelled check falls back to the manual prompt.
		locationSettingsResponse.addOnCanceledListener(new OnCanceledListener() {
					@Override
					public void onCanceled() {
						createDialogActivateGPS();
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case REQUEST_CHECK_SETTINGS:
				switch (resultCode) {
					case Activity.RESULT_OK:
						getDataLocation();
						break;
					// Refusing the system dialog leads to the manual prompt, which still offers
					// the settings screen or exit.
					case Activity.RESULT_CANCELED:
						createDialogActivateGPS();
						break;
				}
				break;
				
			// The settings screen's result code is ignored, so the providers are checked again. If
			// they are still off with nothing saved, checkGPSEnabled shows the prompt again, which
			// repeats until location is enabled or the user exits.
			case REQUEST_ENABLE_GPS:
				if (checkGPSEnabled()){
					getDataLocation();                                       
				}
				break;
		}
	}

	/**
	 * A request code that only marks the return from the system location settings screen.
	 */
	private final static int REQUEST_ENABLE_GPS=516;

	private void openGpsEnableSetting() {
		startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_GPS);
	}

	/**
	 * "Activate" opens location settings, and the result returns through REQUEST_ENABLE_GPS.
	 * "Exit" finishes the activity. Because the dialog is cancelable, back just closes it and
	 * leaves the screen without a location lookup.
	 */
	private void createDialogActivateGPS(){
		
		AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(Weather.this);
		alertDialogBuilder.setMessage(getString(R.string.location_disabled)).setTitle("\u26A0\uFE0F").setCancelable(true)
		.setPositiveButton(getString(R.string.activate), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openGpsEnableSetting();
				}
			}).setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.cancel();
					Weather.this.finish();
				}
			}); 
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	/**
	 * Returns false, after showing a prompt, only when both providers are off and no latitude is
	 * saved. With a saved latitude it returns true even with location off, so the cached
	 * coordinates keep being used.
	 */
	private boolean checkGPSEnabled(){

		LocationManager lm=(LocationManager)Weather.this.getSystemService(Context.LOCATION_SERVICE); 
		boolean isGPSEnabled=false;
		boolean isNetworkEnabled=false;
		if (lm!=null){
			isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}

		if (!isGPSEnabled && !isNetworkEnabled && UtilSharedPreferences.getLat().isEmpty()){
			if (Build.VERSION.SDK_INT>=16){
				displayLocationSettingsRequest();
			} else {
				createDialogActivateGPS();
			}
			return false;
		}

		return true;
	}

	/**
	 * Downloads the detailed per-day forecast. The result is not shown here but kept in the
	 * application object for the Forecast activity.
	 */
	private class downloadForecast extends AsyncTask <Void, Void, List<DayForecast>>{

		@Override
		protected List<DayForecast> doInBackground(Void... voids) {

			return Downloads.downloadForecastOpenWeather(lat, lon, null);
		}

		@Override
		protected void onPostExecute(List<DayForecast> listForecast) {

			// A null list means a failed download. The info icons stay hidden and the day rows'
			// click handlers do nothing, because they require a stored list.
			if (listForecast!=null){
				MyApplication app=(MyApplication)getApplicationContext();
				app.setListForecast(listForecast);
				
				// The info icons become visible only once there is forecast data to open.
				info0.setVisibility(View.VISIBLE);
				info1.setVisibility(View.VISIBLE);
				info2.setVisibility(View.VISIBLE);
				info3.setVisibility(View.VISIBLE);
				info4.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * The main download. doInBackground fills fields from the response off the main thread, and
	 * onPostExecute copies them into the views and wires each day row to open the Forecast screen
	 * for that date.
	 */
	class downloadWeather extends AsyncTask<Void, String, Boolean>{

		/**
		 * Weather condition codes for today and days 1 to 4; Images.drawableIconCode turns each
		 * one into an icon.
		 */
		int code0, code1, code2, code3, code4;
		String s_pubDate;

		String s_day0_date, s_day1_date, s_day2_date, s_day3_date, s_day4_date;
		String s_day1_info, s_day2_info, s_day3_info, s_day4_info;
		String s_day1_max, s_day2_max, s_day3_max, s_day4_max;
		String s_day1_min, s_day2_min, s_day3_min, s_day4_min;

		protected void onPreExecute(){

			try{

				// Shown only while no coordinates have been saved yet.
				if (showDialog){

					dialog = new ProgressDialog(Weather.this);
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setMessage(getString(R.string.downloading_data));
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the spinner cancels the task. AsyncTask then calls
							// onCancelled instead of onPostExecute, which closes the screen.
							downloadWeather.this.cancel(true);
						}
					});
					dialog.show();
				}

			} catch (Throwable e){}
		}

		/**
		 * Reached after the user cancels the spinner; it treats the cancel as a failed download
		 * and closes the screen.
		 */
		protected void onCancelled(){

			try {
				if (dialog!=null && dialog.isShowing()){
					dialog.dismiss();
				}
			} catch (Throwable e) {}

			Toast.makeText(Weather.this, getString(R.string.downloading_data_error), Toast.LENGTH_LONG).show();
			Weather.this.finish();

		}
		/**
		 * Returns false only when Downloads.downloadWeatherYahoo returns null. Each
		 * current-condition field is read in its own try, so one missing part does not stop the
		 * rest. The forecast section has no such guard and needs at least five forecast entries,
		 * indices 0 to 4.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			WheatherYahoo wh= Downloads.downloadWeatherYahoo(lat, lon);

			if (wh==null){
				return false;
			}

			Date date=new Date();

			SimpleDateFormat s_date;

			try {
				s_date=new SimpleDateFormat("HH:mm", Locale.getDefault());
				// The publication time is in seconds and Date expects milliseconds, so it is
				// multiplied by 1000L. For example, 1000 seconds becomes 1000000 ms.
				date.setTime(wh.getCurrentObservation().getPubDate()*1000L);
				s_pubDate= s_date.format(date);
			} catch (Throwable e) {}

			try {
				city=wh.getLocation().getCity();
			} catch (Throwable e) {
			}
			try {
				temperature=wh.getCurrentObservation().getCondition().getTemperature() + "\u00BA" + "C";
			} catch (Throwable e) {}
			try {
				condition=conditionCode(wh.getCurrentObservation().getCondition().getCode());
			} catch (Throwable e) {}
			try {
				humidity=wh.getCurrentObservation().getAtmosphere().getHumidity() + "%";
			} catch (Throwable e) {}
			try {
				wind=wh.getCurrentObservation().getWind().getSpeed() + " km/h";
			} catch (Throwable e) {}

			try {
				code0=wh.getCurrentObservation().getCondition().getCode();
			} catch (Throwable e) {}

			// The long run of E letters prints the full day name, for example "Monday 05 March
			// 2018" in an English locale.
			s_date=new SimpleDateFormat("EEEEEEEEEEEEEEEEEE dd MMMM yyyy", Locale.getDefault());
			// The day 0 date is not displayed; it is only passed to the Forecast screen when the
			// today row is tapped.
			date.setTime(wh.getForecasts().get(0).getDate()*1000L);
			s_day0_date=s_date.format(date);
			date.setTime(wh.getForecasts().get(1).getDate()*1000L);
			s_day1_date=s_date.format(date);
			date.setTime(wh.getForecasts().get(2).getDate()*1000L);
			s_day2_date=s_date.format(date);
			date.setTime(wh.getForecasts().get(3).getDate()*1000L);
			s_day3_date=s_date.format(date);
			date.setTime(wh.getForecasts().get(4).getDate()*1000L);
			s_day4_date=s_date.format(date);

			// conditionCode maps out-of-range codes to the not_available string instead of
			// indexing past the table.
			s_day1_info=conditionCode(wh.getForecasts().get(1).getCode());
			s_day2_info=conditionCode(wh.getForecasts().get(2).getCode());
			s_day3_info=conditionCode(wh.getForecasts().get(3).getCode());
			s_day4_info=conditionCode(wh.getForecasts().get(4).getCode());

			s_day1_max=wh.getForecasts().get(1).getHigh() + "\u00BA" + "C";
			s_day1_min=wh.getForecasts().get(1).getLow() + "\u00BA" + "C";

			s_day2_max=wh.getForecasts().get(2).getHigh() + "\u00BA" + "C";
			s_day2_min=wh.getForecasts().get(2).getLow() + "\u00BA" + "C";

			s_day3_max=wh.getForecasts().get(3).getHigh() + "\u00BA" + "C";
			s_day3_min=wh.getForecasts().get(3).getLow() + "\u00BA" + "C";

			s_day4_max=wh.getForecasts().get(4).getHigh() + "\u00BA" + "C";
			s_day4_min=wh.getForecasts().get(4).getLow() + "\u00BA" + "C";

			code1=wh.getForecasts().get(1).getCode();
			code2=wh.getForecasts().get(2).getCode();
			code3=wh.getForecasts().get(3).getCode();
			code4=wh.getForecasts().get(4).getCode();		

			return true;
		}

		/**
		 * Runs on the main thread after a normal, uncancelled finish. The spinner is closed first,
		 * so it does not stay on screen after a failure finishes the activity.
		 */
		protected void onPostExecute(Boolean status) {

			try{
				if (dialog!=null && dialog.isShowing()){
					dialog.dismiss();
				}
			} catch (Throwable e){}

			// With no response there is nothing to show, so the activity closes with an error
			// toast.
			if (!status){
				Toast.makeText(Weather.this, getString(R.string.downloading_data_error), Toast.LENGTH_LONG).show();
				Weather.this.finish();
				return;
			}

			// Fields that stayed null in doInBackground are concatenated as the text "null".
			title.setText(getString(R.string.the_weather_in) + " " + city);
			dateText.setText(getString(R.string.today_at) +" "+s_pubDate);				
			tempText.setText(getString(R.string.temperature)+": "+temperature);
			conditionText.setText(condition);
			humidityText.setText(getString(R.string.humidity)+": "+humidity);
			windText.setText(getString(R.string.wind)+": "+wind);
			icon0.setImageResource(Images.drawableIconCode(code0));
			icon1.setImageResource(Images.drawableIconCode(code1));
			icon2.setImageResource(Images.drawableIconCode(code2));
			icon3.setImageResource(Images.drawableIconCode(code3));
			icon4.setImageResource(Images.drawableIconCode(code4));
			day1date.setText(s_day1_date);
			day2date.setText(s_day2_date);
			day3date.setText(s_day3_date);
			day4date.setText(s_day4_date);
			day1info.setText(s_day1_info);
			day2info.setText(s_day2_info);
			day3info.setText(s_day3_info);
			day4info.setText(s_day4_info);
			day1max.setText(s_day1_max);
			day2max.setText(s_day2_max);
			day3max.setText(s_day3_max);
			day4max.setText(s_day4_max);
			day1min.setText(s_day1_min);
			day2min.setText(s_day2_min);
			day3min.setText(s_day3_min);
			day4min.setText(s_day4_min);

			max1.setImageResource(R.drawable.max);
			max2.setImageResource(R.drawable.max);
			max3.setImageResource(R.drawable.max);
			max4.setImageResource(R.drawable.max);

			min1.setImageResource(R.drawable.min);
			min2.setImageResource(R.drawable.min);
			min3.setImageResource(R.drawable.min);
			min4.setImageResource(R.drawable.min);

			info0.setImageResource(R.drawable.info);
			info1.setImageResource(R.drawable.info);
			info2.setImageResource(R.drawable.info);
			info3.setImageResource(R.drawable.info);
			info4.setImageResource(R.drawable.info);

			RelativeLayout r0 = (RelativeLayout) findViewById(R.id.day0);
			RelativeLayout r1 = (RelativeLayout) findViewById(R.id.day1);
			RelativeLayout r2 = (RelativeLayout) findViewById(R.id.day2);
			RelativeLayout r3 = (RelativeLayout) findViewById(R.id.day3);
			RelativeLayout r4 = (RelativeLayout) findViewById(R.id.day4);

			// Each row opens Forecast only when downloadForecast has already stored its list;
			// before that, taps are ignored. The "dia" extra carries that row's formatted date.
			r0.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
				MyApplication app=(MyApplication)getApplicationContext();
				if (app.getListForecast()!=null){
					Intent sig_dia = new Intent(Weather.this, Forecast.class);
					sig_dia.putExtra("dia", s_day0_date);
					startActivity(sig_dia);
				}
			}});		

			r1.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
				MyApplication app=(MyApplication)getApplicationContext();
				if (app.getListForecast()!=null){
					Intent sig_dia = new Intent(Weather.this, Forecast.class);
					sig_dia.putExtra("dia", s_day1_date);
					startActivity(sig_dia);
				}
			}});		

			r2.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
				MyApplication app=(MyApplication)getApplicationContext();
				if (app.getListForecast()!=null){
					Intent sig_dia = new Intent(Weather.this, Forecast.class);
					sig_dia.putExtra("dia", s_day2_date);
					startActivity(sig_dia);
				}
			}});		

			r3.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
				MyApplication app=(MyApplication)getApplicationContext();
				if (app.getListForecast()!=null){
					Intent sig_dia = new Intent(Weather.this, Forecast.class);
					sig_dia.putExtra("dia", s_day3_date);
					startActivity(sig_dia);
				}
			}});		

			r4.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){

				MyApplication app=(MyApplication)getApplicationContext();
				if (app.getListForecast()!=null){
					Intent sig_dia = new Intent(Weather.this, Forecast.class);
					sig_dia.putExtra("dia", s_day4_date);
					startActivity(sig_dia);
				}
			}});		
		}

		/**
		 * Looks up the localized label for a condition code, as in code 20 giving "Foggy" or
		 * "Niebla".
		 */
		private String conditionCode(int code){

			// The bound 47 matches the 48-entry conditions table built in onCreate.
			if (code<0 || code>47){
				return getString(R.string.not_available);
			}

			return conditions[code];
		}
	}

	/**
	 * Downloads the weather map image for lat and lon and shows it under its title.
	 */
	private class downloadMap extends AsyncTask <Void, String, Bitmap>{

		@Override
		protected Bitmap doInBackground(Void... voids){

			return Downloads.downloadMapWeather(lat, lon);
		}

		protected void onPostExecute(Bitmap bm){

			// On failure, the map title is left as it is and no image is shown.
			if (bm==null){
				return;
			}

			// The title is made visible only once there is an image to go under it.
			findViewById(R.id.map_title).setVisibility(View.VISIBLE);
			mapa.setImageBitmap(scaleBitmap(bm));
		}
	}
}
