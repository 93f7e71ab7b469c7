package com.mivevex.trackfast.camera;

import com.mivevex.cameralib.Camera;

/**
 * The remote snapshot screen that TrackRMainActivity opens on Android Q and later; it is the
 * camera library's screen.
 */
public class CameraActivity extends Camera {
}
