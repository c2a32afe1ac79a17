/*
 * Covers the rules below the screens: which project names are valid, which result code the stub
 * server gives each address when members are added, and how SharedProjectService reports a move
 * and a delete that run as polled jobs. The service test binds the service directly and collects
 * every callback into one list. After each call, poll spins the main looper until the expected
 * number of answers has arrived, so the list holds the whole sequence in order.
 */
package com.vellevio.workplace.core.sharedprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.MultiSelectException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.request.sharedprojects.AddUserRequester;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.AddUserResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.GetStateResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.ProjectUser;
import com.vellevio.workplace.core.sharedprojects.service.SharedProjectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import fileserver.StubFileServer;

@RunWith(RobolectricTestRunner.class)
public class SharedProjectRulesTest extends SharedProjectsTestBase {

    @Test
    public void aNameNeedsMoreThanWhiteSpace() {
        assertFalse(SharedProjectNameValidator.isValid(null));
        assertFalse(SharedProjectNameValidator.isValid(""));
        assertFalse(SharedProjectNameValidator.isValid(" \t "));
        // Surrounding spaces are allowed as long as there is a character that is not white space.
        assertTrue(SharedProjectNameValidator.isValid(" Q3 plans "));
    }

    @Test
    public void addingMembersAnswersOneResultCodePerUser() throws Exception {
        logOn();
        StubFileServer.Project onProxy = server.createProject(USER, "On proxy", true);
        // The test relies on addUser throwing MultiSelectException when not every address is
        // added; the per-user results come as JSON in its selected items.
        MultiSelectException failed = null;
        try {
            // Four addresses for a project on the proxy: a colleague, the owner's own address, an
            // external address and a string that is no address.
            new AddUserRequester(context, CCSAccountManager.getInstance()).addUser(onProxy.guid,
                    List.of("colleague@example.com", "demo@example.com", "guest@example.org", "no-address"));
        } catch (MultiSelectException e) {
            failed = e;
        }
        List<Integer> results = new ArrayList<>();
        // One result per address, in the order the addresses were given.
        for (ProjectUser user : AddUserResponse.fromJson(failed.getSelectedItems()).getUsers()) {
            results.add(user.getResult());
        }
        // Added; already a member; an external needs the project moved off the proxy first; not a user.
        assertEquals(List.of(0, ProjectUser.RESULT_ALREADY_MEMBER, ProjectUser.RESULT_MOVE_REQUIRED, 1317), results);
    }

    @Test
    public void theServicePollsTheStateOfAMoveAndADeleteUntilTheyEnd() throws Exception {
        logOn();
        server.setAsyncJobs(true);
        StubFileServer.Project project = server.createProject(USER, "Moving", true);
        List<Object> answers = new ArrayList<>();
        // The service is built and created by Robolectric, then bound in-process; the callback
        // passed to getService receives every answer.
        SharedProjectService service = Robolectric.buildService(SharedProjectService.class).create().get();
        ((SharedProjectService.SharedProjectServiceBinder) service.onBind(null)).getService(CCSAccountManager.getInstance(), 1,
                new SharedProjectService.SharedProjectRequestCallback() {
                    // A state response is reduced to its state number, so the final state shows up
                    // as the int 0.
                    public void onRequestSuccess(Object response) {
                        answers.add(response instanceof GetStateResponse ? ((GetStateResponse) response).getProjectGetState().getState() : response);
                    }

                    public void onRequestFailed(Exception exception) {
                        // Starting an async job lands here; the 129L entries in the expected list
                        // are these status codes, a long unlike the int states.
                        answers.add(((XCBStatusException) exception).getStatusCode());
                    }

                    public void onRequestUpdate(Object response) {
                        answers.add("running " + ((GetStateResponse) response).getProjectGetState().getState());
                    }
                });
        // Each call is followed by poll with the running total of answers: 1 once the move has
        // started, 3 after its state was polled to the end (one update, then the final state),
        // then 4 and 6 for the delete.
        service.moveProject(project.guid, 1);
        poll(answers, 1);
        // While the job runs, the state comes through onRequestUpdate; when it is done, through
        // onRequestSuccess.
        service.getStateInterval(project.guid, 1);
        poll(answers, 3);
        service.deleteProject(project.guid, false, 1);
        poll(answers, 4);
        service.getStateInterval(project.guid, 1);
        poll(answers, 6);
        // The server answers 129 (still running) at once; the state then reads 1 or 3 once, then 0 (done).
        assertEquals(List.of(129L, "running 1", 0, 129L, "running 3", 0), answers);
    }

    /**
     * Up to 200 rounds of 100 ms of looper time plus 20 ms of real sleep, because the service
     * answers from its own threads; the loop stops as soon as count answers are in, and the assert
     * shows the collected answers if the number is off, including when there are too many.
     */
    private static void poll(List<Object> answers, int count) throws InterruptedException {
        for (int i = 0; i < 200 && answers.size() < count; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(answers.toString(), count, answers.size());
    }
}
