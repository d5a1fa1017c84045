package res;

import dk.solnetra.drb.plain.R;

/**
 * Scanner layout inflated by CameraPreview through data binding.
 */
public abstract class ViewIds {
  public static int camera_preview = R.layout.view_scanner;
}
