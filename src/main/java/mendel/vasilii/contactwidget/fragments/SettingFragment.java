/*
 * Hosts the widget settings pager: four pages, one per widget kind (1x1, 4x1, 2x2, Group), each a
 * SettingPageFragment built from its position. Widget kinds passed to editWidgets are collected.
 * Pressing the update button sends an APPWIDGET_UPDATE broadcast to the provider of each collected
 * kind, saves the open page in QueryPreference and finishes the activity. A page index doubles as
 * the widget type number, so the title order, the positions passed to newInstance and the numbers
 * checked in onClick must stay in the same order.
 */
package mendel.vasilii.contactwidget.fragments;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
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

import mendel.vasilii.contactwidget.ContactWidget1Provider;
import mendel.vasilii.contactwidget.ContactWidgetProvider;
import mendel.vasilii.contactwidget.QueryPreference;
import mendel.vasilii.contactwidget.R;
import mendel.vasilii.contactwidget.providers.ContactWidget2x2Provider;
import mendel.vasilii.contactwidget.providers.GroupWidgetProvider;

public class SettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Page count of the pager. It must equal the number of titles in mList, since getPageTitle
     * indexes that list by position.
     */
    private static final int COUNT_TYPES = 4;

    protected ViewPager mViewPager;
    protected List<String> mList;
    protected Button mUpdate;
    // Содержит типы редактируемых виджетов
    protected List<Integer> mEdits;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_pager_layout, container, false);
        mUpdate = view.findViewById(R.id.update);
        mUpdate.setOnClickListener(this);

        // Titles in page order. Index 0 to 3 is also the widget type number tested in onClick.
        mList = new ArrayList<>();
        mList.add("1x1");
        mList.add("4x1");
        mList.add("2x2");
        mList.add("Group");
        // Rebuilt empty whenever the view is created, so only edits recorded after that point are
        // refreshed.
        mEdits = new ArrayList<>();
        mViewPager = view.findViewById(R.id.view_pager);
        FragmentManager fragmentManager = getChildFragmentManager();
        // Uses the child fragment manager, so the page fragments belong to this fragment rather
        // than to the activity.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(fragmentManager) {
            @Override
            public Fragment getItem(int position) {

                return SettingPageFragment.newInstance(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mList.get(position);
            }

            @Override
            public int getCount() {
                return COUNT_TYPES;
            }
        });

        // Reopens the page that was showing the last time the update button was pressed, because
        // onClick stores that index.
        int page = QueryPreference.getSettingPage(getActivity());
        mViewPager.setCurrentItem(page);

        return view;
    }

    /**
     * Records a widget type once, so each kind gets at most one broadcast per update press.
     * Example: calls with 2, 2, 0 leave the list as [2, 0].
     */
    public void editWidgets(int typeWidget) {
        if (!mEdits.contains(typeWidget)) {
            mEdits.add(typeWidget);
        }
    }

    @Override
    public void onClick(View v) {
        // Each check maps a type number to its provider. With no recorded edits nothing is
        // broadcast, but the page is still saved and the activity still finishes.
        if (mEdits.contains(0)) update1x1();
        if (mEdits.contains(1)) update4x1();
        if (mEdits.contains(2)) update2x2();
        if (mEdits.contains(3)) updateGroup();

        // Запоминаем текущую страницу
        int currentPage = mViewPager.getCurrentItem();
        QueryPreference.setSettingPage(getActivity(), currentPage);
        getActivity().finish();
    }

    /**
     * Builds an explicit APPWIDGET_UPDATE broadcast aimed at the 1x1 provider. It carries the ids
     * of every placed instance of that provider, looked up by its ComponentName. If none are
     * placed, the array is empty.
     */
    private void update1x1() {
        Intent intent = new Intent(getActivity().getApplicationContext(),
                ContactWidget1Provider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ComponentName componentName = new ComponentName(getActivity().getApplication(),
                ContactWidget1Provider.class);
        int ids[] = AppWidgetManager.getInstance(getActivity().getApplication())
                .getAppWidgetIds(componentName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        getActivity().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Same steps as update1x1, aimed at the 4x1 provider (type 1).
     */
    private void update4x1() {
        Intent intent = new Intent(getActivity().getApplicationContext(),
                ContactWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ComponentName componentName = new ComponentName(getActivity().getApplication(),
                ContactWidgetProvider.class);
        int ids[] = AppWidgetManager.getInstance(getActivity().getApplication())
                .getAppWidgetIds(componentName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        getActivity().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Same steps as update1x1, aimed at the 2x2 provider (type 2).
     */
    private void update2x2() {
        Intent intent = new Intent(getActivity().getApplicationContext(),
                ContactWidget2x2Provider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ComponentName componentName = new ComponentName(getActivity().getApplication(),
                ContactWidget2x2Provider.class);
        int ids[] = AppWidgetManager.getInstance(getActivity().getApplication())
                .getAppWidgetIds(componentName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        getActivity().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Same steps as update1x1, aimed at the group provider (type 3).
     */
    private void updateGroup() {
        Intent intent = new Intent(getActivity().getApplicationContext(),
                GroupWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ComponentName componentName = new ComponentName(getActivity().getApplication(),
                GroupWidgetProvider.class);
        int ids[] = AppWidgetManager.getInstance(getActivity().getApplication())
                .getAppWidgetIds(componentName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        getActivity().getApplicationContext().sendBroadcast(intent);
    }
}
