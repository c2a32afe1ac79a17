package com.vellevio.commons.utils.RuntimePermission;

/**
 * PermissionRequestResultEvent. Is sent by an EventBus, when a permission request has finished,
 * returning the request result values
 */
public class PermissionRequestResultEvent {

    /**
     * permissions[i] pairs with grantResults[i]. Arrays are kept exactly as passed to the
     * constructor or setters.
     */
    private String[] permissions;
    private int[] grantResults;
    private int requestCode;


    //Constructor with all arguments
    public PermissionRequestResultEvent(String[] permissions, int[] grantResults, int requestCode) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public void setRequestCode(int requestCode)
    {
        this.requestCode = requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public int[] getGrantResults() {
        return grantResults;
    }

    public void setGrantResults(int[] grantResults) {
        this.grantResults = grantResults;
    }
}
