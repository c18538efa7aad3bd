package mendel.vasilii.contactwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mendel.vasilii.contactwidget.activity.ContactWidgetSettingsActivity;
import mendel.vasilii.contactwidget.fragments.InfoFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
    }

    @Test
    public void openAppShowsToolbarMenuAndPagerWithInfoPages() {
        ContactWidgetSettingsActivity activity =
                Robolectric.buildActivity(ContactWidgetSettingsActivity.class).setup().get();
        TestPhone.idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        assertTrue(menu.findItem(R.id.item_setting).isVisible());
        assertFalse(menu.findItem(R.id.item_list).isVisible());
        assertFalse(menu.findItem(R.id.remove_ads_action).isVisible());

        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("4x1", pager.getAdapter().getPageTitle(1).toString());
        assertTrue(((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(0) instanceof InfoFragment);
    }
}
