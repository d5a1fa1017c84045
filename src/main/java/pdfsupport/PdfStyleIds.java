package pdfsupport;

import dk.solnetra.drb.plain.R;

/**
 * The PDF dialog's full-screen theme, which also holds its window animations.
 */
public abstract class PdfStyleIds {
  public static int styleId = R.style.PdfDialog;
}
