package scanner;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Starts the QR/barcode scanner from a fragment and reads its result, handing on to
 * zxing-android-embedded's {@link IntentIntegrator}. The result arrives in the fragment's
 * onActivityResult.
 */
public class BarcodeScanner {

	private final IntentIntegrator integrator;

	private BarcodeScanner(IntentIntegrator integrator) {
		this.integrator = integrator;
	}

	public static BarcodeScanner from(Fragment fragment) {
		return new BarcodeScanner(IntentIntegrator.forSupportFragment(fragment));
	}

	public BarcodeScanner setPrompt(String prompt) {
		integrator.setPrompt(prompt);
		return this;
	}

	public BarcodeScanner setDesiredBarcodeFormats(String... formats) {
		integrator.setDesiredBarcodeFormats(formats);
		return this;
	}

	public void initiateScan() {
		integrator.initiateScan();
	}

	/**
	 * Null when the result does not belong to a scan started here.
	 */
	public static IntentResult parseResult(int requestCode, int resultCode, Intent data) {
		return IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
	}
}
