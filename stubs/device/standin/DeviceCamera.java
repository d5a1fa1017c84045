/*
 * Replaces CameraX's provider and image capture so that binding only sets a flag and a picture
 * taken is the bytes of the file named by picture, wrapped in proxy objects.
 */
package standin;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's back camera behind CameraX (Robolectric shadows, named in
 * robolectric.properties): there is no camera here and camera-camera2 is not used. The provider
 * binds use cases to this one camera; a picture taken through ImageCapture is the image file that
 * {@link #picture} names (default: the system property camera.picture), delivered as the JPEG or
 * PNG bytes of one plane, as the camera does.
 */
public final class DeviceCamera {
    public static volatile String picture = System.getProperty("camera.picture");
    private static volatile boolean bound;

    private DeviceCamera() {
    }

    @Implements(ProcessCameraProvider.class)
    public static class Provider {
        @Implementation
        protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            ProcessCameraProvider provider = ReflectionHelpers.callConstructor(ProcessCameraProvider.class,
                    ClassParameter.from(ReflectionHelpers.loadClass(ProcessCameraProvider.class.getClassLoader(),
                            "androidx.camera.lifecycle.LifecycleCameraProviderImpl"), null));
            // The future is already complete here, unlike CameraX, where getInstance may finish
            // later, once the camera has been initialised.
            return Futures.immediateFuture(provider);
        }

        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            bound = true;
            // This Camera answers every method but toString with null, so getCameraControl and
            // getCameraInfo give null, unlike CameraX, which returns working objects; the use
            // cases are not attached either.
            return (Camera) Proxy.newProxyInstance(Camera.class.getClassLoader(), new Class<?>[] {Camera.class},
                    (proxy, method, args) -> method.getName().equals("toString") ? "back camera" : null);
        }

        @Implementation
        protected void unbindAll() {
            bound = false;
        }
    }

    @Implements(ImageCapture.class)
    public static class Capture {
        @Implementation
        protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
            if (!bound || picture == null) {
                executor.execute(() -> callback.onError(new ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA,
                        bound ? "No picture: set camera.picture" : "Not bound to a valid Camera", null)));
                return;
            }
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(Paths.get(picture));
            } catch (IOException e) {
                executor.execute(() -> callback.onError(new ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, e.getMessage(), e)));
                return;
            }
            ImageProxy image = image(bytes);
            executor.execute(() -> callback.onCaptureSuccess(image));
        }
    }

    private static ImageProxy image(byte[] bytes) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
        ImageProxy.PlaneProxy plane = (ImageProxy.PlaneProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(),
                new Class<?>[] {ImageProxy.PlaneProxy.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getBuffer": return ByteBuffer.wrap(bytes);
                        case "getRowStride": return 0;
                        case "getPixelStride": return 0;
                        default: return null;
                    }
                });
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(),
                new Class<?>[] {ImageInfo.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRotationDegrees": return 0;
                        case "getTimestamp": return System.nanoTime();
                        case "getFlashState": return 0;
                        default: return null;
                    }
                });
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[] {ImageProxy.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPlanes": return new ImageProxy.PlaneProxy[] {plane};
                        case "getImageInfo": return info;
                        case "getWidth": return size.outWidth;
                        case "getHeight": return size.outHeight;
                        // The format is reported as JPEG even when the file holds PNG bytes.
                        case "getFormat": return ImageFormat.JPEG;
                        case "getCropRect": return new Rect(0, 0, size.outWidth, size.outHeight);
                        case "toString": return "picture " + Arrays.hashCode(bytes);
                        default: return null;
                    }
                });
    }
}
