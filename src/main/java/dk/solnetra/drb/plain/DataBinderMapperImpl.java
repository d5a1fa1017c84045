/*
 * Maps a single data-binding layout, view_scanner, to its generated binding class, and delegates
 * other layouts to the base adapters mapper it returns as a dependency. Layout resource ids are
 * translated to a local constant through layoutIds, and a view's tag decides whether the binding
 * can be created. getLayoutId performs the reverse lookup, from tag to layout id.
 */
package dk.solnetra.drb.plain;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import dk.solnetra.drb.plain.databinding.ViewScannerBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    final static int LAYOUT_VIEWSCANNER = 1;
    /**
     * SparseIntArray.get returns 0 for absent keys, which is why the lookups below treat only
     * positive values as known layouts.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(1);
    static {
        layoutIds.put(R.layout.view_scanner, LAYOUT_VIEWSCANNER);
    }
    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view,
                                         int layoutId) {
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_VIEWSCANNER: {
                    // The tag must match the exact string set on the inflated root; any other tag
                    // for this layout throws instead of returning null.
                    if("layout/view_scanner_0".equals(tag)) {
                        return new ViewScannerBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for view_scanner is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
                                         int layoutId) {
        // This overload only checks that the first view has a tag, and returns null for every
        // layout.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Unknown tags map to 0, meaning no layout.
        return "layout/view_scanner_0".equals(tag) ? R.layout.view_scanner : 0;
    }

    /**
     * The layout declares no binding variables.
     */
    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
