// Stand-in for org.matrix.androidsdk.crypto.model.rest.DeleteDeviceAuth (Matrix Android SDK, not
// served here): the password stage of the user-interactive auth that deleting a device needs.
package org.matrix.androidsdk.crypto.model.rest;

public class DeleteDeviceAuth {
    public String type;
    public String session;
    public String user;
    public String password;
}
