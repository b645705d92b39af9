package calrerel.auxdirect.de;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuxDirectActivityTest {

    @Test
    public void showsBothTabsAndTheOwnerOnlyOnTheSpotifyTab() {
        AuxDirectActivity activity = Robolectric.buildActivity(AuxDirectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Spotify", tabs.getTabAt(0).getText().toString());
        assertEquals("Apps", tabs.getTabAt(1).getText().toString());

        AuxDirectActivity.mViewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, AuxDirectActivity.iv_owner.getVisibility());
        assertEquals(View.GONE, AuxDirectActivity.tv_spotify_owner.getVisibility());
        assertEquals(View.GONE, AuxDirectActivity.tv_sub_owner.getVisibility());

        AuxDirectActivity.mViewPager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, AuxDirectActivity.iv_owner.getVisibility());
        assertEquals(View.VISIBLE, AuxDirectActivity.tv_spotify_owner.getVisibility());
    }
}
