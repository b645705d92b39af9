/*
 * Hosts the main screen: a two-page tab pager (a Spotify page and an apps page) under a side
 * drawer menu whose entries open a settings dialog, the Spotify login, an info dialog and a
 * disclaimer. onCreate loads stored flags, wires the pager and drawer, and ends by checking
 * power-save mode so it can show a battery-optimisation notice. Small flags, an application
 * context and some views sit in static fields that callbacks and other classes read. The Spotify
 * login comes back through onActivityResult or onNewIntent, and both put the token into
 * FragmentSpotify. Settings go to the private preferences file named by PREF_FILE_NAME, under the
 * keys DO_NOT_SHOW_AGAIN, SHOW_NOTIFICATION_ALWAYS and ACCESS_TOKEN.
 */
package calrerel.auxdirect.de;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.Config;

import java.util.List;

/**
 * The app's main Activity. It hosts the fragments and other views
 */
public class AuxDirectActivity extends AppCompatActivity {
    static String TAG = "AuxDirectPro";

    /**
     * Delay in milliseconds that most click handlers here pass to Handler.postDelayed before they
     * act. The drawer button and the notification settings row act at once instead.
     */
    private static int RIPPLE_DURATION = 300;

   /**
    * Application context saved in onCreate. The animations, the preference writes in the doze
    * dialogs and the Spotify setup in onActivityResult use it.
    */
   private static Context context;

    // Set up Spotify login credentials:
      private static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
      private static final String REDIRECT_URI = "auxdirect://callback";
      /**
       * onActivityResult ignores any result whose request code is not this value.
       */
      private static final int REQUEST_CODE = 1487;
      private static final String CLIENT_SECRET = "YOUR_SPOTIFY_CLIENT_SECRET";

    // Activity reference and views, needed for Call-backs etc.
    public static Activity myActivity = null;
    /**
     * These statics are reassigned in every onCreate, so they always point at the most recently
     * created activity and its views.
     */
    public static ImageView iv_owner = null;
    public static TextView tv_spotify_owner = null;
    public static TextView tv_sub_owner = null;

    // Shared preferences file name
    public  static String PREF_FILE_NAME = "preffile";

    // Values for setup of the Admob ad banner requests
    String AdMob_Publisher_ID = "YOUR_ADMOB_PUBLISHER_ID";
    String AdMob_Banner_I = "YOUR_ADMOB_BANNER_UNIT_ID";
    String AdMob_Interstitial_I = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    String AdMob_Native_I = "YOUR_ADMOB_NATIVE_UNIT_ID";

    // State flags for the drawer and the notification setting:
    private boolean DRAWER_OPEN = false;
    /**
     * Mirror of the stored SHOW_NOTIFICATION_ALWAYS preference. showSettings reloads it from disk
     * each time it opens, and the dialog's controls update it.
     */
    private boolean SHOW_NOTIFICATION_ALWAYS = false;

    // View references to the items used in the drawer menu:
    private DrawerLayout mDrawer = null;
    /**
     * Drawer button in the layout. actionBarIconFade swaps its background between the menu icon
     * and the back arrow while the drawer slides.
     */
    private RippleView rv_drawer = null;
    /**
     * Static so that other classes can switch pages. It is reassigned by each new activity
     * instance.
     */
    public static ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ListView mDrawerList;
    private String[] menuItems;
    private CustomActionBarDrawerToggle mDrawerToggle;

    // Icons for the drawer menu entries:
    private int[] menuIcons = { R.drawable.icon_settings, R.drawable.icon_spotify,
            R.drawable.icon_info, R.drawable.icon_disclaimer };

    // Animation objects for fade-in and fade-out of certain views:
    private Animation fadeOutAnim = null;
    /**
     * Each call to the fade helpers replaces these, so they only hold the animation that was
     * started last.
     */
    private Animation fadeInAnim = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen size can be measured before any layout is set, so the orientation lock is
        // applied before the content view is inflated.
        if(!isTabletDim())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Portrait lock on non-tablet screens only
        context = getApplicationContext();
        myActivity = this;

        // Must come before every findViewById below, or those lookups return null.
        setContentView(R.layout.main_nav_drawer);

        // Get persistent settings:
        SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        Constants.DO_NOT_SHOW_AGAIN = settings.getBoolean("DO_NOT_SHOW_AGAIN", false); // For Doze-Mode alert

