package com.vellevio.workplace.core.sharedprojects.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.android.httplibrary.request.sharedprojects.AddUserRequester;
import com.vellevio.android.httplibrary.request.sharedprojects.CreateProjectRequester;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.DeleteProjectResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.GetStateRequester;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.GetStateResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DataCollection.MoveProjectResponse;
import com.vellevio.android.httplibrary.request.sharedprojects.DeleteProjectRequester;
import com.vellevio.android.httplibrary.request.sharedprojects.GetSingleProjectRequester;
import com.vellevio.android.httplibrary.request.sharedprojects.ListProjectsRequester;
import com.vellevio.android.httplibrary.request.sharedprojects.MoveProjectBackRequester;
import com.vellevio.android.httplibrary.request.sharedprojects.MoveProjectRequester;
import com.vellevio.android.httplibrary.request.sharedprojects.RemoveMyselfRequester;
import com.vellevio.android.httplibrary.request.sharedprojects.RemoveUserRequester;
import com.vellevio.android.httplibrary.request.sharedprojects.RenameProjectRequester;
import com.vellevio.android.httplibrary.request.sharedprojects.ResendInviteRequester;
import com.vellevio.android.utilslibrary.generic.GenericUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound, in-process service that runs the shared-project requests on worker threads. Each client
 * registers one callback under its session id through the binder. Every answer, or the exception
 * thrown instead, is handed to the callback of the session that asked, on the main thread. A
 * session without a registered callback gets nothing.
 */
public class SharedProjectService extends Service {

    public static final String TAG = GenericUtils.getClassSimpleName(SharedProjectService.class);

    /**
     * getstate values of an operation still running: 1 while a move runs, 3 while a delete runs.
     */
    private static final int STATE_MOVE_RUNNING = 1;
    private static final int STATE_DELETE_RUNNING = 3;
    private static final long STATE_INTERVAL_MILLIS = 1000;

    private final IBinder binder = new SharedProjectServiceBinder();
    /**
     * One callback per session id; a later registration replaces an earlier one. Only read and
     * written on the main thread.
     */
    private final Map<Integer, SharedProjectRequestCallback> callbacks = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    /**
     * Set by the last client that bound; read by the worker threads.
     */
    private volatile ConfigurationTokenCallback tokenCallback;

    public class SharedProjectServiceBinder extends Binder {

        /**
         * Registers the callback for sessionId and returns the service object itself, so this
         * binder only works for clients in the same process.
         */
        public SharedProjectService getService(ConfigurationTokenCallback tokenCallback, int sessionId,
                                               SharedProjectRequestCallback requestCallback) {
            SharedProjectService.this.tokenCallback = tokenCallback;
            callbacks.put(sessionId, requestCallback);
            return SharedProjectService.this;
        }
    }

    /**
     * Answers of the service, always called on the main thread. The response is the requester's
     * result object (for example ListProjectResponse or GetSingleProjectResponse).
     */
    public interface SharedProjectRequestCallback {

        void onRequestSuccess(Object response);

        void onRequestFailed(Exception exception);

        /**
         * An intermediate answer; only getStateInterval sends these, one per poll while the
         * project's operation is still running.
         */
        void onRequestUpdate(Object response);
    }

    /**
     * One request run on a worker thread; its result goes to onRequestSuccess.
     */
    private interface SharedProjectRequest {
        Object execute() throws Exception;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        callbacks.clear();
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * A new pool is made on first use and again after shutdown().
     */
    private synchronized ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    /**
     * Removes the session's callback. Answers still running for it are dropped when they arrive.
     */
    public void unregisterClient(int sessionId) {
        callbacks.remove(sessionId);
    }

    /**
     * Forgets every callback, lets running requests finish without delivering them and stops the
     * service once no client is bound any more.
     */
    public void shutdown() {
        callbacks.clear();
        if (executor != null) {
            executor.shutdown();
        }
        stopSelf();
    }

