/*
 * Shows a map bitmap loaded from the "map_path" extra, with a pointer drawn at each "x,y" point of
 * the "regions" extra, and lets the user pan, pinch-zoom, zoom with buttons and reset the view.
 * onCreate parses the extras, composes the map and pointers into one padded bitmap in
 * renderMapImage, centers on the first region point and then wires the controls. Every view change
 * goes through the shared imageMatrix, which the touch listener, the zoom buttons and the reset
 * button modify before setting it on the ImageView. savedMatrix holds the snapshot that a gesture
 * is measured from.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.util.ArrayList;

import pl.bramevex.euromit2023.R;

import app.common.AppLog;
import app.common.ImageStore;

public class MapRegionActivity extends Activity{

	private ImageView imageView;
	private ZoomControls zoomControls;
	private Button resetButton;
	private Matrix imageMatrix = new Matrix();			// changes to this matrix will cause the ImageView to reposition itself.
	private Matrix savedMatrix = new Matrix();			// used to take "snapshot" of matrix.
	private int touchMode = 0;							// 0=NONE  1=DRAG  2=PINCH
	private PointF startPoint = new PointF();			// initial point where user presses his finger
	private Bitmap pointerBitmap;
	private Point pointerOffset;  // additional offset relative to top left corner of pointer bitmap
	private PointF midPoint = new PointF();				// midpoint between the two touch points when zooming starts
	private float oldDistance = 1F;						// previous distance between the 2 touch points
	float zoomScale = 1f;
	private PointF viewCenter = new PointF();
	private Bitmap mapBitmap;
	private Drawable pointerDrawable;					// pointer marking interests in the map
	private Point initialRegionPoint = null;					// initial point for centering
	private ArrayList<Point> regionPoints = null;

	
	/**
	 * Post-translates the current matrix so the given point, shifted by twice pointerOffset, lands
	 * on viewCenter. For example, point (100,200), offset (6,45) and center (540,960) give a shift
	 * of (428,670). The shift is added to whatever imageMatrix already holds, so it centers
	 * exactly only on an untransformed matrix, as it is in onCreate.
	 */
	private void centerOnPoint(ImageView imageView, Point point){
		imageMatrix.postTranslate(-point.x - pointerOffset.x * 2 + viewCenter.x, -point.y  - pointerOffset.y * 2 + viewCenter.y);
		imageView.setImageMatrix(imageMatrix);	
	}
	
	/**
	 * finish() only schedules the activity to close; the caller keeps running after the toast.
	 */
	private void finishIfNull(Object object) {
		if (object == null) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.your_device_doesn_t_support_this_fuction),
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	private void computeMidPoint(PointF point, MotionEvent event) {
		// Sums the first two pointers' coordinates and halves them, giving the pinch center that
		// serves as the scale pivot.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	
	private void renderMapImage(ImageView image, Bitmap mapBitmap, Drawable pointerDrawable, 
			ArrayList<Point> points, Point pointImageOffset){
		
        int extraWidth = pointerDrawable.getIntrinsicWidth();
        int extraHeight = pointerDrawable.getIntrinsicHeight();
        int countTry = 2;
        // The output bitmap gets a margin of one pointer width and height on every side, so
        // markers near an edge are not clipped. For example, a 1000x800 map with a 40x60 pointer
        // gives 1080x920.
        int bitmapWidth = mapBitmap.getWidth() + extraWidth * 2;
        int bitmapHeight = mapBitmap.getHeight() + extraHeight * 2;

	    // There are at most two attempts, and each OutOfMemoryError or other exception uses one. A
	    // second OutOfMemoryError tags the view "BUG", and a failure on the last try leaves the
	    // view without a new image.
	    while(countTry > 0){
        try {
	        
	        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
	        Canvas mapCanvas = new Canvas();
	        mapCanvas.setBitmap(bitmap);
			mapCanvas.drawBitmap(mapBitmap, extraWidth, extraHeight, new Paint());
			// The cast requires the pointer drawable to be a BitmapDrawable; otherwise the
			// ClassCastException is caught below and counts as a failed attempt.
			pointerBitmap = ((BitmapDrawable)pointerDrawable).getBitmap(); 
		    if(points != null){
				 for(Point point : points){
					 // Points are in map coordinates. The margin moves each point into the padded
					 // bitmap, and pointImageOffset pulls the pointer back so its marked spot sits
					 // on the point. For example, point (100,200) with margin (40,60) and offset
					 // (6,45) is drawn at (134,215).
					 mapCanvas.drawBitmap(pointerBitmap, point.x + extraWidth - pointImageOffset.x, 
					point.y + extraHeight - pointImageOffset.y, new Paint());
				 }
			 }
		    	
        	
		    int[] maxWidth = new int[1];
		    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxWidth, 0);

		    int bitmapHeightScaled = bitmap.getHeight();
		    int bitmapWidthScaled = bitmap.getWidth();
		    
		    // bitmaps larger than the GL texture limit are drawn in software
		    if (bitmapHeightScaled > maxWidth[0] || bitmapWidthScaled > maxWidth[0]) {
		    	image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		    }
	
		    image.setImageBitmap(bitmap);
		    break;
		    
        }
        catch(OutOfMemoryError e){
        	
        	countTry--;
        	if(countTry == 0){
        	 image.setTag("BUG");        	 
        	}
		    AppLog.debug("MapRegionActivity", "OutOfMemoryException catched");    	
        }
        catch(Exception e){
        	// try again
        	countTry--;
        }
       }//end while
	}
	
	/** Determine the space between the first two fingers */  
    private float calculateSpacing(MotionEvent event) {
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       return (float)Math.sqrt(x * x + y * y);
    }
    
	private View.OnTouchListener touchListener = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
            	ImageView view = (ImageView) v;            
        	    // Masking with ACTION_MASK strips the pointer index from multi-touch actions, so
        	    // that POINTER_DOWN and POINTER_UP match these cases.
        	    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            	case MotionEvent.ACTION_DOWN:
            		// Takes a snapshot of the matrix and the start point. Every later move
            		// rebuilds from this snapshot, so offsets are measured from the touch-down
            		// point and do not accumulate.
            		savedMatrix.set(imageMatrix);
            		startPoint.set(ev.getX(), ev.getY());
            		AppLog.verbose("MapRegionActivity", "mode=DRAG" );
            		touchMode = 1;
            		break;
            	case MotionEvent.ACTION_UP:		// last finger lifted
            	case MotionEvent.ACTION_POINTER_UP:	
            		// Lifting any finger ends both drag and pinch; panning resumes only after a
            		// new ACTION_DOWN.
            		touchMode = 0;
            		AppLog.verbose("MapRegionActivity", "mode=NONE" );
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:	// second finger down
                	oldDistance = calculateSpacing(ev);
                	AppLog.verbose("MapRegionActivity", "oldDist=" + oldDistance );
                    if (oldDistance > 10f) {  // zoom only when your fingers are more than thin stick
                    	// The pinch starts from a snapshot and a fixed midpoint, so later scales
                    	// are taken relative to the finger distance at this moment.
                    	savedMatrix.set(imageMatrix);
                    	computeMidPoint(midPoint, ev);
                        touchMode = 2;
                        AppLog.verbose("MapRegionActivity","mode=ZOOM" );
                    }                	
                	break;                	
            	case MotionEvent.ACTION_MOVE:

            		if (touchMode == 1) {	// movement of first finger
            			imageMatrix.set(savedMatrix);
            			imageMatrix.postTranslate(ev.getX() - startPoint.x, ev.getY() - startPoint.y);  // create the transformation in the matrix of points
            		}
                    else if (touchMode == 2) {	// pinch zooming
                        float newDist = calculateSpacing(ev);
                		AppLog.verbose("MapRegionActivity", "newDist=" + newDist );
                        if (newDist > 10f) {
                        	imageMatrix.set(savedMatrix);
                            // The ratio of current to initial spacing is applied to the snapshot:
                            // fingers moving from 100 to 150 px apart give 1.5 about midPoint.
                            float scale = newDist / oldDistance; // scale IN ABSOLUTE TERMS
                        	AppLog.verbose("Zoom: ", String.valueOf(scale) );
                            imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }
                    }
                    break;
            }
            view.setImageMatrix(imageMatrix); // display the transformation on screen
      
            // Returning true keeps this listener receiving the rest of the gesture's events.
            return true; // indicate event was handled
		}   
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup, including a malformed region string, is logged at the end,
		// and the remaining setup steps are skipped.
		try{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.map_region);
		final WindowManager.LayoutParams attributes = getWindow().getAttributes();
	    attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
	    getWindow().setAttributes(attributes);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null && !bundle.isEmpty()){

			if(bundle.containsKey("regions")){
				ArrayList<String> regionPointStr = bundle.getStringArrayList("regions");
				if(regionPointStr != null){
					regionPoints  = new ArrayList<Point>();
				if(regionPointStr.size() > 0){
					for(int i=0;i<regionPointStr.size();i++){
						// Each entry must be "x,y" with integers, e.g. "120,340" becomes
						// Point(120,340); the first parsed point becomes the initial centering
						// point.
						String pointStr[] = regionPointStr.get(i).split(",");
						int pointX = Integer.parseInt(pointStr[0]);
						int pointY = Integer.parseInt(pointStr[1]);
						Point point = new Point(pointX, pointY);
						regionPoints.add(point);
						
					}
					initialRegionPoint = regionPoints.get(0);
					
					
				}
							
				}

			}
		  if(bundle.containsKey("map_path")){	
			  String mapFileName = bundle.getString("map_path");
			  	
		      mapBitmap = ImageStore.loadBitmap(mapFileName, getApplicationContext());

			  finishIfNull(mapBitmap);
			
		   }	
	    }
		
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Half the display size is the pivot for button zoom and the target for centering.
		this.viewCenter.set(width/2, height/2);	
		this.imageView = (ImageView) findViewById(R.id.imageView);
		this.imageView.setOnTouchListener(touchListener);
		
		this.pointerDrawable = this.getResources().getDrawable(R.drawable.pointer_big);
		// Pointer offset in pixels within the pointer image; it is subtracted when drawing markers
		// and doubled when centering.
		this.pointerOffset = new Point(6, 45);
        renderMapImage(this.imageView, this.mapBitmap, this.pointerDrawable, this.regionPoints, this.pointerOffset);	     
		
		if(initialRegionPoint != null){
		centerOnPoint(imageView, initialRegionPoint);
		}
		this.zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
		this.zoomControls.setZoomSpeed(300);
		this.zoomControls.setOnZoomInClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					// Button zoom multiplies the live matrix by 1.2 (or 0.8 below) about the view
					// center, so steps compound: two zoom-ins give 1.44.
					imageMatrix.postScale(1.2f, 1.2f, viewCenter.x, viewCenter.y);
			        imageView.setImageMatrix((imageMatrix));
				}
	
			});
		this.zoomControls.setOnZoomOutClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				imageMatrix.postScale(0.8f, 0.8f, viewCenter.x, viewCenter.y);
		        imageView.setImageMatrix((imageMatrix));
			}

		});
		this.resetButton = (Button) findViewById(R.id.buttonReset);
		this.resetButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// setScale replaces the whole matrix, dropping earlier pans and zooms, before the
				// same centering shift as centerOnPoint is applied.
				imageMatrix.setScale(1f, 1f);

				if(initialRegionPoint != null){
					imageMatrix.postTranslate(-initialRegionPoint.x - pointerOffset.x * 2 + viewCenter.x, 
							-initialRegionPoint.y  - pointerOffset.y * 2 + viewCenter.y);
					}
					imageView.setImageMatrix(imageMatrix);	
			
			}
		});
	} catch (Exception e) {
		AppLog.debug("MapRegionActivity", e.toString());
		}
	}
}
