/*
 * Shows a three-page swipeable tutorial for shared projects, with dot indicators that follow the
 * selected page and a start button that opens the new-project dialog. The dialog targets this
 * fragment, so a successful result arrives in onActivityResult and replaces the tutorial in
 * R.id.container with the project list fragment. The same dialog can also be opened from the
 * options menu. While resumed, the fragment sets the title of a BrowsingActivity host.
 */
package com.vellevio.workplace.core.sharedprojects;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.BrowsingActivity;

public class SharedProjectsTutorialFragment extends Fragment
{

    /**
     * Set in onAttach only when the context implements the interface, and cleared when the view is
     * destroyed.
     */
    private OnFragmentInteractionListener interactionListener;

    public static SharedProjectsTutorialFragment newInstance()
    {
        return new SharedProjectsTutorialFragment();
    }

    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Uri uri);
    }

    public SharedProjectsTutorialFragment()
    {
        // Required empty public constructor
    }

    /**
     * Setting the target sends the dialog's result to onActivityResult in this fragment.
     */
    private void showNewProjectDialog()
    {
        NewSharedProjectDialogFragment dialog = NewSharedProjectDialogFragment.newInstance();
        dialog.setTargetFragment(this, NewSharedProjectDialogFragment.REQUEST_CODE);
        dialog.show(getFragmentManager(), NewSharedProjectDialogFragment.TAG);
    }

    /**
     * Fades a new list fragment into the activity's container in place of this tutorial; that
     * fragment loads projects when it starts.
     */
    private void showProjectsFragment()
    {
        SharedProjectsFragment fragment = SharedProjectsFragment.newInstance();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    private void updateToolbarTitle()
    {
        FragmentActivity activity = getActivity();
        // Hosts of any other type are left untouched; a BrowsingActivity gets the shared-projects
        // title and loses any subtitle.
        if (!(activity instanceof BrowsingActivity))
        {
            return;
        }

        BrowsingActivity browsingActivity = (BrowsingActivity) activity;
        browsingActivity.setActionBarTitleRes(R.string.abt_shared_projects);
        browsingActivity.setActionBarSubtitle(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        interactionListener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateToolbarTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_shared_projects_tutorial, container, false);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.tutorial_viewpager);
        // The adapter inflates one layout per page, so the pager has exactly three pages, one for
        // each dot indicator.
        viewPager.setAdapter(new ViewPagerAdapter(getActivity()));

        ImageView pageIndicatorOne = (ImageView)v.findViewById(R.id.page_dot_indicator_1);
        ImageView pageIndicatorTwo = (ImageView)v.findViewById(R.id.page_dot_indicator_2);
        ImageView pageIndicatorThree = (ImageView)v.findViewById(R.id.page_dot_indicator_3);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // All three dots are reset first and only the dot for the selected page is then
                // highlighted; selecting position 1 leaves only the second dot selected.
                pageIndicatorOne.setImageResource(R.drawable.tutorial_circle);
                pageIndicatorTwo.setImageResource(R.drawable.tutorial_circle);
                pageIndicatorThree.setImageResource(R.drawable.tutorial_circle);

                switch (position)
                {
                    case 0:
                        pageIndicatorOne.setImageResource(R.drawable.tutorial_circle_selected);
                        break;
                    case 1:
                        pageIndicatorTwo.setImageResource(R.drawable.tutorial_circle_selected);
                        break;
                    case 2:
                        pageIndicatorThree.setImageResource(R.drawable.tutorial_circle_selected);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        // The start button opens the same new-project dialog as the menu's new action.
        v.findViewById(R.id.view_start_project).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showNewProjectDialog();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host is kept only if it implements the interface; otherwise the field stays null.
        if (context instanceof OnFragmentInteractionListener)
        {
            interactionListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On RESULT_OK from the new-project dialog the tutorial is replaced by the project list.
        if(requestCode == NewSharedProjectDialogFragment.REQUEST_CODE && resultCode == FragmentActivity.RESULT_OK)
        {
            showProjectsFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == R.id.action_new)
        {
            showNewProjectDialog();
        }

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.sp_tutorial_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Pages come from a fixed array of layout ids; each page view is newly inflated and also
     * serves as the key object returned to the pager.
     */
    private class ViewPagerAdapter extends PagerAdapter
    {

        private Context context;
        private int[] layoutIds = {R.layout.sp_tutorial_page_one,
                R.layout.sp_tutorial_page_two, R.layout.sp_tutorial_page_three};

        public ViewPagerAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            // Each page is its own key, so comparing references is enough.
            return view == o;
        }

        @Override
        public int getCount()
        {
            return layoutIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Inflated without attaching and then added by hand, so that destroyItem can remove
            // that same view.
            ViewGroup layout = (ViewGroup) LayoutInflater.from(context)
                    .inflate(layoutIds[position], container, false);
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the view that instantiateItem added and returned for this position.
            container.removeView((View) object);
        }
    }

}
