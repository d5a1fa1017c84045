/*
 * Holds typed references to the scanner layout's camera preview and to its manual-input button,
 * label and icon. Each one is looked up once by id when the binding is built, and
 * ViewScannerBinding supplies the binding behaviour.
 */
package dk.solnetra.drb.plain.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import dk.solnetra.drb.plain.R;

/**
 * Binding of the scanner layout (view_scanner.xml): the camera preview and the three views that
 * lead to manual input.
 */
public abstract class CameraPreviewBinding extends ViewDataBinding {
    @NonNull
    public final PreviewView previewView;
    @NonNull
    public final Button manualInputButton;
    @NonNull
    public final TextView manualInputLabel;
    @NonNull
    public final ImageView manualInputIcon;

    /**
     * The 0 passed to ViewDataBinding is the number of observable local fields, and this layout
     * has none. The four views are then taken from root by their ids.
     */
    protected CameraPreviewBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        this.previewView = root.findViewById(R.id.preview_view);
        this.manualInputButton = root.findViewById(R.id.manual_input_button);
        this.manualInputLabel = root.findViewById(R.id.manual_input_label);
        this.manualInputIcon = root.findViewById(R.id.manual_input_icon);
    }
}
