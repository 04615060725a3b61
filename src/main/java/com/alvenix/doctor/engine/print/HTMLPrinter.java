package com.alvenix.doctor.engine.print;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * HTMLPrinter prints HTML content through a hidden WebView.
 */
public class HTMLPrinter {

  // Keep out a reference to our initiating Activity:
  private Activity mActivity;

  // Keep out a reference to our temporary WebView - we don't want it garbage
  // collected before its print job is completed!
  private WebView mWebView;

  /**
   * We need a reference to our parent activity.
   */
  public HTMLPrinter(Activity activity) {
    // The Activity is the context for the WebView and the source of the print service.
    mActivity = activity;
  }

  /**
   * Load the chosen content (HTML) into a hidden WebView. This WebView's
   * content will then be sent to the printer.
   */
  public void print(String htmlDocument) {
    // A WebView must be created on the UI thread, so print must be called there.
    WebView webView = new WebView(mActivity);
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load any link itself instead of handing it to another
        // app.
        return false;
      }

      /**
       * When finished loading the HTML content into the WebView, we can get a
       * reference to that WebView's PrintDocumentAdapter and send it to the
       * printer to be printed!
       */
      @Override
      public void onPageFinished(WebView view, String url) {
        createWebPrintJob(view);
        // Once the adapter has gone to PrintManager, this class no longer needs to hold the
        // WebView.
        mWebView = null;
      }
    });

    // The asset base URL lets relative stylesheet and image paths in the HTML resolve from the
    // app's assets.
    webView.loadDataWithBaseURL("file:///android_asset/", htmlDocument, "text/HTML", "UTF-8", null);

    // Keep a reference to WebView object until you pass the PrintDocumentAdapter
    // to the PrintManager
    mWebView = webView;
  }

  /**
   * Start creating the print job.
   */
  private void createWebPrintJob(WebView webView) {

    // Get a PrintManager instance
    PrintManager printManager = (PrintManager)mActivity.getSystemService(Context.PRINT_SERVICE);

    // Get a print adapter instance
    PrintDocumentAdapter printAdapter = null;
    // The overload that takes a document name exists from API 21. Older versions use the
    // no-argument form.
    if (Build.VERSION.SDK_INT >= 21) {
      printAdapter = webView.createPrintDocumentAdapter("Prescription");
    } else {
      printAdapter = webView.createPrintDocumentAdapter();
    }

    // Create a print job with name and adapter instance
    String jobName = "Prescription";
    // Default attributes leave paper size and orientation to the system print dialog.
    printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
  }
}
