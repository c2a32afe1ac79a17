/*
 * Gives an activity a proxy to the bound shared-project service that accepts requests whether or
 * not the connection is up yet. The constructor starts binding, and until onServiceConnected runs,
 * each public request method wraps its arguments in a small request object and appends it to
 * pendingRequests. Once connected, the queued requests are replayed in the order they were made
 * and the queue is emptied; after that, calls go straight to the service. Every forwarded call
 * carries the sessionId given at construction, and release unregisters that same session before
 * unbinding.
 */
package com.vellevio.workplace.core.sharedprojects.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.vellevio.android.httplibrary.request.ConfigurationTokenCallback;
import com.vellevio.workplace.core.browsing.path.Path;

import java.util.ArrayList;
import java.util.List;

public class SharedProjectServiceManager implements ServiceConnection {

    private static final String TAG = "SharedProjSrvMng";
    /**
     * Null until the first onServiceConnected. It is kept after a disconnect, but calls are
     * forwarded to it only while bound is true.
     */
    private SharedProjectService sharedProjectService;
    /**
     * Decides, in every request method, between forwarding and queuing; it is set true on connect
     * and false on disconnect.
     */
    private boolean bound = false;
    /**
     * Holds requests made before the connection exists, in call order, and is emptied after they
     * are replayed.
     */
    private List<SharedServiceRequest> pendingRequests = new ArrayList<>();
    private Activity activity;
    private ConfigurationTokenCallback tokenCallback;
    private SharedProjectService.SharedProjectRequestCallback requestCallback;
    /**
     * Passed with every service call, to getService on connect, and to unregisterClient in
     * release.
     */
    private int sessionId;

    public SharedProjectServiceManager(Activity activity,
                                       ConfigurationTokenCallback tokenCallback,
                                       int sessionId,
                                       SharedProjectService.SharedProjectRequestCallback requestCallback) {
        this.activity = activity;
        this.tokenCallback = tokenCallback;
        this.requestCallback = requestCallback;
        this.sessionId = sessionId;
        // The intent names SharedProjectService explicitly. Binding through the application
        // context means the binding is not tied to the activity, so only release undoes it.
        Intent intent = new Intent(activity.getApplicationContext(), SharedProjectService.class);

        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives
        // asynchronously, so requests made right after construction are normally queued.
        this.activity.getApplicationContext().bindService(intent, this,
                activity.getApplicationContext().BIND_AUTO_CREATE);
    }

    /**
     * Every request method here follows the same pattern: forward with sessionId when bound,
     * otherwise queue the arguments for replay in onServiceConnected. The queued request keeps the
     * caller's list object itself, so later changes to that list show up in the replayed call.
     */
    public void addUser(String projectId, List<String> userIdListForProject) {
        if (bound) {
            sharedProjectService.addUser(projectId, userIdListForProject, sessionId);
        } else {
            AddUserSharedServiceRequest addUserRequest = new AddUserSharedServiceRequest(projectId, userIdListForProject);

            this.pendingRequests.add(addUserRequest);
        }

    }

    /**
     * Requires an earlier connection, since it dereferences sharedProjectService directly. It asks
     * the service to shut down but does not unbind this connection.
     */
    public void releaseService() {
        sharedProjectService.shutdown();
    }

