package agenda;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import pl.bramevex.euromit2023.R;

/**
 * Fragment with embedded chat for meeting rooms.
 */
public class ChatFragment extends Fragment {

	private String nickname;
	private String uuid;
	private String type;
	private int congressId;
	private int roomId;
	private String language;
	/**
	 * Used as the autoscroll parameter when the screen size cannot be read.
	 */
	private int scrollHeight = 300;  // default value if we are not able to compute it
	private WebView webView;
	private ProgressBar progressBar;

	/**
	 * Method of parameter constructor.
	 */
	public static ChatFragment newInstance(String nickname, String uuid, int congressId, String type, int roomId) {
		// Return a new instance of ChatFragment parametrized with a nickname, uuid, congress id, type and room id.
		ChatFragment f = new ChatFragment();
		Bundle args = new Bundle();

		args.putString("nickname",  nickname);
		args.putString("uuid",      uuid);
		args.putInt(   "congressid",congressId);
		args.putString("type",      type);
		args.putInt(   "roomid",    roomId);

		f.setArguments(args);   // parametrize the fragment with the arguments bundle
		return f;
	}

	/**
	 * Computes desired web view scroll height as half of the screen height.
	 */
	private void computeScrollHeight() {
		try {
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// Half the screen height in pixels, so a 1920-pixel-tall display gives 960.
			scrollHeight = size.y / 2;
		} catch (Exception e) {}
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string.
	 */
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are escaped first, so the backslashes added for quotes are not doubled
		// again; "a'b" becomes "a\'b".
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Called when the Fragment is created for the first time. We initialize attributes with arguments .
	 *
	 * @param savedInstanceState Supplied saved instance state.
	 * @see androidx.fragment.app.Fragment#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Each missing key keeps its default: null for strings, 0 for ints.
		if (args != null && !args.isEmpty()) {
			if (args.containsKey("nickname")) {
				nickname = args.getString("nickname");
			}
			if (args.containsKey("uuid")) {
				uuid = args.getString("uuid");
			}
			if (args.containsKey("congressid")) {
				congressId = args.getInt("congressid");
			}
			if (args.containsKey("type")) {
				type = args.getString("type");
			}
			if (args.containsKey("roomid")) {
				roomId = args.getInt("roomid");
			}
		}
	}

	/**
	 * We set up the views of the Fragment and return the whole Fragment layout.
	 *
	 * @param savedInstanceState Supplied saved instance state.
	 * @see androidx.fragment.app.Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rv = inflater.inflate(R.layout.chat_fragment, container, false);

		progressBar = (ProgressBar)rv.findViewById(R.id.chat_progress_large);

		webView = (WebView)rv.findViewById(R.id.chat_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every page load, including reloads on each resume; the values are
				// escaped because they are placed inside single-quoted JS string literals. Null
				// values become the text "null".
				String jsQuery = "javascript:initChatroom('" + escapeJs(nickname) + "','" + escapeJs(uuid) + "','');";
				view.loadUrl(jsQuery);
				// Runs after every finished page, pairing with onPageStarted, which hides the web
				// view while loading.
				progressBar.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap facIcon) {
				super.onPageStarted(view, url, facIcon);
				progressBar.setVisibility(View.VISIBLE);
				view.setVisibility(View.GONE);
			}

		});
		return rv;
	}

	/**
	 * When resumed, opens the chat page.
	 *
	 * @see androidx.fragment.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		computeScrollHeight();

		language = Locale.getDefault().getLanguage();
		// The page is reloaded on every resume, so the scroll height and language reflect current
		// screen and locale.
		webView.loadUrl("https://chat.meetings.example/chat/openchat/" + congressId + "/" + type + "/" + roomId +
				"?autoscroll=" + scrollHeight + "&css=mobile" + "&lang=" + language);
		webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_DOWN);
		webView.setOnTouchListener(new View.OnTouchListener() {  // takes focus on touch when it is not focused
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				// Returning false lets the WebView still get the event for its own scrolling and
				// clicks.
				return false;
			}
		});
	}

}
