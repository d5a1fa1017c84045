/*
 * Overlays a back-camera CameraX preview on the Capacitor web view at a position and size given in
 * dp from JavaScript, captures single frames and runs ML Kit Latin text recognition on them.
 * startCamera inflates the scanner layout on the UI thread, adds it to the web view and binds
 * Preview and ImageCapture to the activity lifecycle; changePosition and takeImage then rely on
 * the binding and imageCapture fields it leaves behind. stopCamera unbinds and clears those
 * fields, so the next start binds again. requestPermissionsCustom parks its call until
 * handleRequestPermissionsResult resolves it with a numeric status.
 */
package dk.solnetra.drb.scanner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import dk.solnetra.drb.plain.R;
import dk.solnetra.drb.plain.databinding.CameraPreviewBinding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;

import androidx.camera.lifecycle.ProcessCameraProvider;

/**
 * Declaring CAMERA with this request code routes the outcome of pluginRequestPermission back into
 * handleRequestPermissionsResult.
 */
@NativePlugin(
        permissions = {
                Manifest.permission.CAMERA
        },
        requestCodes = {CameraPreview.CAMERA_PERMISSION_REQUEST_CODE}
)

public class CameraPreview extends Plugin {

    protected final static int CAMERA_PERMISSION_REQUEST_CODE = 12345;

    // Last position and size in dp, set by startCamera or changePosition and turned into pixels by
    // dpToPixels when applied.
    private int y,height,positionX,width;
    // requestPermissionsCall is kept until the permission dialog answers, since the result arrives
    // in a separate callback.
    private PluginCall startCameraCall,requestPermissionsCall;
    // showRequestPermissionRationale is read before the dialog; isActive becomes true after a
    // fresh bind and false when stopCamera removes the view.
    private boolean showRequestPermissionRationale,isActive;
    private PreviewView previewView;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ProcessCameraProvider cameraProvider;
    private Preview preview;
    // A non-null imageCapture means the use cases are bound; startCamera and takeImage both branch
    // on it.
    private ImageCapture imageCapture;
    private Camera camera;
    private String imageEncodedToBase64,recText;
    // Binding of the inflated scanner layout; each startCamera replaces it.
    private CameraPreviewBinding binding;
    private OrientationEventListener orientationEventListener;

    //Convert a size from dp to pixels
    private int convertDpToPixel(float dp){
        // Scales by densityDpi/160 and truncates, e.g. 30 dp at 480 dpi gives 30 * 3 = 90 px.
        int density = getActivity().getResources().getDisplayMetrics().densityDpi;
        return  (int) (dp * (density / 160f));
    }

    // Runs on the main executor from startCamera's provider listener, after previewView has been
    // set.
    void bindPreview(ProcessCameraProvider cameraProvider) {
        this.cameraProvider = cameraProvider;

        preview = new Preview.Builder().build();
        CameraSelector cameraSelector =
                new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();
        // Size.parseSize accepts '*' as separator, so this asks for 480 by 640.
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetResolution(Size.parseSize("480*640"))
                .build();

        // Tying the use cases to the activity lifecycle lets CameraX pause and resume the camera
        // with the activity.
        camera = cameraProvider.bindToLifecycle(getActivity(),cameraSelector,imageCapture,preview);
        // The surface provider is taken from the current previewView, so the stream renders into
        // the view inflated by the latest start.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // set onClickListeners that close the scanner through a js event
        gotoManualInputOnClickListeners();
    }

