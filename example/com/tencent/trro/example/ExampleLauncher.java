/*
 * A JUnit test under Robolectric drives the example end to end. It registers a fake back camera
 * before the activity exists, builds the activity through its full setup, and delivers the
 * surface-available callbacks a real window would send. It then idles the main looper until the
 * field side reports control data or the retry budget runs out. Finally it prints the log and
 * walks the activity through pause, stop and destroy.
 */
package com.tencent.trro.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Hosts ExampleActivity in Robolectric: gives the device a camera, reports the render views'
 * surface textures available as the window system would, lets the main looper run, prints what the
 * listeners heard and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Camera "0" faces back and offers a PRIVATE 640x360 output. This matches the back-camera
        // 640x360 stream that ExampleActivity asks for.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCamera = Shadow.extract(camera);
        shadowCamera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowCamera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 360)).build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", camera);

        // setup runs the activity through create, start and resume, so onCreate has already
        // started both sides here.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        // Running queued main-thread work first lets anything posted during setup finish before
        // the surfaces are reported.
        shadowOf(Looper.getMainLooper()).idle();
        reportSurfaces(activity.getWindow().getDecorView());
        // At most 200 rounds of idling plus a 10 ms sleep, about 2 s of sleeping in all. The loop
        // ends early once any heard line contains "control data".
        for (int i = 0; i < 200 && activity.heard.stream().noneMatch(line -> line.contains("control data")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        activity.heard.forEach(System.out::println);
        controller.pause().stop().destroy();
    }

    /**
     * Depth-first walk of the view tree. Each TextureView gets a new SurfaceTexture, and its
     * listener is called with the view's current size as if the surface had just become available.
     * A TextureView with no listener set throws here.
     */
    static void reportSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            SurfaceTexture texture = new SurfaceTexture(0);
            textureView.setSurfaceTexture(texture);
            textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                reportSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
