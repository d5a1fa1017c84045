package layoutids;

import dk.solnetra.drb.plain.R;

/**
 * Scanner layout known to the app's data-binding mapper.
 */
public abstract class ViewIds {
  public static int viewScanner = R.layout.view_scanner;
}
