/*
 * Shows a page where the user picks one of four music apps (Deezer, Google, TuneIn, Samsung), and
 * where the app-launching service is started or stopped. onCreateView binds the views and restores
 * the saved choice from the preferences file into the static WHICH_APP_START and APP_PACKAGE_NAME.
 * It then wires the select and service buttons and runs BackgroundTaskApps to scan the installed
 * packages. The scan shows rows only for the apps it finds, may save a default choice, and sets
 * FOUND_APPS, which gates the start button. The listeners, isServiceRunning and the task all use
 * the static activity and context set in onCreateView, so they work only after onCreateView has
 * run.
 */
package calrerel.auxdirect.de;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

public class FragmentApps extends Fragment {

	static String TAG = "AuxDirectPro";

	private static Activity activity = null;
	private static Context context = null;
	
	/**
	 * Holds the instance made by the most recent factory call; getInstance returns it and creates
	 * one only when none exists yet.
	 */
	static FragmentApps fragment = null;

	private RelativeLayout rl_deezer = null;
	private RelativeLayout rl_tunein = null;
	private RelativeLayout rl_google = null;
	private RelativeLayout rl_samsung = null;

	private Button bu_deezer = null;
	private Button bu_tunein = null;
	private Button bu_google = null;
	private Button bu_samsung = null;
	private Button bu_cancel_app_start_service = null;
	private Button bu_start_app_service = null;

	private ToggleButton tb_deezer = null;
	private ToggleButton tb_tunein = null;
	private ToggleButton tb_google = null;
	private ToggleButton tb_samsung = null;

	public static ImageView iv_deezer = null;
	public static ImageView iv_tunein = null;
	public static ImageView iv_google = null;
	public static ImageView iv_samsung = null;

	/**
	 * Set only by BackgroundTaskApps.onPostExecute. It stays false until the scan ends, so a press
	 * on the start button before then shows the no-apps toast instead of starting the service.
	 */
	private boolean FOUND_APPS = false;

	/**
	 * Name of the private preferences file that holds the WHICH_APP_START and APP_PACKAGE_NAME
	 * keys.
	 */
	public static String PREF_FILE_NAME = "preffile";
	/**
	 * Static, so the choice is shared by the listeners and the background task. The default 10
	 * means no choice, and it is the only value that lets the scan pick a default app.
	 */
	public static int WHICH_APP_START = 10;
	/**
	 * Stays null until a choice has been stored, because the preference read falls back to the
	 * current value.
	 */
	public static String APP_PACKAGE_NAME = null;

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	private View rootView = null;

	private AdView mAdViewBanner;

	private NativeExpressAdView adViewNative;

	/**
	 * Each newInstance overload replaces the static instance with a fresh fragment.
	 */
	public static FragmentApps newInstance(int sectionNumber) {
		
		fragment = new FragmentApps();
		return fragment;
	}

	public static FragmentApps getInstance() {

		if (fragment == null) {
			fragment = new FragmentApps();
		}
		return fragment;
	}

