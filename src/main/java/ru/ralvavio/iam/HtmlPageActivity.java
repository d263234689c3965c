/*
 * Displays a web page: onCreate loads the URL from PARAM_URL into the WebView and enables up
 * navigation in the action bar.
 */
package ru.ralvavio.iam;

import android.os.Bundle;
import android.webkit.WebView;

import roboguice.inject.InjectView;

public class HtmlPageActivity extends IamActivity {

  public static final String PARAM_URL = "PARAM_URL";
  public static final String PARAM_TITLE = "PARAM_TITLE";

  @InjectView (R.id.webView)
  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.html_page_activity);

    ab.setDisplayShowHomeEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayUseLogoEnabled(true);

    String url = getIntent().getStringExtra(PARAM_URL);
    String title = getIntent().getStringExtra(PARAM_TITLE);

    webView.loadUrl(url);

    // Without a title extra, the activity keeps its default title.
    if (title != null) {
      setTitle(title);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected boolean actionBarNotifications() {
    return true;
  }
}
