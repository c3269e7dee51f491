// Stand-in for the device's Widevine DRM (android.media.MediaDrm), a Robolectric shadow.
// The device unique id is the UTF-8 bytes of the system property widevine.device.id; with none set,
// the device has no Widevine and the constructor throws UnsupportedSchemeException.
package com.welrovo.stubs;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {

    private static final UUID WIDEVINE_UUID = new UUID(0xedef8ba979d64aceL, 0xa3c827dcd51d21edL);

    private byte[] deviceUniqueId;

    @Implementation
    protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
        String id = System.getProperty("widevine.device.id");
        if (id == null || !WIDEVINE_UUID.equals(uuid)) {
            throw new UnsupportedSchemeException("no DRM scheme " + uuid + " on this device");
        }
        deviceUniqueId = id.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected byte[] getPropertyByteArray(String propertyName) {
        if (!MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(propertyName)) {
            throw new IllegalArgumentException("unknown property " + propertyName);
        }
        return deviceUniqueId.clone();
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void release() {
    }
}
