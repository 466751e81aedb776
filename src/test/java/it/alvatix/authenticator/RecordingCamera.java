/*
 * Replaces Robolectric's Camera.open so that the static field last keeps the camera opened most
 * recently, otherwise delegating to ShadowCamera.open. ScanTest uses it to feed preview frames to
 * that camera and to check that the camera was released.
 */
package it.alvatix.authenticator;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, remembering the one the app opened so that a test can deliver its frames. */
@Implements(Camera.class)
public class RecordingCamera extends ShadowCamera {
    /**
     * Static, so it keeps the previous test's camera until the next open overwrites it.
     */
    public static Camera last;

    @Implementation
    protected static Camera open(int cameraId) {
        return last = ShadowCamera.open(cameraId);
    }
}
