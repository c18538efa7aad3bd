/*
 * Hosts a three-tab pager titled 1x1, 4x1 and 2x2, where each tab is either a WidgetsPageFragment
 * for that type or an InfoFragment when the database has no rows of that type. The last viewed tab
 * is read from QueryPreference when the view is built and written back in onDestroy.
 */
package mendel.vasilii.contactwidget.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import mendel.vasilii.contactwidget.QueryPreference;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.database.ContactWidgetDatabase;

public class WidgetsPagerFragment extends Fragment {
    /**
     * Only types 0 to 2 get tabs, so pager position equals the type handed to newInstance and
     * group widgets are never listed here.
     */
    private static final int COUNT_TYPES = 3;

    protected List<String> mList;
    protected ViewPager mViewPager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_pager_layout,
                container, false);

        Button update = view.findViewById(R.id.update);
        // The shared pager layout has an update button that this screen does not use.
        update.setVisibility(View.GONE);

        // Titles are indexed by pager position, so their order must match the type numbers.
        mList = new ArrayList<>();
        mList.add("1x1");
        mList.add("4x1");
        mList.add("2x2");

        mViewPager = view.findViewById(R.id.view_pager);

        // The child manager ties the page fragments to this fragment's lifecycle instead of the
        // activity's.
        FragmentManager fm = getChildFragmentManager();
        mViewPager.setAdapter(new FragmentStatePagerAdapter(fm) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        // Emptiness is checked against stored rows before any pruning, so a type
                        // whose rows all belong to removed widgets still gets a list page, and
                        // that page shows no rows once verify runs.
                        if (ContactWidgetDatabase.getInstance(getActivity()).getListWidgets1x1().size() == 0) {
                            return new InfoFragment();
                        }
                        break;
                    case 1:
                        if (ContactWidgetDatabase.getInstance(getActivity()).getListWidgets4x1().size() == 0) {
                            return new InfoFragment();
                        }
                        break;
                    case 2:
                        if (ContactWidgetDatabase.getInstance(getActivity()).getListWidgets2x2().size() == 0) {
                            return new InfoFragment();
                        }
                        break;
                }
                return WidgetsPageFragment.newInstance(position);
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return mList.get(position);
            }

            @Override
            public int getCount() {
                return COUNT_TYPES;
            }
        });

        int page = QueryPreference.getSettingPage(getActivity());
        // A saved page past the last tab is clamped, for example 5 becomes 2.
        if (page >= COUNT_TYPES) page = COUNT_TYPES - 1;
        mViewPager.setCurrentItem(page);

        return view;
    }

    @Override
    public void onDestroy() {
        // Saves the current tab only while the fragment is still attached to an activity, because
        // the preference call needs it as a context.
        if (getActivity() != null) {
            int pos = mViewPager.getCurrentItem();
            QueryPreference.setSettingPage(getActivity(), pos);
        }
        super.onDestroy();
    }
}
