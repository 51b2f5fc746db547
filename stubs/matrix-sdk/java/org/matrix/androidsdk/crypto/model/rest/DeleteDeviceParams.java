// Stand-in for org.matrix.androidsdk.crypto.model.rest.DeleteDeviceParams (Matrix Android SDK, not
// served here): the body of DELETE /devices/{deviceId}.
package org.matrix.androidsdk.crypto.model.rest;

public class DeleteDeviceParams {
    public DeleteDeviceAuth auth;
}
