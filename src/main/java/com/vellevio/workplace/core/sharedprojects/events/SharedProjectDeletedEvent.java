package com.vellevio.workplace.core.sharedprojects.events;

/**
 * EventBus message telling that a shared project no longer exists, so lists can drop it by its
 * guid.
 */
public class SharedProjectDeletedEvent
{
    private String projectId;

    public SharedProjectDeletedEvent(String projectId)
    {
        this.projectId = projectId;
    }

    public String getProjectId()
    {
        return projectId;
    }
}
