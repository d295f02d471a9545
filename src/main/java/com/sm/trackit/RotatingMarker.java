/*
 * Draws a map marker bitmap rotated to the current GPS heading held by MainActivity's
 * mapGeoManager. draw projects the marker's coordinate to pixels for the zoom level and centres
 * the bitmap on that point with the marker offsets. It skips markers that fall outside the canvas.
 * Otherwise it rotates the underlying Android canvas about the bitmap's centre before drawing.
 */
package com.sm.trackit;

import org.mapsforge.core.graphics.Align;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

public class RotatingMarker extends Marker {

	/**
	 * Static, so all instances share one paint and each new marker replaces it.
	 */
	static Paint paint;
	public float rotation = 0;
	private float lastrotation = 0;
	int bounce=0;
	MainActivity MA;
	
	public RotatingMarker(LatLong latLong, Bitmap bitmap, int dx, int dy, MainActivity m) {
		super(latLong, bitmap, dx, dy);
		paint = utils.createPaint(1,1, Style.FILL);
		
		MA=m;		
	}
	
	/**
	 * Synchronized on the marker, so two draws of the same marker never interleave.
	 */
	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel,
			Canvas canvas, Point topLeftPoint) {
		
		
        if (getLatLong() == null || getBitmap() == null) {
            return;
        }
		    
        android.graphics.Canvas androidCanvas = AndroidGraphicFactory.getCanvas(canvas);
        // The saved state is restored on both exits below, so the rotation never carries over to
        // later layers drawn on the same canvas.
        androidCanvas.save();

        // Example: with 256-pixel tiles at zoom 0 the world is 256 pixels wide, and longitude 0
        // maps to pixelX 128. A 40-pixel-wide bitmap with no offset and topLeftPoint.x of 0 then
        // gets left 108.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());          
        double pixelX = MercatorProjection.longitudeToPixelX(getLatLong().longitude, mapSize);
        double pixelY = MercatorProjection.latitudeToPixelY(getLatLong().latitude, mapSize);
        
        int halfBitmapWidth = getBitmap().getWidth() / 2;
        int halfBitmapHeight = getBitmap().getHeight() / 2;
        
        int left = (int) (pixelX - topLeftPoint.x - halfBitmapWidth + getHorizontalOffset());
        int top = (int) (pixelY - topLeftPoint.y - halfBitmapHeight + getVerticalOffset());
        int right = left + getBitmap().getWidth();
        int bottom  = top + getBitmap().getHeight();
        
        
       
        Rectangle elementRectangle = new Rectangle(left, top, right, bottom);
        Rectangle canvasRectangle = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());
        
        // Markers off the canvas are skipped, after undoing the save above.
        if (!canvasRectangle.intersects(elementRectangle)) {
          // element is not visible on canvas
         androidCanvas.restore();
         return;
        }
        
        paint.setColor(Color.WHITE);
        paint.setStyle(Style.FILL);
        
        paint.setColor(Color.BLACK);
        paint.setTextSize(30f);
        paint.setTextAlign(Align.CENTER);
                
        // rotation is overwritten from the shared heading on every draw, so a value set on the
        // field from outside lasts only until the next redraw.
        rotation = MA.mapGeoManager.GPSRotate;
        
        // Rotate around the bitmap's centre to follow the GPS heading
        androidCanvas.rotate(rotation, left+getBitmap().getWidth()/2,top+getBitmap().getHeight()/2);
       
        canvas.drawBitmap(getBitmap(), left, top);
        
        
        androidCanvas.restore();
        
		
	}

}