	public static FragmentApps newInstance(String string) {
		
		fragment = new FragmentApps();
		return fragment;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {

		// Calls isServiceRunning, which needs the static context from onCreateView. The cancel
		// button is visible only while the app service runs, and the start button then shows the
		// restart label.
		if (isServiceRunning(AuxDirectAppService.class)) {
			bu_cancel_app_start_service.setVisibility(View.VISIBLE);
			bu_start_app_service.setText(getString(R.string.str_restart_service));

		} else {
			bu_cancel_app_start_service.setVisibility(View.GONE);
			bu_start_app_service.setText(getString(R.string.str_start_service));
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Walks every running service that ActivityManager reports and compares full class names, so a
	 * class with the same simple name in another package does not match.
	 */
	private static boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scales only along X and pivots on the view's left edge (X pivot 0 relative to itself) over
	 * 400 ms. For example, going from 1f to 0f collapses the view toward its left side.
	 */
	public static void scaleView(View v, float startScale, float endScale) {
		Animation anim = new ScaleAnimation(startScale, endScale, // Start and end values for the X axis scaling
				1f, 1f, // Start and end values for the Y axis scaling
				Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
				Animation.RELATIVE_TO_SELF, 1f); // Pivot point of Y scaling

		anim.setFillAfter(true); // Needed to keep the result of the animation
		anim.setDuration(400);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		v.startAnimation(anim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		activity = (AuxDirectActivity) getActivity();
		// The context is taken from the container, so this view must be inflated into a non-null
		// container.
		context = container.getContext();

		rootView = inflater.inflate(R.layout.fragment_main_apps, container, false);

		rl_deezer = (RelativeLayout) rootView.findViewById(R.id.relativelayout_deezer);
		rl_google = (RelativeLayout) rootView.findViewById(R.id.relativelayout_google);
		rl_tunein = (RelativeLayout) rootView.findViewById(R.id.relativelayout_tunein);

		rl_samsung = (RelativeLayout) rootView.findViewById(R.id.relativelayout_samsung_music);

		bu_deezer = (Button) rootView.findViewById(R.id.button_select_deezer);
		bu_tunein = (Button) rootView.findViewById(R.id.button_select_tunein);
		bu_google = (Button) rootView.findViewById(R.id.button_select_google);
		bu_samsung = (Button) rootView.findViewById(R.id.button_select_samsung);

		bu_cancel_app_start_service = (Button) rootView.findViewById(R.id.button_cancel_app_start_service);
		bu_start_app_service = (Button) rootView.findViewById(R.id.button_start_app_service);

		tb_deezer = (ToggleButton) rootView.findViewById(R.id.tooglebutton_app_deezer);
		tb_tunein = (ToggleButton) rootView.findViewById(R.id.tooglebutton_app_tunein);
		tb_google = (ToggleButton) rootView.findViewById(R.id.tooglebutton_app_google);
		tb_samsung = (ToggleButton) rootView.findViewById(R.id.tooglebutton_app_samsung);

		iv_deezer = (ImageView) rootView.findViewById(R.id.imageview_deezer);
		iv_tunein = (ImageView) rootView.findViewById(R.id.imageview_tunein);
		iv_google = (ImageView) rootView.findViewById(R.id.imageview_google);
		iv_samsung = (ImageView) rootView.findViewById(R.id.imageview_samsung);

		// The stored values replace the statics only when the keys exist; otherwise the current
		// static values are kept as defaults.
		preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

		// Selected app: 0 Deezer, 1 Google, 2 TuneIn, 3 Samsung, 10 none
		WHICH_APP_START = preferences.getInt("WHICH_APP_START", WHICH_APP_START);

		APP_PACKAGE_NAME = preferences.getString("APP_PACKAGE_NAME", APP_PACKAGE_NAME);

		// Checks at most one toggle to match the stored code. A code outside 0 to 3 and 10 leaves
		// the toggles as the layout defines them.
		if (WHICH_APP_START == 0) {
			tb_deezer.setChecked(true);
			tb_google.setChecked(false);
			tb_tunein.setChecked(false);
			tb_samsung.setChecked(false);

		} else if (WHICH_APP_START == 1) {
			tb_deezer.setChecked(false);
			tb_google.setChecked(true);
			tb_tunein.setChecked(false);
			tb_samsung.setChecked(false);

		} else if (WHICH_APP_START == 2) {
			tb_deezer.setChecked(false);
			tb_google.setChecked(false);
			tb_tunein.setChecked(true);
			tb_samsung.setChecked(false);

		} else if (WHICH_APP_START == 3) {
			tb_deezer.setChecked(false);
			tb_google.setChecked(false);
			tb_tunein.setChecked(false);
			tb_samsung.setChecked(true);

		} else if (WHICH_APP_START == 10) {
			tb_deezer.setChecked(false);
			tb_google.setChecked(false);
			tb_tunein.setChecked(false);
			tb_samsung.setChecked(false);

		}

		// Each select button sets its code and its toggle, then saves the code together with a
		// fixed package name so both keys always change together. apply writes them without
		// blocking the UI thread.
		bu_deezer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				WHICH_APP_START = 0;
				tb_deezer.setChecked(true);
				tb_google.setChecked(false);
				tb_tunein.setChecked(false);
				tb_samsung.setChecked(false);

				preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("WHICH_APP_START", WHICH_APP_START);
				editor.putString("APP_PACKAGE_NAME", "deezer.android.app");
				editor.apply();
			}
		});

		bu_google.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				WHICH_APP_START = 1;
				tb_deezer.setChecked(false);
				tb_google.setChecked(true);
				tb_tunein.setChecked(false);
				tb_samsung.setChecked(false);

				preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("WHICH_APP_START", WHICH_APP_START);
				editor.putString("APP_PACKAGE_NAME", "com.google.android.music");
				editor.apply();

			}
		});

		bu_tunein.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				WHICH_APP_START = 2;
				tb_deezer.setChecked(false);
				tb_google.setChecked(false);
				tb_tunein.setChecked(true);
				tb_samsung.setChecked(false);

				preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("WHICH_APP_START", WHICH_APP_START);

				// TuneIn comes as tunein.player or radiotime.player; the one that can be launched is stored.
				editor.putString("APP_PACKAGE_NAME", context.getPackageManager().getLaunchIntentForPackage("tunein.player") != null ? "tunein.player" : "radiotime.player");
				editor.apply();

			}
		});

		bu_samsung.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				WHICH_APP_START = 3;
				tb_deezer.setChecked(false);
				tb_google.setChecked(false);
				tb_tunein.setChecked(false);
				tb_samsung.setChecked(true);

				preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("WHICH_APP_START", WHICH_APP_START);
				editor.putString("APP_PACKAGE_NAME", "com.sec.android.app.music");
				editor.apply();

			}
		});

		// CANCEL APP SERVICE Button

		bu_cancel_app_start_service.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Toast.makeText(context, context.getString(R.string.str_aux_direct_service_disabled),
						Toast.LENGTH_LONG).show();

				// Stops the app service, then collapses the cancel button before hiding it, and
				// resets the start button to its start label.
				context.stopService(new Intent(context, AuxDirectAppService.class));

				scaleView(bu_cancel_app_start_service, 1f, 0.0f);
				bu_cancel_app_start_service.setVisibility(View.GONE);

				bu_start_app_service.setText(context.getString(R.string.str_start_service));
			}
		});

		// START APP SERVICE Button

		bu_start_app_service.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Starts only after the scan has found at least one supported app.
				if (FOUND_APPS == true) {

					// Stops the other service first so that only the app service is left running.
					// If the app service is already running, it is stopped and started again, so
					// each press ends with a fresh start.
					if (isServiceRunning(AuxDirectService.class)) {
						context.stopService(new Intent(context, AuxDirectService.class));
					}

					if (isServiceRunning(AuxDirectAppService.class)) {
						context.stopService(new Intent(context, AuxDirectAppService.class));

						Intent i = new Intent(context, AuxDirectAppService.class);
						// Both branches send the same start-foreground action to the app service.
						i.setAction("calrerel.auxdirect.de.customnotification.action.startforeground");
						context.startService(i);

					} else {
						Intent i = new Intent(context, AuxDirectAppService.class);
						i.setAction("calrerel.auxdirect.de.customnotification.action.startforeground");
						context.startService(i);
					}

					// Closes the hosting activity after the start; the service keeps running on
					// its own.
					activity.finish();

				} else {

					Toast.makeText(context, context.getString(R.string.str_no_apps_found_cannot_start_service),
							Toast.LENGTH_LONG).show();
				}

			}
		});

		// The scan starts after the listeners are set, so they can fire while it is still running.
		BackgroundTaskApps backgroundTaskApps = new BackgroundTaskApps();
		backgroundTaskApps.execute();

		// If the app service is already running, the pager scrolls smoothly to page 1 after 800
		// ms.
		if (isServiceRunning(AuxDirectAppService.class)) {

			// Change Page View after 0.8 seconds
			AuxDirectActivity.mViewPager.postDelayed(new Runnable() {
				public void run() {
					AuxDirectActivity.mViewPager.setCurrentItem(1, true);
				}
			}, 800);
		}

		initGoogleAdMob();

		return rootView;
	}

	/**
	 * The native ad stays hidden until its listener reports a loaded ad, while the banner appears
	 * as the layout defines it. Both ads use one request that lists test devices.
	 */
	private void initGoogleAdMob() {
		adViewNative = (NativeExpressAdView) rootView.findViewById(R.id.adViewNative);
		mAdViewBanner = (AdView) rootView.findViewById(R.id.adViewBanner_02);

		adViewNative.setVisibility(View.GONE);

		// Same AdMob request for the native ad and the banner
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("69593880161F925874DBCAFC04D6DB65")
				.addTestDevice("10595507129D5EBA855FF7600777EDFC").build();

		adViewNative.loadAd(adRequest);
		mAdViewBanner.loadAd(adRequest);

		adViewNative.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				// Code to be executed when an ad finishes loading.

				if (adViewNative.getVisibility() == View.GONE) {

					adViewNative.setVisibility(View.VISIBLE);
				}

			}

			private void showToast(String message) {
				Toast.makeText(context.getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdOpened() {
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdLeftApplication() {
			}
		});
	}

	/**
	 * Scans the installed applications off the UI thread and keeps the icon of each supported app
	 * that has a launch intent. On the UI thread it then shows the matching rows and sets the
	 * toggles and FOUND_APPS.
	 */
	public class BackgroundTaskApps extends AsyncTask<String, Void, String> {

		private List<ApplicationInfo> list;
		private String myPackageName;
		private PackageManager packageManager;
		private ApplicationInfo appInfo;
		private int max_zaehler = 0;
		private PackageInfo pi = null;

		Drawable drawable_deezer = null;
		Drawable drawable_google = null;
		Drawable drawable_samsung = null;
		Drawable drawable_tunein = null;

		private int anzahl_apps = 0;
		private int anzahl_system_apps = 0;
		private int anzahl = 0;

		long startTime = 0;
		long endTime = 0;

		@Override
		protected void onPreExecute() {

			startTime = System.currentTimeMillis();

			anzahl = 0;
			packageManager = context.getPackageManager();
			// Fetches the installed list on the UI thread before doInBackground, which only walks
			// this list.
			list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		}

		@Override
		protected String doInBackground(String... params) {

			myPackageName = " ";
			boolean APP_FOUND = false;

			for (int i = 0; i < list.size(); i++) {

				appInfo = list.get(i);

				// Counts only packages that can be launched; an installed app without a launch
				// intent is skipped.
				if (packageManager.getLaunchIntentForPackage(appInfo.packageName) != null) {

					// Spotify is recognized and its icon is loaded, but no drawable or choice is
					// kept for it.
					if ("com.spotify.music".equals(appInfo.packageName)) {

						myPackageName = appInfo.packageName;

						appInfo.loadIcon(packageManager);

					} else if ("deezer.android.app".equals(appInfo.packageName)) {

						myPackageName = appInfo.packageName;
						drawable_deezer = appInfo.loadIcon(packageManager);

						// With no stored choice (10), the first supported app in list order
						// becomes the default and is saved, and APP_FOUND blocks any later match.
						// For example, if Google music comes before Deezer in the list, the code
						// becomes 1 and Deezer only gets its icon.
						if (WHICH_APP_START == 10 && APP_FOUND == false) {
							WHICH_APP_START = 0;

							preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("WHICH_APP_START", WHICH_APP_START);
							editor.putString("APP_PACKAGE_NAME", appInfo.packageName);
							editor.apply();

							APP_FOUND = true;

						}

					} else if ("com.google.android.music".equals(appInfo.packageName)) {

						myPackageName = appInfo.packageName;
						drawable_google = appInfo.loadIcon(packageManager);

						if (WHICH_APP_START == 10 && APP_FOUND == false) {
							WHICH_APP_START = 1;

							preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("WHICH_APP_START", WHICH_APP_START);
							editor.putString("APP_PACKAGE_NAME", appInfo.packageName);
							editor.apply();

							APP_FOUND = true;

						}

					} else if ("tunein.player".equals(appInfo.packageName)) {

						myPackageName = appInfo.packageName;
						drawable_tunein = appInfo.loadIcon(packageManager);

						if (WHICH_APP_START == 10 && APP_FOUND == false) {
							WHICH_APP_START = 2;

							preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("WHICH_APP_START", WHICH_APP_START);
							editor.putString("APP_PACKAGE_NAME", appInfo.packageName);
							editor.apply();

							APP_FOUND = true;
						}

					} else if ("radiotime.player".equals(appInfo.packageName)) {

						myPackageName = appInfo.packageName;
						drawable_tunein = appInfo.loadIcon(packageManager);

						if (WHICH_APP_START == 10 && APP_FOUND == false) {
							WHICH_APP_START = 2;

							preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("WHICH_APP_START", WHICH_APP_START);
							editor.putString("APP_PACKAGE_NAME", appInfo.packageName);
							editor.apply();

							APP_FOUND = true;
						}

					} else if ("com.sec.android.app.music".equals(appInfo.packageName)) {

						myPackageName = appInfo.packageName;
						drawable_samsung = appInfo.loadIcon(packageManager);

						if (WHICH_APP_START == 10 && APP_FOUND == false) {
							WHICH_APP_START = 3;

							preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("WHICH_APP_START", WHICH_APP_START);
							editor.putString("APP_PACKAGE_NAME", "com.sec.android.app.music");
							editor.apply();

							APP_FOUND = true;
						}
					}

				}
			}

			// Returns null; onPostExecute reads the fields and statics instead.
			return null;

		}

		protected void onPostExecute(String result) {

			// The toggles show the choice here, on the UI thread, as views may not be changed in
			// doInBackground.
			tb_deezer.setChecked(WHICH_APP_START == 0);
			tb_google.setChecked(WHICH_APP_START == 1);
			tb_tunein.setChecked(WHICH_APP_START == 2);
			tb_samsung.setChecked(WHICH_APP_START == 3);

			boolean FOUND = false;

			// A non-null drawable serves as the "installed and launchable" flag, so each row
			// appears only for a found app. Rows not found keep the visibility the layout gave
			// them.
			if (drawable_deezer != null) {

				FOUND = true;

				rl_deezer.setVisibility(View.VISIBLE);
				iv_deezer.setImageDrawable(drawable_deezer);

			}

			if (drawable_google != null) {

				FOUND = true;
				rl_google.setVisibility(View.VISIBLE);
				iv_google.setImageDrawable(drawable_google);

			}

			if (drawable_tunein != null) {

				FOUND = true;
				rl_tunein.setVisibility(View.VISIBLE);
				iv_tunein.setImageDrawable(drawable_tunein);

			}

			if (drawable_samsung != null) {

				FOUND = true;
				rl_samsung.setVisibility(View.VISIBLE);
				iv_samsung.setImageDrawable(drawable_samsung);

			}

			// FOUND_APPS follows the result, and the no-apps text is visible only when none of the
			// four apps was found.
			if (FOUND == false) {
				FOUND_APPS = false;
				TextView tv_no_apps = (TextView) rootView.findViewById(R.id.textview_no_apps);
				tv_no_apps.setVisibility(View.VISIBLE);
			} else {
				FOUND_APPS = true;
				TextView tv_no_apps = (TextView) rootView.findViewById(R.id.textview_no_apps);
				tv_no_apps.setVisibility(View.GONE);

			}

			endTime = System.currentTimeMillis();
			float diff = ((float) (endTime - startTime) / 1000);

		}

	}

}
