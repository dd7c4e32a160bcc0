package camera.preview;

import android.graphics.Rect;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.journeyapps.barcodescanner.Size;

/**
 * Chooses the preview size that fits the viewfinder best.
 */
public abstract class PreviewSizeSelector {

  private static final String logTag = "l";
  
  /**
   * Scores how well a preview size fits the viewfinder; a higher score is a better fit.
   */
  protected abstract float fitScore(Size previewSize, Size viewfinder);

  /** 
   * Based on expected viewfinder size, and desired preview size, find best match. 
   */
  public Size pickBestPreview(List<Size> sizes, Size desired) {
    // Sorts the caller's list in place and uses the same list, so callers see their list
    // reordered.
    sizes = rankPreviews(sizes, desired);
    Log.i(logTag, "Viewfinder size: " + desired);
    Log.i(logTag, "Preview in order of preference: " + sizes);
    // Throws if the list is empty; with a null desired size the list stays in its given order and
    // the first entry wins.
    return sizes.get(0); // best preview size   
  }
  
  /**
   * Sorting descending by fit score
   */
  public List<Size> rankPreviews(List<Size> sizes, final Size desired) {
    // Without a viewfinder size there is nothing to score against, so the list is returned
    // unsorted.
    if (desired == null) return sizes;
    
    final PreviewSizeSelector r = this;
    Collections.sort(sizes, new Comparator<Size>() {
      @Override
      public int compare(Size a, Size b) {
        // Scores are recomputed on every comparison, so fitScore should be cheap and give the same
        // result for the same pair.
        float scoreA = r.fitScore(a, desired);
        float scoreB = r.fitScore(b, desired);
        // Arguments are swapped so higher scores sort first.
        return Float.compare(scoreB, scoreA); // desc order
      }
    });
    return sizes;
  }
  
  public abstract Rect framingRect(Size preview, Size desired);
  
}