    @PluginMethod()
    public void changePosition(PluginCall call) {
        Log.i("rot","changed called");
        // This needs startCamera to have run first, because it uses the binding created there.
        // Missing values default to 0, and the size is applied as startCamera applies it.
        positionX = (int)Double.parseDouble(call.getString("x", "0"));
        // Values are parsed as doubles and truncated, so "12.7" becomes 12; a non-numeric string
        // throws NumberFormatException.
        y = (int)Double.parseDouble(call.getString("y", "0"));
        width = (int)Double.parseDouble(call.getString("width", "0"));
        height = (int)Double.parseDouble(call.getString("height", "0"));

        binding.getRoot().setX(dpToPixels(positionX));
        binding.getRoot().setY(dpToPixels(y));
        getActivity().runOnUiThread(() -> {
            ViewGroup.LayoutParams size = binding.getRoot().getLayoutParams();
            // A width of 0 or less fills the parent, while height is always used as given, e.g.
            // width 0 and height 300 give a full-width view 300 dp high.
            size.width = width > 0 ? dpToPixels(width) : ViewGroup.LayoutParams.MATCH_PARENT;
            size.height = dpToPixels(height);
            binding.getRoot().setLayoutParams(size);
            // Restores visibility, since the orientation listener hides the preview on rotation.
            binding.getRoot().setVisibility(View.VISIBLE);
            call.resolve();
        });
    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as when the request is cancelled, falls into the denied
            // branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermissionsCall.resolve(new JSObject().put("permissions", 1));
            } else {
                // Status 3 means denied while a rationale applies, either read now or before the
                // dialog; 0 means denied with neither.
                if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || showRequestPermissionRationale) {
                    requestPermissionsCall.resolve(new JSObject().put("permissions", 3));
                } else {
                    requestPermissionsCall.resolve(new JSObject().put("permissions", 0));
                }
            }
        }
    }

    //isActive is a helper method to check whether the camera is active or disabled.
    //If it is active it will return true.
    @PluginMethod()
    public void isActive(PluginCall call){
        // Resolves the current flag without touching the camera.
        call.resolve(new JSObject().put("cameraIsActive", isActive));
    }

    //Returns the text recognized from the last image taken with the camera.
    @PluginMethod()
    public void recText(PluginCall call){
        // Holds the text of the last successful recognition; before any, the field is still null.
        call.resolve(new JSObject().put("recText",recText));
    }

    @PluginMethod()
    public void requestPermissionsCustom(PluginCall call) {
        // Read before the request so the result handler can combine it with the value read after
        // the dialog closes.
        showRequestPermissionRationale = getActivity().shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        requestPermissionsCall = call;
        if (hasRequiredPermissions()) {
            requestPermissionsCall.resolve(new JSObject().put("permissions", 1));
        } else {
            // Status 1 is resolved at once when the permission is already held; otherwise the
            // answer comes through handleRequestPermissionsResult.
            pluginRequestPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    //Starts the camera preview at the given coordinates and size
    @PluginMethod
    public void startCamera(PluginCall call) {
        startCameraCall = call;

        // TextUtils.isEmpty treats null as empty, so missing or blank values become "0".
        String posX = !TextUtils.isEmpty(startCameraCall.getString("x")) ? startCameraCall.getString("x") : "0";
        String posY = !TextUtils.isEmpty(startCameraCall.getString("y")) ? startCameraCall.getString("y") : "0";
        String h = !TextUtils.isEmpty(startCameraCall.getString("height")) ? startCameraCall.getString("height") : "0";
        String w = !TextUtils.isEmpty(startCameraCall.getString("width")) ? startCameraCall.getString("width") : "0";
        positionX = (int) Double.parseDouble(posX);
        y = (int) Double.parseDouble(posY);
        height = (int) Double.parseDouble(h);
        width = (int) Double.parseDouble(w);

        // PreviewView may only be created on the main thread.
        getActivity().runOnUiThread(() -> {
        // A preview from an earlier start is replaced, not left behind.
        if (binding != null) bridge.getWebView().removeView(binding.getRoot());
        LayoutInflater myInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent nothing is attached here; the root is added to the web view below.
        binding = DataBindingUtil.inflate(myInflater,R.layout.view_scanner,null,true);
        previewView = binding.previewView;

        //Set initial position of the camera preview.
        binding.getRoot().setX(dpToPixels(positionX));
        binding.getRoot().setY(dpToPixels(y));

        //Dynamically changes the size of camera.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width > 0 ? dpToPixels(width) : ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(height));
        // Same sizing rule as changePosition: width above 0 is converted, otherwise MATCH_PARENT.
        binding.getRoot().setLayoutParams(layoutParams);

        //Show the CameraPreview on the screen.
        bridge.getWebView().addView(binding.getRoot());
        });

    // The camera is bound only when no capture use case exists. stopCamera clears imageCapture, so
    // the next start binds again; a start while bound hands the bound preview to the new view.
    if (imageCapture == null) {
        // The provider arrives asynchronously; the listener runs on the main looper.
        cameraProviderFuture = ProcessCameraProvider.getInstance(getActivity());
        cameraProviderFuture.addListener(() -> {
            try {
                // The inflate runnable was queued on the main looper first, or ran at once if
                // already on it, so binding and previewView are set before bindPreview reads them.
                bindPreview(cameraProviderFuture.get());
                isActive = true;
                call.resolve(new JSObject().put("startCamera", "done"));
            } catch (ExecutionException | InterruptedException e) {
                // Interruption or a failed provider future rejects with the exception message;
                // isActive stays unchanged.
                call.reject(e.getMessage());
            }
        }, ContextCompat.getMainExecutor(getActivity()));
    } else {
        getActivity().runOnUiThread(() -> {
            // Hands the already bound preview to the newly inflated view and rewires its buttons,
            // without rebinding the camera.
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            gotoManualInputOnClickListeners();
            call.resolve(new JSObject().put("startCamera", "done"));
        });
    }

        //Hides the camera preview when the display rotation changes.
        if (orientationEventListener != null) orientationEventListener.disable();
        orientationEventListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
            // Display rotation as a Surface constant, captured when the listener is built.
            int mLastRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            @Override
            public void onOrientationChanged(int i) {
                // The sensor angle i is ignored; only a change in display rotation counts, so
                // small tilts do nothing.
                int currentRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                if (mLastRotation != currentRotation) {
                    mLastRotation = currentRotation;
                    // The view stays hidden until changePosition makes it visible again.
                    binding.getRoot().setVisibility(View.GONE);
                }
            }
        };
        orientationEventListener.enable();
    }

    //Remove and shut down the camera and it's components.
    @PluginMethod()
    public void stopCamera(PluginCall call) {
        // This runs on the UI thread because it removes a view from the web view. isActive is
        // cleared only when that view exists; the call is resolved either way.
        getActivity().runOnUiThread(() -> {
            // Clearing imageCapture makes the next startCamera bind afresh and makes takeImage
            // reject.
            imageCapture = null;
            preview = null;
            cameraProviderFuture = null;
            camera = null;
            // cameraProvider itself is kept; unbindAll stops both use cases.
            if (cameraProvider != null) cameraProvider.unbindAll();
            if (bridge.getWebView() != null && binding != null && binding.getRoot() != null) {
                bridge.getWebView().removeView(binding.getRoot());
                isActive = false;
            }
            if (call != null) call.resolve();
            // Disabling the listener stops rotation changes from touching the removed view.
            if (orientationEventListener != null) orientationEventListener.disable();
        });
    }

    private int dpToPixels(float dp) {
        // Uses the float density from display metrics and truncates, e.g. 100 dp at density 2.75
        // gives 275 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
    }

    private String saveBitmapToCache(PluginCall call, Bitmap finalBitmap) {
        // A fixed file name, so each save overwrites the previous image in the cache directory.
        File myDir = new File(getActivity().getCacheDir(), "tempImage");
        try {
            FileOutputStream out = new FileOutputStream(myDir);
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            // The call is rejected on an exception, and the path is returned in either case.
            call.reject(e.getMessage());
        }
        return myDir.getAbsolutePath();
    }

    //Crops image around the cameraCutout view
    private Bitmap cropImageToCameraCutout(Bitmap image, View root, View bfuOuterLayout) {
        int rootHeight = root.getHeight();
        int rootWidth = root.getWidth();
        int bfuHeight = bfuOuterLayout.getHeight();
        int bfuWidth = bfuOuterLayout.getWidth();
        int bfuX = bfuOuterLayout.getLeft();
        // The crop starts 30 dp below the cutout's top edge.
        int extraOffsetY = convertDpToPixel(30f);
        int bfuY = bfuOuterLayout.getTop() + extraOffsetY;

        int imageHeight = image.getHeight();
        int imageWidth = image.getWidth();

        // View pixels are scaled to image pixels by multiplying before dividing, keeping integer
        // precision; e.g. root 1080 wide, image 480 wide, cutout width 864 gives 384.
        int newWidth =  (bfuWidth * imageWidth)/rootWidth;
        // The crop height is a fixed 400 image pixels, not scaled from the cutout.
        int newHeight = 400;

        int newX = (bfuX* imageWidth)/rootWidth;
        // E.g. cutout top 600 plus 90 px offset in a 1920-high root on a 640-high image gives 690
        // * 640 / 1920 = 230; 230 + 400 must not exceed the image height or createBitmap throws.
        int newY =(bfuY*imageHeight)/rootHeight;

        return Bitmap.createBitmap(image, newX, newY, newWidth, newHeight);// in pixels
    }

    //Converts an image from bitmap to string encoded in b64
    private String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks into the output.
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    //Adds onClickListeners to the 3 elements that allows going to "Going to manual input" from camera screen.
    private void gotoManualInputOnClickListeners(){
        // One listener serves all three views and only raises the window event; the camera keeps
        // running until JavaScript calls stopCamera.
        View.OnClickListener l = view -> bridge.triggerWindowJSEvent("closeScanner");
        binding.manualInputButton.setOnClickListener(l);
        binding.manualInputLabel.setOnClickListener(l);
        binding.manualInputIcon.setOnClickListener(l);
    }

    @PluginMethod
    public void takeImage(PluginCall call){
        // Cleared at the start of each capture.
        imageEncodedToBase64 = "";
        if (imageCapture == null) {
            call.reject("Camera is not started");
            return;
        }
        // Setting the current display rotation makes the capture report rotation degrees relative
        // to how the screen is held.
        imageCapture.setTargetRotation(getActivity().getWindowManager().getDefaultDisplay().getRotation());

        // Callbacks run on the main thread, so the call is resolved or rejected there.
        imageCapture.takePicture(ContextCompat.getMainExecutor(getActivity()), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                Bitmap bm = imageProxyToBitmap(image);

                //rotation of the captured image, used to rotate the bitmap before text recognition
                Matrix rotationMatrix = new Matrix();
                int rotation = image.getImageInfo().getRotationDegrees();
                switch (rotation) {
                    case Surface.ROTATION_0:
                        rotationMatrix.postRotate(Surface.ROTATION_0);
                        break;
                    case Surface.ROTATION_90:
                        rotationMatrix.postRotate(90);
                        break;
                    case Surface.ROTATION_180:
                        rotationMatrix.postRotate(180);
                        break;
                    case Surface.ROTATION_270:
                        rotationMatrix.postRotate(270);
                        break;
                }

                //bm is rotated
                Bitmap bmRotateBitmap = Bitmap.createBitmap(bm, 0, 0,
                        bm.getWidth(), bm.getHeight(),
                        rotationMatrix, true);
                InputImage inputImage = InputImage.fromBitmap(bmRotateBitmap, rotation);


                // Recognition runs asynchronously; the call is resolved only when it succeeds or
                // rejected when it fails.
                TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                recognizer.process(inputImage).addOnSuccessListener(visionText -> {
                    // Stored so recText can return it later without a new capture.
                    recText = visionText.getText();
                    call.resolve(new JSObject().put("result", recText));
                }).addOnFailureListener(e -> {
                    call.reject(e.getMessage());
                });
                // The base implementation closes the ImageProxy, which is done only after the
                // bitmap was decoded from its buffer.
                super.onCaptureSuccess(image);
            }

            @Override
            public void onError(ImageCaptureException exception) {
                super.onError(exception);
                // Capture failures reject with the exception message, so no recognition runs.
                call.reject((exception.getMessage()));
            }
        });
    }

    private Bitmap imageProxyToBitmap(ImageProxy image) {
        // In-memory ImageCapture results are JPEG by default, with the encoded bytes in the single
        // plane 0.
        ByteBuffer buff = image.getPlanes()[0].getBuffer();
        // Rewinding resets the buffer position so the whole JPEG is copied; capacity is taken as
        // its length.
        buff.rewind();
        byte[] buffer = new byte[buff.capacity()];
        buff.get(buffer);
        // decodeByteArray returns null when the bytes cannot be decoded.
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    }
}
