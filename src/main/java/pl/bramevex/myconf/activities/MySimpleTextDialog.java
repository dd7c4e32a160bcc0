/*
 * Shows a header and an HTML message, passed as "header" and "message" extras, in a window widened
 * to match its parent. The message is rendered in a WebView inside a justified, black-text body.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;

import pl.bramevex.euromit2023.R;

import app.common.AppLog;

public class MySimpleTextDialog extends Activity{

	private String header;
	private String messageText;
	private WebView messageWebView;
	private TextView headerView;
	
	private void configureWebView(View customDialogMessage) {
		
		// Looks up setLayerType on WebView by reflection and switches the view to software
		// layering only when that method exists; the background is then made fully transparent
		// (alpha 0).
		Method mLayerMethod;
		try {
			mLayerMethod = WebView.class.getMethod(
					"setLayerType", int.class, Paint.class);
		} catch (NoSuchMethodException e) {
			AppLog.error("WebView", "This implementation of WebView doesn't contain " +
					"setLayerType method");
			mLayerMethod = null;
		}
		if(mLayerMethod != null){
		customDialogMessage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		customDialogMessage.setBackgroundColor(0x00000000);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_simple_text_dialog);
		final WindowManager.LayoutParams attributes = getWindow().getAttributes();
	    attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
	    getWindow().setAttributes(attributes);
        messageWebView = (WebView) findViewById(R.id.custom_dialog_message);
		headerView = (TextView)
				findViewById(R.id.custom_dialog_header);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			if(bundle.containsKey("header"))
				header = bundle.getString("header");
			if(bundle.containsKey("message"))
				messageText = bundle.getString("message");
		}
		headerView.setText(header);
		configureWebView(messageWebView);
		// The message is inserted into the HTML as it is, so any tags it contains render as
		// markup.
		final String loading = "<html>" + "<body style='text-align:justify;color:black'>"
				+ messageText + "</body></html>";
		messageWebView
				.loadDataWithBaseURL(null, loading, "text/html", "utf-8", null);


	}

}
