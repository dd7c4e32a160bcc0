/*
 * Receives the index of the tapped plan within the adapter's list.
 */
package indicators;

/**
 * Told which floor plan the user picked in the indicator strip of the floor-plan browser.
 */
public interface IndicatorListener {
	void onIndicatorSelected(int position);
}
