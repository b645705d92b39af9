/*
 * Fills the rows of a playlist list from an array of PlaylistInfos, inflating each row once and
 * caching its child views in a holder stored as the view tag. Each bind shows the name, track
 * count, upper-cased owner and cover bitmap, and sets the toggle from the entry's SELECTED flag.
 * Tapping a row's mark button selects only that entry, clears the rest, saves its URI, name and
 * position to shared preferences and redraws the list. Row and cover animations are skipped while
 * the static FragmentSpotify.NO_ANMATION flag is true, which the click handler sets for 300 ms.
 * Each notifyDataSetChanged also calls the registered listener.
 */
package calrerel.auxdirect.de;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.InputStream;
import java.net.URL;

public class PlaylistAdapter extends ArrayAdapter<PlaylistInfos> {
    static String TAG = "AuxDirectPro";
    public Context context;
    public int layoutResourceId;
    public PlaylistInfos[] data = null;
    public PlaylistInfos playlistInfos = null;
    /**
     * Position of the last row that was animated in; getView compares it with the new position to
     * pick the animation direction.
     */
    private int lastposition = 0;
    public String PREF_FILE_NAME = "preffile";
    static int ANIM_COUNTER_IN = 0;
    static int ANIM_COUNTER_OUT = 0;
    /**
     * Shared by all calls and overwritten on each bind, so it only refers to the row currently
     * being filled.
     */
    private AppHolder holder = null;
    private SharedPreferences preferencesApps;
    public static String PREF_FILE_NAME_APPS = "usm_preffile";
    /**
     * May stay null; when set, it is called after every notifyDataSetChanged.
     */
    public OnDataSetChangeListener listener;


    public PlaylistAdapter(Context context, int layoutResourceId, PlaylistInfos[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }


    public View getView(final int position, View view, ViewGroup parent) {
        View row = view;
        playlistInfos = getItem(position);
        // A null view means there is no row to recycle, so one is inflated and its children are
        // looked up once; later binds read them back through getTag.
        if (row == null) {
            holder = new AppHolder();
            row = LayoutInflater.from(getContext()).inflate(R.layout.listview_playlist, parent, false);
            holder.rl_row = (RelativeLayout) row.findViewById(R.id.relativelayout_main);
            holder.tv_name = (TextView) row.findViewById(R.id.textview_playlist_name);
            holder.tv_track_number = (TextView) row.findViewById(R.id.textview_playlist_greator);
            holder.tv_owner = (TextView) row.findViewById(R.id.textview_playlist_discription);
            holder.iv_icon = (ImageView) row.findViewById(R.id.imageview_playlist);
            holder.bu_mark_playlist = (Button) row.findViewById(R.id.button_mark_playlist);
            holder.tb_playlist_marker = (ToggleButton) row.findViewById(R.id.tooglebutton_mark);
            row.setTag(holder);
        } else {
            holder = (AppHolder) row.getTag();
        }

        holder.tv_name.setText(playlistInfos.playlistName);
        holder.tv_track_number.setText(context.getString(R.string.str_number_of_tracks) + " " + playlistInfos.playlistTracknumber);
        // playlistOwner must not be null here, since toUpperCase is called on it.
        holder.tv_owner.setText(context.getString(R.string.str_owner) + " " + playlistInfos.playlistOwner.toUpperCase());

        if (playlistInfos.playlistBitmap != null) {
            holder.iv_icon.setImageBitmap(playlistInfos.playlistBitmap);
            if (!FragmentSpotify.NO_ANMATION) scaleView(holder.iv_icon, 0.f, 1.f);
        }

        // Set on every bind because rows are recycled, so a reused row would otherwise keep the
        // toggle state of the entry it showed before.
        holder.tb_playlist_marker.setChecked(playlistInfos.SELECTED);
        // A new listener is attached on each bind so that it captures this row's final position.
        holder.bu_mark_playlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, tapping row 2 of 4 sets SELECTED on entry 2, clears entries 0, 1
                // and 3, and saves entry 2's URI and name with position 2.
                for (int i = 0; i < data.length; i++) {
                    if (i == position) {
                        data[position].SELECTED = true;
                        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("PLAYLIST_URI", data[position].playlistURI);
                        editor.putString("PLAYLIST_NAME", data[position].playlistName);
                        editor.putInt("PLAYLIST_POSITION", position);
                        editor.apply();
                    } else {
                        data[i].SELECTED = false;
                    }
                }
                // Set before refreshList so the redrawn rows skip their animations; the delayed
                // task clears it again after 300 ms on the thread that ran this click.
                FragmentSpotify.NO_ANMATION = true;
                refreshList();
                Handler handler_wait = new Handler();
                handler_wait.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FragmentSpotify.NO_ANMATION = false;
                    }
                }, 300);
            }
        });

        Animation in;
        if (!FragmentSpotify.NO_ANMATION) {
            // A row at or past the last animated position uses bottom_in, an earlier one
            // slide_in_up; with lastposition 5, row 6 gets bottom_in and row 3 slide_in_up.
            if (position >= lastposition) {
                in = AnimationUtils.loadAnimation(context, R.anim.bottom_in);
            } else {
                in = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);
            }
            in.setInterpolator(new AccelerateDecelerateInterpolator());
            row.startAnimation(in);
            // Updated only when an animation ran, so rows bound during the quiet period do not
            // change the direction choice.
            lastposition = position;
        }

        return row;
    }

    public void refreshList() {
        notifyDataSetChanged();
    }

    public interface OnDataSetChangeListener {
        void onDataSetChangeFinished();
    }

    public void setOnDataSetChangedListener(OnDataSetChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // The base call runs first, so the list is already told to redraw before the listener is
        // notified.
        super.notifyDataSetChanged();
        if (listener != null) {
            listener.onDataSetChangeFinished();
        }
    }


    private static class AppHolder {
        RelativeLayout rl_row;
        TextView tv_name;
        TextView tv_track_number;
        TextView tv_owner;
        ImageView iv_icon;
        Button bu_mark_playlist;
        ToggleButton tb_playlist_marker;
    }

    // Scales the view vertically, growing it from its bottom edge
    public void scaleView(ImageView v, float startScale, float endScale) {
        Animation anim = new ScaleAnimation(
                1f, 1f, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 1f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        // 400 ms, longer than the 300 ms quiet period set by the click handler.
        anim.setDuration(400);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        v.startAnimation(anim);
    }


    /**
     * Loads a bitmap from a URL on a background thread and sets it on the given image view on the
     * main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap downloadedBitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                downloadedBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return downloadedBitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
