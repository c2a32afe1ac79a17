package com.vellevio.workplace.core.sharedprojects;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.TransferTestBase;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;

import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fileserver.StubFileServer;

/** Shared projects: a second user, the bound service, and the project list of the drawer. */
public abstract class SharedProjectsTestBase extends TransferTestBase {

    protected static final String COLLEAGUE = "colleague";

    @Before
    public void addColleague() {
        server.addUser(COLLEAGUE, "colleague1234");
        // Robolectric records each binding as a started service too; they are handed on, not left queued.
        deliver(SharedProjectService.class);
    }

    /** Logs on and opens the drawer's shared projects. */
    protected Activity projects() throws Exception {
        Activity browsing = logOn();
        settle();
        browsing.findViewById(R.id.shared_projects).performClick();
        await(() -> !rows(browsing).isEmpty() || browsing.findViewById(R.id.tutorial_viewpager) != null);
        return browsing;
    }

    /** Lets the main looper run until the condition holds (the service answers on its own threads). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** Opens the manage screen of the named project from the list. */
    protected static Activity manage(Activity browsing, String name) throws Exception {
        project(browsing, name).findViewById(R.id.rl_sp_project_list_item_remove).performClick();
        Activity manage = follow(browsing);
        await(() -> !members(manage).isEmpty());
        return manage;
    }

    /** Pull to refresh: the layout hands the refresh to its listener. */
    protected static void refresh(Activity browsing) {
        SwipeRefreshLayout layout = browsing.findViewById(R.id.srl_shared_projects);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /** The project rows: name and member count. */
    protected static List<String> rows(Activity browsing) {
        return rows(browsing, R.id.rv_project_list, R.id.tv_sp_project_list_item_project_name, R.id.tv_sp_project_list_item_member_info);
    }

    /** The member rows of the manage screen: e-mail and role. */
    protected static List<String> members(Activity manage) {
        return rows(manage, R.id.rv_project_member_list, R.id.tv_sp_member_list_item_member_email, R.id.tv_sp_member_list_item_member_info);
    }

    private static List<String> rows(Activity activity, int listId, int nameId, int infoId) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = activity.findViewById(listId);
        if (list == null) {
            return rows;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(nameId);
            if (name != null && list.getChildAt(i).findViewById(R.id.rl_fragment_manage_shared_project_name) == null) {
                rows.add(name.getText() + ", " + ((TextView) list.getChildAt(i).findViewById(infoId)).getText());
            }
        }
        return rows;
    }

    /** The details of the latest feedback toast, or null. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_details)).getText().toString();
    }

    /** The server's project of that name, or null. */
    protected StubFileServer.Project serverProject(String name) {
        return server.getProjects().stream().filter(p -> p.name.equals(name) && !p.deleted).findFirst().orElse(null);
    }

    protected static DialogFragment fragment(Activity activity, String tag) {
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The shown row of the named project. */
    protected static View project(Activity browsing, String name) {
        RecyclerView list = browsing.findViewById(R.id.rv_project_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_sp_project_list_item_project_name);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no project " + name + " in " + rows(browsing));
    }
}
