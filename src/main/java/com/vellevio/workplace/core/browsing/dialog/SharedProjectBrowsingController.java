/*
 * Fills a browsing pane with the user's shared projects and hands a tapped project to a
 * caller-supplied listener. It requests the list through a SharedProjectServiceManager and
 * receives the outcome as that service's callback. The pane's ViewSwitcher shows a loading child
 * at index 0 and the list at index 1: refresh switches to loading and starts a request, while
 * success or failure switches back to the list, with a failure also showing an error toast. Item
 * clicks come back from the adapter carrying a GUID, which is matched against the last loaded
 * list. The new-folder button opens a dialog for creating a shared project, targeted at the owning
 * fragment.
 */
package com.vellevio.workplace.core.browsing.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.ConnectFailedException;
import com.vellevio.android.httplibrary.exception.HttpResponseException;
import com.vellevio.android.httplibrary.exception.ServerLicenseException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ListProjectResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.Project;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.errorhandling.FeedbackToast;
import com.vellevio.workplace.core.sharedprojects.NewSharedProjectDialogFragment;
import com.vellevio.workplace.core.sharedprojects.RecyclerView.ViewHolderOnClickListener;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the service callback for list requests and as the click listener for the
 * adapter's items.
 */
public class SharedProjectBrowsingController implements SharedProjectService.SharedProjectRequestCallback, ViewHolderOnClickListener {

        private SharedProjectServiceManager mServiceManager;
        /**
         * Starts empty so that a lookup before the first successful load finds nothing and returns
         * null.
         */
        private List<Project> projects;
        private SmartfileDialogSharedProjectRecyclerViewAdapter adapter;
        private ViewHolderOnClickListener clickListener;
        private RecyclerView recyclerView;
        private View rootView;
        private Fragment fragment;
        private ViewSwitcher switcher;


        /**
         * Construction only sets up the views and the service manager; no list is requested until
         * refresh is called.
         */
        public SharedProjectBrowsingController(View rootView, Fragment fragment, ViewHolderOnClickListener clickListener) {
                projects = new ArrayList<>();
                this.rootView = rootView;
                this.fragment = fragment;
                this.clickListener = clickListener;
                this.switcher = (ViewSwitcher) rootView.findViewById(R.id.content_view_switcher);
                initViews();
        }

        private void initViews() {

                ((TextView) rootView.findViewById(R.id.label)).setText(R.string.flp_dlg_browsing_copy_or_move);
                ((TextView) rootView.findViewById(R.id.current_folder)).setText(R.string.brw_drawer_shared_projects);

                // The adapter receives the application context rather than the activity.
                this.adapter = new SmartfileDialogSharedProjectRecyclerViewAdapter(fragment.getActivity().getApplicationContext(), this);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
                mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_shared_project_list);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(mLayoutManager);

                rootView.findViewById(R.id.new_folder).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                NewSharedProjectDialogFragment addProjectDialogFragment = NewSharedProjectDialogFragment.newInstance();
                                addProjectDialogFragment.setTargetFragment(fragment, NewSharedProjectDialogFragment.REQUEST_CODE);
                                addProjectDialogFragment.show(fragment.getFragmentManager(), NewSharedProjectDialogFragment.TAG);
                        }
                });

                // The cast requires the root view to have been inflated with an Activity context.
                mServiceManager = new SharedProjectServiceManager((Activity) rootView.getContext(), CCSAccountManager.getInstance(), 1, this);

        }

        @Override
        public void onRequestSuccess(Object o) {

                // The list child is shown on any success, even when the response is not a project
                // list.
                switcher.setDisplayedChild(1);

                if (o instanceof ListProjectResponse) {

                        // Replaces the cached projects, so later GUID lookups search the newest
                        // list.
                        projects = ((ListProjectResponse) o).getProjects();
                        adapter.updateProjects(projects);
                }

        }

        /**
         * Shows the loading view and requests the shared project list again.
         */
        public void refresh() {
                // Resetting before showing child 0 displays the loading view without animating the
                // change.
                switcher.reset();
                switcher.setDisplayedChild(0);
                mServiceManager.getProjectList();
        }

        @Override
        public void onRequestFailed(Exception exception) {
                // The list view is shown again on failure, so any previously loaded projects stay
                // visible behind the toast.
                switcher.setDisplayedChild(1);
                if (exception instanceof XCBStatusException) {
                        // Status details are appended in parentheses, for example "(XCB state 5)"
                        // or "(HTTP 404)", while a connection failure adds an empty suffix.
                        FeedbackToast.show(fragment.getActivity(), false, String.format(fragment.getString(R.string.sp_error_load_project_list_failed), "(XCB state " + ((XCBStatusException) exception).getStatusCode() + ")"));
                } else if (exception instanceof ConnectFailedException) {
                        FeedbackToast.show(fragment.getActivity(), false, String.format(fragment.getString(R.string.sp_error_load_project_list_failed), ""));
                } else if (exception instanceof HttpResponseException) {
                        FeedbackToast.show(fragment.getActivity(), false, String.format(fragment.getString(R.string.sp_error_load_project_list_failed), "(HTTP " + ((HttpResponseException) exception).getStatusCode() + ")"));
                } else if (exception instanceof ServerLicenseException) {
                        FeedbackToast.show(fragment.getActivity(), false, fragment.getString(R.string.error_no_license_found));
                } else {
                        FeedbackToast.show(fragment.getActivity(), false, fragment.getString(R.string.sp_error_unknown_error));
                }
        }

        /**
         * Intermediate updates from the service are ignored.
         */
        @Override
        public void onRequestUpdate(Object o) {
        }

        /**
         * Handles click events from the project list items and passes the clicked project on.
         */
        @Override
        public void onClick(Object o) {
                // Only project item click events are handled; if the GUID is not found in the
                // cached list, the listener receives null.
                if (o instanceof SmartfileDialogSharedProjectViewHolder.ItemProjectListViewHolderItemClickEvent) {
                        String projectGUID = ((SmartfileDialogSharedProjectViewHolder.ItemProjectListViewHolderItemClickEvent) o).getGuid();
                        Project project = findProjectByGuid(projectGUID);
                        clickListener.onClick(project);
                }
        }

        @Override
        public void onLongClick(Object o) {
        }


        /**
         * Performs a linear search that skips null entries and returns the first project whose
         * GUID equals the given one, or null if none does.
         */
        private Project findProjectByGuid(String guid) {
                for (int i = 0; i < projects.size(); i++) {
                        if (projects.get(i) != null && projects.get(i).getGuid().equals(guid)) {
                                return projects.get(i);
                        }
                }
                return null;
        }
}
