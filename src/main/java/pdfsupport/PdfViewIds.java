package pdfsupport;

import dk.solnetra.drb.plain.R;

/**
 * Resource ids of the PDF dialog's title, cancel and share controls, the proxy and its PDFView.
 */
public abstract class PdfViewIds {
  public static int titleId = R.id.pdf_title;
  public static int cancelBtnId = R.id.pdf_cancel;
  public static int shareBtnId = R.id.pdf_share;
  public static int pdfViewProxyId = R.id.pdf_view_proxy;
  public static int pdfViewId = R.id.pdf_view;
}
