package dk.solnetra.drb.plain.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * The scanner layout's binding implementation. The layout has no binding variables, so there is
 * nothing to execute.
 */
public class ViewScannerBinding extends CameraPreviewBinding {
    public ViewScannerBinding(DataBindingComponent component, View root) {
        super(component, root);
        setRootTag(root);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