    public void release() {
        // Skipped if no connection was ever made, because sharedProjectService is only set in
        // onServiceConnected.
        if (sharedProjectService != null) {
            sharedProjectService.unregisterClient(sessionId);
        }

        // unbindService throws IllegalArgumentException when this connection is not registered,
        // for example on a second release, so that case is only logged.
        try {
            activity.getApplicationContext().unbindService(this);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "unbind failed. service already unbound ?");
        }
    }

    public void moveProject(String projectId) {
        if (bound) {
            sharedProjectService.moveProject(projectId, sessionId);
        } else {
            MoveProjectRequest moveProjectRequest = new MoveProjectRequest(projectId);
            this.pendingRequests.add(moveProjectRequest);
        }
    }

    public void removeMyself(String projectId) {
        if (bound) {
            sharedProjectService.removeMyself(projectId, sessionId);
        } else {
            pendingRequests.add(new RemoveMyselfRequest(projectId));
        }
    }

    public void resendInvite(String userId) {
        if (bound) {
            sharedProjectService.resendInvite(userId, sessionId);
        } else {
            pendingRequests.add(new ResendInviteRequest(userId));
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Set before the replay so that the request methods called below forward straight to the
        // service. With bound still false they would append to pendingRequests while it is being
        // iterated, which would throw ConcurrentModificationException.
        bound = true;

        // The binder must be SharedProjectServiceBinder or the cast fails. getService receives the
        // token callback, session id and request callback given at construction.
        sharedProjectService = ((SharedProjectService.SharedProjectServiceBinder) iBinder).getService(
                tokenCallback,
                sessionId,
                requestCallback);

        if (pendingRequests.size() > 0) {
            // Each queued object matches exactly one instanceof branch, because the request
            // classes are unrelated. The branch re-invokes the matching public method with the
            // stored arguments, so replay order equals call order. For example, getProjectList
            // followed by renameProject("p1", "New") before binding are sent here in that order.
            for (SharedServiceRequest request : pendingRequests) {

                if (request instanceof AddUserSharedServiceRequest) {
                    AddUserSharedServiceRequest addUserRequest = (AddUserSharedServiceRequest) request;
                    addUser(addUserRequest.projectId, addUserRequest.userIds);
                }

                if (request instanceof GetProjectListSharedServiceRequest) {
                    getProjectList();
                }

                if (request instanceof GetSingleProjectSharedServiceRequest) {
                    getSingleProject(((GetSingleProjectSharedServiceRequest) request).projectId);
                }

                if (request instanceof CreateProjectSharedServiceRequest) {
                    CreateProjectSharedServiceRequest createProjectRequest = (CreateProjectSharedServiceRequest) request;
                    createProject(createProjectRequest.projectName, createProjectRequest.users, createProjectRequest.files);
                }

                if (request instanceof RenameProjectSharedServiceRequest) {
                    RenameProjectSharedServiceRequest renameProjectRequest = (RenameProjectSharedServiceRequest) request;
                    renameProject(renameProjectRequest.projectId, renameProjectRequest.newName);
                }

                if (request instanceof RemoveUserSharedServiceRequest) {
                    RemoveUserSharedServiceRequest removeUserRequest = (RemoveUserSharedServiceRequest) request;
                    removeUser(removeUserRequest.projectId, removeUserRequest.userIds);
                }

                if (request instanceof DeleteProjectSharedServiceRequest) {
                    DeleteProjectSharedServiceRequest deleteProjectRequest = (DeleteProjectSharedServiceRequest) request;
                    deleteProject(deleteProjectRequest.projectId, deleteProjectRequest.removeFiles);

                }

                if (request instanceof MoveProjectRequest) {
                    MoveProjectRequest moveProjectRequest = (MoveProjectRequest) request;
                    moveProject(moveProjectRequest.projectId);
                }

                if (request instanceof GetStateRequest) {
                    GetStateRequest getStateRequest = (GetStateRequest) request;
                    getState(getStateRequest.projectId);
                }

                if (request instanceof GetStateIntervalRequest) {
                    GetStateIntervalRequest getStateIntervalRequest = (GetStateIntervalRequest) request;
                    getStateInterval(getStateIntervalRequest.projectId);
                }

                if (request instanceof RemoveMyselfRequest) {
                    RemoveMyselfRequest removeMyselfRequest = (RemoveMyselfRequest) request;
                    removeMyself(removeMyselfRequest.projectId);
                }

                if (request instanceof ResendInviteRequest) {
                    ResendInviteRequest resendInviteRequest = (ResendInviteRequest) request;
                    resendInvite(resendInviteRequest.userId);
                }

                if (request instanceof MoveProjectBackRequest) {
                    MoveProjectBackRequest backRequest = (MoveProjectBackRequest) request;
                    moveProjectBack(backRequest.projectId, backRequest.position);
                }
            }
            // Cleared only after the loop, so every queued request has been sent before the list
            // is emptied.
            pendingRequests.clear();
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The framework calls this when the service's process goes away, not on unbind. From then
        // on, requests queue again until the next onServiceConnected replays them.
        bound = false;
    }

    public void removeUser(String projectId, List<String> userIdList) {
        if (bound) {
            sharedProjectService.removeUser(projectId, userIdList, sessionId);
        } else {
            RemoveUserSharedServiceRequest removeUserRequest = new RemoveUserSharedServiceRequest(projectId, userIdList);
            this.pendingRequests.add(removeUserRequest);
        }
    }

    /**
     * Carries no arguments, so its queued request holds no data. Two calls made before binding
     * queue two objects and replay as two getProjectList calls.
     */
    public void getProjectList() {
        if (bound) {
            sharedProjectService.getProjectList(sessionId);
        } else {
            GetProjectListSharedServiceRequest getProjectListRequest = new GetProjectListSharedServiceRequest();
            this.pendingRequests.add(getProjectListRequest);
        }
    }

    public void getStateInterval(String projectId) {
        if (bound) {
            sharedProjectService.getStateInterval(projectId, sessionId);
        } else {
            GetStateIntervalRequest getStateIntervalRequest = new GetStateIntervalRequest(projectId);
            this.pendingRequests.add(getStateIntervalRequest);
        }
    }

    /**
     * getState and getStateInterval queue separate request types, so both kinds can wait side by
     * side and each replays as its own call.
     */
    public void getState(String projectId) {
        if (bound) {
            sharedProjectService.getState(projectId, sessionId);
        } else {
            GetStateRequest getStateRequest = new GetStateRequest(projectId);
            this.pendingRequests.add(getStateRequest);
        }
    }

    public void getSingleProject(String projectId) {
        if (bound) {
            sharedProjectService.getSingleProject(projectId, sessionId);
        } else {
            GetSingleProjectSharedServiceRequest getSingleProjectRequest = new GetSingleProjectSharedServiceRequest(projectId);

            this.pendingRequests.add(getSingleProjectRequest);
        }
    }

    public void createProject(String projectName, List<String> userList, List<String> files) {

        if (bound) {
            sharedProjectService.createProject(projectName, userList, files, sessionId);
        } else {
            CreateProjectSharedServiceRequest createProjectRequest = new CreateProjectSharedServiceRequest(projectName, userList, files);

            this.pendingRequests.add(createProjectRequest);
        }
    }

    public void renameProject(String projectId, String newName) {

        if (bound) {
            sharedProjectService.renameProject(projectId, newName, sessionId);
        } else {
            RenameProjectSharedServiceRequest renameProjectRequest = new RenameProjectSharedServiceRequest(projectId, newName);

            this.pendingRequests.add(renameProjectRequest);
        }
    }

    public void deleteProject(String projectId, boolean removeFiles) {

        if (bound) {
            sharedProjectService.deleteProject(projectId, removeFiles, sessionId);
        } else {
            DeleteProjectSharedServiceRequest deleteProjectRequest = new DeleteProjectSharedServiceRequest(projectId, removeFiles);

            this.pendingRequests.add(deleteProjectRequest);
        }
    }

    public void moveProjectBack(String projectId, int position) {
        if (bound) {
            sharedProjectService.moveProjectBack(projectId, position, sessionId);
        } else {
            pendingRequests.add(new MoveProjectBackRequest(projectId, position));
        }
    }

    /**
     * Marker type with no methods; onServiceConnected tells queued requests apart only by their
     * concrete class.
     */
    private interface SharedServiceRequest {
    }

    /**
     * Request classes like this one are non-static inner classes, so every queued request also
     * holds a reference to this manager.
     */
    private class GetProjectListSharedServiceRequest implements SharedServiceRequest {

    }

    private class GetSingleProjectSharedServiceRequest implements SharedServiceRequest {
        public String projectId;

        public GetSingleProjectSharedServiceRequest(String projectId) {
            this.projectId = projectId;
        }
    }

    private class CreateProjectSharedServiceRequest implements SharedServiceRequest {
        public String projectName;
        public List<String> users;
        public List<String> files;

        public CreateProjectSharedServiceRequest(String projectName, List<String> users, List<String> files) {
            this.projectName = projectName;
            this.users = users;
            this.files = files;
        }
    }

    private class RenameProjectSharedServiceRequest implements SharedServiceRequest {
        public String newName;
        public String projectId;

        public RenameProjectSharedServiceRequest(String projectId, String newName) {
            this.projectId = projectId;
            this.newName = newName;
        }
    }

    private class DeleteProjectSharedServiceRequest implements SharedServiceRequest {
        public boolean removeFiles;
        public String projectId;

        public DeleteProjectSharedServiceRequest(String projectId, boolean removeFiles) {
            this.projectId = projectId;
            this.removeFiles = removeFiles;

        }
    }

    /**
     * Holds the project id and user id list of an addUser call made before the connection; replay
     * reads them back field by field.
     */
    private class AddUserSharedServiceRequest implements SharedServiceRequest {
        public String projectId;
        public List<String> userIds;

        public AddUserSharedServiceRequest(String projectId, List<String> userIds) {
            this.projectId = projectId;
            this.userIds = userIds;
        }
    }

    private class RemoveUserSharedServiceRequest implements SharedServiceRequest {
        public String projectId;
        public List<String> userIds;

        public RemoveUserSharedServiceRequest(String projectId, List<String> userIds) {
            this.projectId = projectId;
            this.userIds = userIds;
        }
    }

    /**
     * Holds a Path together with an expiry value given as a long.
     */
    private class GetPublicLinkRequest implements SharedServiceRequest {
        public Path path;
        public long expiryTime;

        public GetPublicLinkRequest(Path path, long expiryTime) {

            this.path = path;
            this.expiryTime = expiryTime;
        }
    }

    private class MoveProjectRequest implements SharedServiceRequest {
        public String projectId;

        public MoveProjectRequest(String projectId) {
            this.projectId = projectId;
        }
    }

    private class GetStateRequest implements SharedServiceRequest {
        public String projectId;

        public GetStateRequest(String projectId) {
            this.projectId = projectId;
        }
    }

    private class GetStateIntervalRequest implements SharedServiceRequest {
        public String projectId;

        public GetStateIntervalRequest(String projectId) {
            this.projectId = projectId;
        }
    }

    private class RemoveMyselfRequest implements SharedServiceRequest  {
        public String projectId;

        public RemoveMyselfRequest(String projectId) {
            this.projectId = projectId;
        }
    }

    private class ResendInviteRequest implements SharedServiceRequest  {
        public String userId;

        public ResendInviteRequest(String userId) {
            this.userId = userId;
        }
    }

    /**
     * Stores both arguments of moveProjectBack so the replay passes the same position. That int is
     * taken as given, with no range check here.
     */
    private class MoveProjectBackRequest implements SharedServiceRequest  {
        public String projectId;
        public int position;

        public MoveProjectBackRequest(String projectId, int position) {
            this.projectId = projectId;
            this.position = position;
        }
    }
}
