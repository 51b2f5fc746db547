// Stand-in for org.matrix.androidsdk.crypto.model.rest.DevicesListResponse (Matrix Android SDK, not
// served here): the reply of GET /devices.
package org.matrix.androidsdk.crypto.model.rest;

import java.util.ArrayList;
import java.util.List;

public class DevicesListResponse {
    public List<DeviceInfo> devices = new ArrayList<>();
}
