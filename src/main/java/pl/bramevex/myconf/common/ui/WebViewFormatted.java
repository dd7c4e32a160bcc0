/*
 * WebView that shows an HTML fragment inside a fixed page template. loadFormattedText makes the
 * background transparent, wraps the fragment in a page styled with Roboto Light, and turns bare
 * URLs in the text into links. It then loads the page with no base URL and installs a client that
 * hands each clicked link to an external app through an ACTION_VIEW intent.
 */
package pl.bramevex.myconf.common.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Patterns;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.bramevex.euromit2023.R;

public class WebViewFormatted extends WebView {

	public boolean loadFormattedText(String htmlBody) {
		// set transparent background
		this.setBackgroundColor(0x00000000);

		loadHtml(buildHtmlPage(htmlBody));

		setLinkInterceptor();

		// Always returns true, whatever the load does.
		return true;
	}

	private void loadHtml(String htmlBody) {
		loadDataWithBaseURL(null, htmlBody, "text/html", "utf-8", null);
		return;
	}

	private void setLinkInterceptor() {

		this.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getContext().startActivity(i);
				} catch (ActivityNotFoundException e1) {
					Toast.makeText(
							getContext(),
							getContext().getString(R.string.activity_not_found_exception_msg),
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}
				// Returning true stops the WebView from loading the URL itself, even when no app
				// could open it or the intent failed.
				return true;
			}
		});
	}

	private String linkifyText(String body) {
		// A null body gives an empty page body rather than the text "null".
		if (body == null) {
			return "";
		}

		Pattern pattern = Pattern.compile("(?is:<a\\b.*?</a>)|<[^>]*>|(?:"
				+ Patterns.WEB_URL.pattern() + ")");

		Matcher matcher = pattern.matcher(body);
		// Existing anchors and tags are matched first and kept as they are, so only URLs in the
		// text are wrapped.
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String found = matcher.group();
			String replacement = found.startsWith("<") ? found
					: "<a href=\"" + found + "\">" + found + "</a>";
			// quoteReplacement is needed because a URL containing $ or \ would otherwise be read
			// by appendReplacement as a group reference or escape.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		body = sb.toString();

		return body;
	}

	private String buildHtmlPage(String htmlBody) {
		return new StringBuilder()
				.append("<html>")
				.append("<style type=\"text/css\">@font-face {font-family: MyFont; font-style: bold; src: url(\"file:///android_asset/font/Roboto-Light.ttf\")} body { font-family: MyFont; font-size: medium; text-align: justify; color: black;}")
				.append("</style>").append("<body>")
				.append(linkifyText(htmlBody)).append("</body>")
				.append("</html>").toString();
	}

	public WebViewFormatted(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