    private void submit(final int sessionId, final SharedProjectRequest request) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    deliverSuccess(sessionId, request.execute());
                } catch (Exception e) {
                    deliverFailure(sessionId, e);
                }
            }
        });
    }

    private void deliverSuccess(final int sessionId, final Object response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SharedProjectRequestCallback callback = callbacks.get(sessionId);
                if (callback != null) {
                    callback.onRequestSuccess(response);
                }
            }
        });
    }

    private void deliverUpdate(final int sessionId, final Object response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SharedProjectRequestCallback callback = callbacks.get(sessionId);
                if (callback != null) {
                    callback.onRequestUpdate(response);
                }
            }
        });
    }

    private void deliverFailure(final int sessionId, final Exception exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SharedProjectRequestCallback callback = callbacks.get(sessionId);
                if (callback != null) {
                    callback.onRequestFailed(exception);
                }
            }
        });
    }

    /**
     * Answers with a ListProjectResponse.
     */
    public void getProjectList(int sessionId) {
        submit(sessionId, new SharedProjectRequest() {
            @Override
            public Object execute() throws Exception {
                return new ListProjectsRequester(getApplicationContext(), tokenCallback).listProjects();
            }
        });
    }

    /**
     * Answers with a GetSingleProjectResponse.
     */
    public void getSingleProject(final String projectId, int sessionId) {
        submit(sessionId, new SharedProjectRequest() {
            @Override
            public Object execute() throws Exception {
                return new GetSingleProjectRequester(getApplicationContext(), tokenCallback).getSingleProject(projectId);
            }
        });
    }

    /**
     * Answers with a CreateProjectResponse. users are e-mail addresses, files are remote paths.
     */
    public void createProject(final String projectName, final List<String> users, final List<String> files, int sessionId) {
        submit(sessionId, new SharedProjectRequest() {
            @Override
            public Object execute() throws Exception {
                return new CreateProjectRequester(getApplicationContext(), tokenCallback).createProject(projectName, users, files);
            }
        });
    }

    /**
     * Answers with an AddUserResponse. A partial failure arrives as the MultiSelectException that
     * carries the per-user results.
     */
    public void addUser(final String projectId, final List<String> userIdListForProject, int sessionId) {
        submit(sessionId, new SharedProjectRequest() {
            @Override
            public Object execute() throws Exception {
                return new AddUserRequester(getApplicationContext(), tokenCallback).addUser(projectId, userIdListForProject);
            }
        });
    }

    /**
     * Answers with a RemoveUserResponse.
     */
    public void removeUser(final String projectId, final List<String> userIdListForProject, int sessionId) {
        submit(sessionId, new SharedProjectRequest() {
            @Override
            public Object execute() throws Exception {
                return new RemoveUserRequester(getApplicationContext(), tokenCallback).removeUser(projectId, userIdListForProject);
            }
        });
    }

    /**
     * Answers with a RenameProjectResponse.
     */
    public void renameProject(final String projectId, final String newName, int sessionId) {
        submit(sessionId, new SharedProjectRequest() {
            @Override
            public Object execute() throws Exception {
                return new RenameProjectRequester(getApplicationContext(), tokenCallback).renameProject(projectId, newName);
            }
        });
    }

    /**
     * removeFiles true discards the project's data (save=0), false keeps a backup (save=1). The
     * server sends no body, so the answer is a DeleteProjectResponse without a value. A project
     * that is busy arrives as the exception with status 129; getState or getStateInterval then
     * tell when the delete has finished.
     */
    public void deleteProject(final String projectId, final boolean removeFiles, int sessionId) {
        submit(sessionId, new SharedProjectRequest() {
            @Override
            public Object execute() throws Exception {
                new DeleteProjectRequester(getApplicationContext(), tokenCallback).deleteProject(projectId, removeFiles ? 0 : 1);
                return DeleteProjectResponse.fromString(null);
            }
        });
    }

    /**
     * Answers with a MoveProjectResponse without a value. A move still running arrives as the
     * exception with status 129.
     */
    public void moveProject(final String projectId, int sessionId) {
        submit(sessionId, new SharedProjectRequest() {
            @Override
            public Object execute() throws Exception {
                new MoveProjectRequester(getApplicationContext(), tokenCallback).moveProject(projectId);
                return MoveProjectResponse.fromString(null);
            }
        });
    }

    /**
     * position is sent unchanged as the request's force value. Answers with a
     * MoveProjectBackResponse.
     */
    public void moveProjectBack(final String projectId, final int position, int sessionId) {
        submit(sessionId, new SharedProjectRequest() {
            @Override
            public Object execute() throws Exception {
                return new MoveProjectBackRequester(getApplicationContext(), tokenCallback).moveProjectBack(projectId, position);
            }
        });
    }

    /**
     * Asks once. Answers with a GetStateResponse.
     */
    public void getState(final String projectId, int sessionId) {
        submit(sessionId, new SharedProjectRequest() {
            @Override
            public Object execute() throws Exception {
                return new GetStateRequester(getApplicationContext(), tokenCallback).getState(projectId);
            }
        });
    }

    /**
     * Asks every STATE_INTERVAL_MILLIS while the project's move or delete is still running, and
     * hands each of those answers to onRequestUpdate. The first answer with another state goes to
     * onRequestSuccess and ends the polling; so does a failure, to onRequestFailed, or the
     * session being unregistered.
     */
    public void getStateInterval(final String projectId, final int sessionId) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GetStateResponse response = new GetStateRequester(getApplicationContext(), tokenCallback).getState(projectId);
                    int state = response.getProjectGetState().getState();

                    if (state == STATE_MOVE_RUNNING || state == STATE_DELETE_RUNNING) {
                        deliverUpdate(sessionId, response);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (callbacks.containsKey(sessionId)) {
                                    getStateInterval(projectId, sessionId);
                                }
                            }
                        }, STATE_INTERVAL_MILLIS);
                    } else {
                        deliverSuccess(sessionId, response);
                    }
                } catch (Exception e) {
                    deliverFailure(sessionId, e);
                }
            }
        });
    }

    /**
     * Answers with a RemoveMyselfResponse.
     */
    public void removeMyself(final String projectId, int sessionId) {
        submit(sessionId, new SharedProjectRequest() {
            @Override
            public Object execute() throws Exception {
                return new RemoveMyselfRequester(getApplicationContext(), tokenCallback).removeMyself(projectId);
            }
        });
    }

    /**
     * The server resends the invitations of the project's invited users; the id is the project
     * guid. Answers with a ResendInviteResponse.
     */
    public void resendInvite(final String projectId, int sessionId) {
        submit(sessionId, new SharedProjectRequest() {
            @Override
            public Object execute() throws Exception {
                return new ResendInviteRequester(getApplicationContext(), tokenCallback).resendInvite(projectId);
            }
        });
    }
}