        // The owner image and texts sit above the pager. onPageSelected shows them only while page
        // 0 is selected.
        iv_owner = (ImageView) findViewById(R.id.imageview_owner);
        rv_drawer = (RippleView) findViewById(R.id.imagebutton_drawer);
        tv_spotify_owner = (TextView) findViewById(R.id.textview_spotify_owner);
        tv_sub_owner = (TextView) findViewById(R.id.textview_owner_subtext);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager()); // Init ViewPagerAdapter:

        mViewPager = (ViewPager) findViewById(R.id.container); // Set up the ViewPager with the sections adapter:
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from SectionsPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        // Init the navigation drawer:
        DRAWER_OPEN = false;
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Assigns mDrawerList, which the drawer button listener and the drawer toggle below both
        // depend on.
        initDrawerMenu();

        rv_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DRAWER_OPEN tracks the drawer's state. The toggle callbacks also write it, so a
                // swipe and this button stay in step.
                if (DRAWER_OPEN) {
                    mDrawer.closeDrawer(mDrawerList);
                    DRAWER_OPEN = false;
                } else {
                    mDrawer.openDrawer(mDrawerList);
                    DRAWER_OPEN = true;
                }
            }
        });

        mDrawerToggle = new CustomActionBarDrawerToggle(this, mDrawer);
        // Routes slide, open, close and state events to the custom toggle, which updates
        // DRAWER_OPEN and the button icon.
        mDrawer.setDrawerListener(mDrawerToggle);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is the Spotify fragment (see getItem), and only it shows the owner
                // header. Any other page hides the header with GONE, so it takes no space.
                if (position==0){
                    startFadeInAnim(iv_owner);
                    startFadeInAnim(tv_spotify_owner);
                    startFadeInAnim(tv_sub_owner);
                    iv_owner.setVisibility(View.VISIBLE);
                    tv_spotify_owner.setVisibility(View.VISIBLE);
                    tv_sub_owner.setVisibility(View.VISIBLE);
                } else  {
                    startFadeOutAnim(iv_owner);
                    startFadeOutAnim(tv_spotify_owner);
                    startFadeOutAnim(tv_sub_owner);
                    iv_owner.setVisibility(View.GONE);
                    tv_spotify_owner.setVisibility(View.GONE);
                    tv_sub_owner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

          // Runs last, after Constants.DO_NOT_SHOW_AGAIN has been read from preferences above, so
          // a stored opt-out prevents the dialog.
          checkDozeMode();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startFadeOutAnim (View view) {
        // A fresh Animation is loaded on each call, so each of the three header views gets its own
        // instance instead of sharing one.
        fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_out_ak);
        view.startAnimation(fadeOutAnim);
        fadeOutAnim.reset();
        fadeOutAnim.start();
    }

    private void startFadeInAnim (View view) {
        fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
        view.startAnimation(fadeInAnim);
        fadeInAnim.reset();
        fadeInAnim.start();
    }

    /**
     * Works out the physical diagonal in inches from pixels divided by dpi. Example: 1080x1920 at
     * 480 dpi gives 2.25 by 4.0 inches, a diagonal of about 4.59, which returns false. 1600x2560
     * at 320 dpi gives 5 by 8 inches, about 9.43, which returns true.
     */
    private boolean isTabletDim() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Compute screen size
        double screenWidth = (double) metrics.widthPixels / metrics.densityDpi;
        double screenHeight = (double) metrics.heightPixels / metrics.densityDpi;
        double screenDiagonal = Math.sqrt( screenWidth * screenWidth + screenHeight * screenHeight );
        // A diagonal of 5.8 inches or more counts as a tablet, and only tablets keep free
        // rotation.
        return screenDiagonal >= 5.8;
    }


    /**
     * Shows an about dialog with marketplace links to other apps
     */
    private void showInfo() {
        // The dialog is built without a title bar and can be closed by a touch outside, the back
        // key or the back button. Each link opens its store page through ACTION_VIEW after the
        // ripple delay.
        final Dialog dialoginfo = new Dialog(this);
        final Window window = dialoginfo.getWindow();
        dialoginfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialoginfo.setContentView(R.layout.dialog_information);
        dialoginfo.setCanceledOnTouchOutside(true);

        // Sets the window's enter and exit animation style before show() is called.
        window.getAttributes().windowAnimations = R.style.MyDialogAnimation;

        Button bu_no = (Button) dialoginfo.findViewById(R.id.button_info_back);
        RippleView button_link1 = (RippleView) dialoginfo.findViewById(R.id.button_link1);
        // The eight link buttons work in pairs (1 and 1a, 1aa and 1aaa, 2 and 2a, 3 and 3a). Both
        // buttons of a pair open the same listing, so the dialog links to four listings.
        button_link1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent_marketlink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=calrerel.auxdirectpro.de"));
                        startActivity(intent_marketlink);
                    }
                }, RIPPLE_DURATION);
            }
        });

        RippleView button_link1a = (RippleView) dialoginfo.findViewById(R.id.button_link1a);
        button_link1a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent_marketlink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=calrerel.auxdirectpro.de"));
                        startActivity(intent_marketlink);
                    }
                }, RIPPLE_DURATION);
            }
        });

        RippleView button_link1aa = (RippleView) dialoginfo.findViewById(R.id.button_link1aa);
        button_link1aa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent_marketlink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=de.android.telnet2"));
                        startActivity(intent_marketlink);
                    }
                }, RIPPLE_DURATION);
            }
        });

        RippleView button_link1aaa = (RippleView) dialoginfo.findViewById(R.id.button_link1aaa);
        button_link1aaa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent_marketlink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=de.android.telnet2"));
                        startActivity(intent_marketlink);
                    }
                }, RIPPLE_DURATION);
            }
        });

        RippleView button_link2 = (RippleView) dialoginfo.findViewById(R.id.button_link2);
        button_link2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent_marketlink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=de.android.wifioverviewpro"));
                        startActivity(intent_marketlink);
                    }
                }, RIPPLE_DURATION);
            }
        });

        RippleView button_link2a = (RippleView) dialoginfo.findViewById(R.id.button_link2a);
        button_link2a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent_marketlink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=de.android.wifioverviewpro"));
                        startActivity(intent_marketlink);
                    }
                }, RIPPLE_DURATION);
            }
        });

        RippleView button_link3 = (RippleView) dialoginfo.findViewById(R.id.button_link3);
        button_link3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent_marketlink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=de.android.wlan_o_matic_pro"));
                        startActivity(intent_marketlink);
                    }
                }, RIPPLE_DURATION);
            }
        });

        RippleView button_link3a = (RippleView) dialoginfo.findViewById(R.id.button_link3a);
        button_link3a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent_marketlink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=de.android.wlan_o_matic_pro"));
                        startActivity(intent_marketlink);
                    }
                }, RIPPLE_DURATION);
            }
        });

        // Waits for the ripple delay, then closes the dialog. It does not open any link.
        bu_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        dialoginfo.cancel();
                    }
                }, RIPPLE_DURATION);
            }
        });

        dialoginfo.setCancelable(true);
        dialoginfo.show();
    }

    /**
     * Initializes the drawer menu
     */
    private void initDrawerMenu() {

        NsMenuAdapter mAdapter = null;

            // Builds the drawer list from a header and then one row per ns_menu_items entry, with
            // each entry's title and icon matched by index.
            mAdapter = new NsMenuAdapter(this);

            menuItems = getResources().getStringArray(R.array.ns_menu_items);
            // The header is added first, ahead of the items. DrawerItemClickListener therefore
            // handles positions 1 to 4 as settings, Spotify, info and disclaimer, the same order
            // as menuIcons.
            mAdapter.addHeader(R.string.str_version);
            int res = 0;
            for (String item : menuItems) {
                // Each array entry is treated as the name of a string resource in this package,
                // and the resource id is looked up at runtime.
                int id_title = getResources().getIdentifier(item, "string", getPackageName());
                // res runs in step with the array, so ns_menu_items must have no more entries than
                // menuIcons has icons (four).
                int id_icon = menuIcons[res];
                NsMenuItemModel mItem = new NsMenuItemModel(id_title, id_icon);
                mAdapter.addItem(mItem);
                res++;
            }

            mDrawerList = (ListView) findViewById(R.id.drawer);
            if (mDrawerList != null)
                mDrawerList.setAdapter(mAdapter);

            // The click listener is added on its own, after the adapter has been set.
            mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

    }

    /**
     * Controls the fader motion of the drawer menu icon depending on the drawer's opening state
     */
    private void actionBarIconFade(RippleView iv_01, float fade) {
        // slideOffset runs from 0 (closed) to 1 (open). The alpha falls to 0 at the midpoint,
        // where the icon switches, and then rises again. Example: 0.25 gives the drawer icon at
        // alpha 0.5, 0.5 gives the drawer icon at alpha 0, and 0.75 gives the back arrow at alpha
        // 0.5.
        if (fade > 0.5f) {
            iv_01.setAlpha((fade - 0.5f) * 2f);
            iv_01.setBackgroundResource(R.drawable.arrow_back);
        } else {
            iv_01.setAlpha(1f - fade * 2f);
            iv_01.setBackgroundResource(R.drawable.ic_drawer);
        }
    }

    /*
    Custom Drawer-Toggle class, needed to control the behaviors of the drawer's elements
     */
    private class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {

        /**
         * Passes the drawer icon and the open and close strings to the support-library toggle. The
         * callbacks below replace the toggle's own slide behaviour with actionBarIconFade.
         */
        public CustomActionBarDrawerToggle(Activity mActivity, DrawerLayout mDrawerLayout) {
            super(mActivity, mDrawerLayout, R.drawable.ic_drawer, R.string.str_open, R.string.str_close);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // The icon fades on rv_drawer, the custom button, rather than on an action bar home
            // icon.
            actionBarIconFade(rv_drawer, slideOffset);
        }

        @Override
        public void onDrawerClosed(View view) {
            // Keeps the flag correct when the drawer is closed by a swipe or a tap outside, not
            // only by the button.
            DRAWER_OPEN = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                invalidateOptionsMenu();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            // A drag counts as open, so tapping the icon mid-drag closes the drawer. Once the
            // drawer settles, the flag follows it, also when a drag let it fall back closed.
            if (newState == DrawerLayout.STATE_DRAGGING)
                DRAWER_OPEN = true;
            else if (newState == DrawerLayout.STATE_IDLE)
                DRAWER_OPEN = mDrawer.isDrawerOpen(mDrawerList);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            DRAWER_OPEN = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                invalidateOptionsMenu();
        }
    }

    /*
    Class handling the on-click behavior of the drawer's elements
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Marks the tapped row as checked before its delayed action runs.
            mDrawerList.setItemChecked(position, true);

            // Each branch waits for the ripple delay before it acts. Position 0, the header, does
            // nothing.
            if (position == 1) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        showSettings();
                    }
                }, RIPPLE_DURATION);
            } else if (position == 2) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        // Static entry point on the Spotify fragment. Its login result returns
                        // through onActivityResult, and the token can also arrive through
                        // onNewIntent.
                        FragmentSpotify.spotifyLogIn();
                    }
                }, RIPPLE_DURATION);
            } else if (position == 3) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        showInfo();
                    }
                }, RIPPLE_DURATION);
            } else if (position == 4) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        // Passing null as the parent inflates the disclaimer layout without
                        // attaching it. The AlertDialog then hosts it through setView.
                        View textEntryView = LayoutInflater.from(AuxDirectActivity.this).inflate(R.layout.dialog_disclaimer, null);
                        AlertDialog.Builder alert = new AlertDialog.Builder(AuxDirectActivity.this);
                        RippleView bu_no = (RippleView) textEntryView.findViewById(R.id.button_no);
                        alert.setCancelable(true);
                        alert.setView(textEntryView);
                        final Dialog dialog = alert.create();
                        dialog.getWindow().getAttributes().windowAnimations = R.style.MyDialogAnimation;
                        bu_no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Handler handler_check = new Handler();
                                handler_check.postDelayed(new Runnable() {
                                    public void run() {
                                        dialog.cancel();
                                    }
                                }, RIPPLE_DURATION);
                            }
                        });
                        dialog.show();
                    }
                }, RIPPLE_DURATION);
            }
        }

    }

    /**
     * Shows a dialog containing settings for adjustments of app-specific parameters
     */
    private void showSettings() {
        // Closes the drawer first so that it does not stay open behind the dialog.
        if (DRAWER_OPEN) {
            mDrawer.closeDrawer(mDrawerList);
            DRAWER_OPEN = false;
        }

        LayoutInflater li = LayoutInflater.from(this);
        View textEntryView = li.inflate(R.layout.dialog_settings, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // The in-memory value is the default, so the toggle keeps the last known state if the key
        // was never stored.
        SHOW_NOTIFICATION_ALWAYS = settings.getBoolean("SHOW_NOTIFICATION_ALWAYS", SHOW_NOTIFICATION_ALWAYS);

        final RelativeLayout rl_show_always_notification = (RelativeLayout) textEntryView.findViewById(R.id.linearlayout_show_always_notification);
        final ToggleButton tb_show_always_notification = (ToggleButton) textEntryView.findViewById(R.id.togglebutton_show_always_notification);
        // The checked state is set before the change listener is attached below, so this setup
        // does not write to preferences.
        if (SHOW_NOTIFICATION_ALWAYS)
            tb_show_always_notification.setChecked(true);
        else
            tb_show_always_notification.setChecked(false);

        final RippleView bu_no = (RippleView) textEntryView.findViewById(R.id.button_no);

        alert.setCancelable(true);
        alert.setView(textEntryView);
        final Dialog dialog = alert.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyDialogAnimation;

        tb_show_always_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved at once with apply(), which writes in the background. The dialog has no
                // separate save step.
                SHOW_NOTIFICATION_ALWAYS = isChecked;
                SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("SHOW_NOTIFICATION_ALWAYS", SHOW_NOTIFICATION_ALWAYS);
                editor.apply();
            }
        });

        rl_show_always_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row flips the toggle. setChecked also fires the toggle's listener
                // above, so the same value is stored twice.
                if (tb_show_always_notification.isChecked()){
                    tb_show_always_notification.setChecked(false);
                    SHOW_NOTIFICATION_ALWAYS = false;
                }else{
                    tb_show_always_notification.setChecked(true);
                    SHOW_NOTIFICATION_ALWAYS = true;
                }
                SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("SHOW_NOTIFICATION_ALWAYS", SHOW_NOTIFICATION_ALWAYS);
                editor.apply();
            }
        });

        // The close button only cancels the dialog, because every change has already been saved.
        bu_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        dialog.cancel();
                    }
                }, RIPPLE_DURATION);
            }
        });

        dialog.show();
    }

    /**
     * Pager adapter providing the fragments and titles for the tabs
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when it has no fragment stored for the position,
         * and keeps the result afterwards.
         */
        @Override
        public Fragment getItem(int pos) {
            Fragment fragment = null;

            switch (pos) {
                case 0:
                    fragment = FragmentSpotify.newInstance(0);
                    break;
                case 1:
                    fragment = FragmentApps.newInstance(1);
                    break;
                // Any position other than 0 or 1 falls back to a Spotify fragment, though getCount
                // never yields one.
                default:
                    fragment = FragmentSpotify.newInstance(0);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay in line with the cases in getItem and getPageTitle.
            return 2; // Total pages
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.str_spotify);
                case 1:
                    return getString(R.string.str_apps);
            }
            // Positions other than 0 and 1 have no title.
            return null;
        }
    }

    /**
     * Checks whether the given package owns the top activity of the current task
     */
    public boolean isForeground(String PackageName) {
        // getRunningTasks(1) returns at most the top task. get(0) therefore needs the list to be
        // non-empty.
        ActivityManager manager = (ActivityManager) getSystemService( ACTIVITY_SERVICE );
        List< ActivityManager.RunningTaskInfo > task = manager.getRunningTasks( 1 );
        ComponentName componentInfo = task.get( 0 ).topActivity;
        // Compares only the package of the top activity, not the class name.
        return componentInfo.getPackageName().equals(PackageName);
    }

    /**
     * Takes the Spotify access token from an authentication callback intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent with no data URI, such as one not coming from the login redirect, is ignored.
        Uri uri = intent.getData();
        if (uri != null) {
            AuthenticationResponse response = AuthenticationResponse.fromUri(uri);

            switch (response.getType()) {
                // Response was successful and contains auth token
                case TOKEN:
                    // Only a TOKEN response is used, and the token is held in memory only. Unlike
                    // onActivityResult, this path neither stores it in preferences nor calls
                    // initSpotify. Any other response type is ignored.
                    FragmentSpotify.accessToken = response.getAccessToken();
                    break;

                default:
            }
        }
    }

    /**
     * Handles the result of the Spotify login, stores the access token and initializes Spotify
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results with any other request code are left to the base class.
        if (requestCode == REQUEST_CODE) {
            AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, intent);
            // Only a TOKEN response updates the stored token, under ACCESS_TOKEN in the
            // preferences file.
            if (response.getType() == AuthenticationResponse.Type.TOKEN) {
                new Config(context, response.getAccessToken(), CLIENT_ID);
                FragmentSpotify.accessToken = response.getAccessToken();
        
                SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("ACCESS_TOKEN", FragmentSpotify.accessToken);
                editor.apply();
            }

            // Runs for every result with this request code, including errors and cancels. In those
            // cases it uses whatever token FragmentSpotify already held, which may be null.
            FragmentSpotify.initSpotify(FragmentSpotify.accessToken);
        }
    }

    /**
     * Shows the optional energy-saving doze-mode info alert dialog
     * used for Android 6.0 and up.
     */
    private void showEnergySaverDialog(){
        LayoutInflater li = LayoutInflater.from(this);
        View textEntryView = li.inflate(R.layout.dialog_doze_mode_enabled, null);
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);

        final RippleView bu_no = (RippleView) textEntryView.findViewById(R.id.button_no2);
        final RippleView bu_yes = (RippleView) textEntryView.findViewById(R.id.button_yes2);
        CheckBox cb_show_again = (CheckBox) textEntryView.findViewById(R.id.checkbox1);

        // Back and outside taps cannot close this dialog, so one of its buttons must be used.
        alert.setCancelable(false);
        alert.setView(textEntryView);
        final Dialog dialog = alert.create();
        dialog.show();

        // The opt-out is only read into Constants.DO_NOT_SHOW_AGAIN in onCreate, so ticking the
        // box takes effect the next time the activity is created.
        cb_show_again.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("DO_NOT_SHOW_AGAIN", isChecked);
                editor.apply();
            }
        });

        bu_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        dialog.cancel();
                    }
                }, RIPPLE_DURATION);
            }
        });

        bu_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        dialog.cancel();
                        // Checked again because the Android 6.0 settings request used below does
                        // not exist on older releases.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                            Intent intent = new Intent();
                            String packageName =getPackageName();
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            // The exemption request is started only if the app is not already
                            // excluded from battery optimisation. Otherwise the button just closes
                            // the dialog.
                            if (!pm.isIgnoringBatteryOptimizations(packageName)){
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivity(intent);
                            }
                        }
                    }
                }, RIPPLE_DURATION);
            }
        });
    }

    /**
     * Shows the optional energy-saving doze-mode info alert dialog
     * used for Android 5.0 and higher.
     */
    private void showEnergySaverDialogAndroid21(){
        LayoutInflater li = LayoutInflater.from(this);
        View textEntryView = li.inflate(R.layout.dialog_doze_mode_enabled_android_21, null);
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);

        final RippleView bu_no = (RippleView) textEntryView.findViewById(R.id.button_no2);
        CheckBox cb_show_again = (CheckBox) textEntryView.findViewById(R.id.checkbox1);

        // Same behaviour as showEnergySaverDialog, but with only a close button and no request for
        // a battery-optimisation exemption, which is not available below Android 6.0.
        alert.setCancelable(false);
        alert.setView(textEntryView);
        final Dialog dialog = alert.create();
        dialog.show();

        cb_show_again.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("DO_NOT_SHOW_AGAIN", isChecked);
                editor.apply();
            }
        });

        bu_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler_check = new Handler();
                handler_check.postDelayed(new Runnable() {
                    public void run() {
                        dialog.cancel();
                    }
                }, RIPPLE_DURATION);
            }
        });
    }

    /**
     * Shows the doze-mode alert for Android 5.0 and higher when power-save mode is on
     */
    private void checkDozeMode (){
        // Nothing is shown if the user opted out or the device runs below Android 5.0, where
        // isPowerSaveMode is not available.
        if (!Constants.DO_NOT_SHOW_AGAIN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager.isPowerSaveMode()) {
                // Chooses the variant by release. Example: Android 5.1 (API 22) with power save on
                // shows the close-only dialog, while Android 6.0 or later shows the one that can
                // request an exemption.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showEnergySaverDialog();
                } else {
                    showEnergySaverDialogAndroid21();
                }
            }
        }
    }
}
