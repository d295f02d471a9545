/*
 * Provides static helpers for the mapsforge map view: factories for paints and markers, a renderer
 * that turns an Android view into a map bitmap, and API-level checks around the action bar and
 * view backgrounds. InitUtil must run before createRotationMarker or any draw of a GPS marker,
 * because those read the static MA and paint that it sets. Every GPS marker draws with that single
 * shared paint, so a setting made in one draw applies to all later users. The private constructor
 * throws, so the class is never instantiated.
 */
package com.sm.trackit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.mapsforge.core.graphics.Align;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

public final class utils {
	static MainActivity MA;
	static Paint paint;
	
	/**
	 * Keeps the activity used by createRotationMarker and builds the shared paint with fill style
	 * and stroke width 1.
	 */
	public static void InitUtil(MainActivity main){
		MA=main;
		paint = createPaint(1, 1, Style.FILL);
		
	}
	
	/**
	 * Below API 11 nothing happens, so no up arrow is shown on older devices.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	  public static void enableHome(Activity a) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	      a.getActionBar().setDisplayHomeAsUpEnabled(true);
	  }
	  
	  /**
	   * View.setBackground exists from API 16. Older versions use setBackgroundDrawable, which has
	   * the same effect there.
	   */
	  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	  public static void setBackground(View view, Drawable drawable) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	      view.setBackground(drawable);
	    else
	      view.setBackgroundDrawable(drawable);
	  }
	  
	  
	  /**
	   * Resolves the drawable through the static MA, so a call before InitUtil throws a
	   * NullPointerException. Offsets 0 and 0 centre the bitmap on the position, following the
	   * rule shown in the draw override below.
	   */
	  static RotatingMarker createRotationMarker(int resource, LatLong latLong) {
		    Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(MA.getResources()
		        .getDrawable(resource));
		    	return new RotatingMarker(latLong, bitmap, 0, 0,MA);
		  }
	  
	  static Marker createMarker(Context ma, int resource, LatLong latLong) {
		    Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(ma.getResources()
		        .getDrawable(resource));
		    return new Marker(latLong, bitmap, 0, 0);
		  }
		  
	  static Paint createPaint(int color, int strokeWidth, Style style) {
		    Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		    paint.setColor(color);
		    paint.setStrokeWidth(strokeWidth);
		    paint.setStyle(style);

		    return paint;
		  }
		  
	/**
	 * Adds a marker made from a TextView with fixed text. The vertical offset of minus half the
	 * height lifts the bitmap so its bottom edge sits on the point. For example, with height 80
	 * the offset is -40, so top is pixelY minus 80 and bottom is pixelY.
	 */
	static void CreateBubble( LatLong latlong,MainActivity ma,MapManager mm) { 
		  TextView textview = new TextView(ma);
		  setBackground(textview,  ma.getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
		  textview.setGravity(Gravity.CENTER);
		  textview.setMaxEms(20);
		  textview.setTextSize(15);
		  textview.setTextColor(android.graphics.Color.BLACK);
		  textview.setText("this is text");
		  Bitmap viewBitmap = viewToBitmap(ma, textview);
		  viewBitmap.incrementRefCount();
		  mm.getLayerManager().getLayers().add(new Marker(latlong, viewBitmap, 0, -viewBitmap.getHeight() / 2));
	}
	
	
	
	/**
	 * Tap and long press return true only when the press lands inside the bitmap, which consumes
	 * the event. Otherwise they return false so the map can pass the event to other layers.
	 */
	static Marker createGPSMarker(Bitmap bitmap, LatLong latLong,final LongPressGeo longPress,final ShortPressGeo shortPress,MainActivity MA,final String title) {
	    return new Marker(latLong,bitmap, 0, 0) {

	        @Override
	        public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
	            if (this.contains(layerXY, tapXY)) {
	                Log.w("Tapp","The Marker was touched with onTap: " + this.getLatLong().toString());
	                return true;
	            }
	            return false;
	        }
	        @Override
	        public boolean onLongPress(LatLong tapLatLong, Point layerXY,
	                Point tapXY) {
	            if (this.contains(layerXY, tapXY)) {
	                Log.w("Tapp","The Marker was long pressed: " + this.getLatLong().toString());
	                return true;
	            }
	            return false;
	            
	        }
	        
	        
	        @Override
	        public synchronized void draw(final BoundingBox boundingBox, final byte zoomLevel, final Canvas canvas,
	                final Point topLeftPoint) {

	            // Nothing is drawn until both the position and the bitmap are set.
	            if (getLatLong() == null || getBitmap() == null) {
	                return;
	            }

	            // Converts the position to world pixels at this zoom and centres the bitmap on it,
	            // relative to the canvas. With a tile size of 256 at zoom 2, mapSize is 1024 and
	            // longitude 0 maps to pixelX 512. A bitmap 40 wide with topLeftPoint.x of 400 then
	            // gives left 92 and right 132.
	            long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());

	            double pixelX = MercatorProjection.longitudeToPixelX(getLatLong().longitude, mapSize);
	            double pixelY = MercatorProjection.latitudeToPixelY(getLatLong().latitude, mapSize);

	            int halfBitmapWidth = getBitmap().getWidth() / 2;
	            int halfBitmapHeight = getBitmap().getHeight() / 2;

	            int left = (int) (pixelX - topLeftPoint.x - halfBitmapWidth + getHorizontalOffset());
	            int top = (int) (pixelY - topLeftPoint.y - halfBitmapHeight + getVerticalOffset());
	            int right = left + getBitmap().getWidth();
	            int bottom = top + getBitmap().getHeight();

	            org.mapsforge.core.model.Rectangle bitmapRectangle = new org.mapsforge.core.model.Rectangle(left, top, right, bottom);
	            org.mapsforge.core.model.Rectangle canvasRectangle = new org.mapsforge.core.model.Rectangle(0, 0, canvas
	                    .getWidth(), canvas.getHeight());
	            // Skips drawing when the bitmap lies wholly outside the visible canvas.
	            if (!canvasRectangle.intersects(bitmapRectangle)) {
	                return;
	            }
	            // These calls change the shared utils.paint for every marker and every later user
	            // of it, not only this draw.
	            utils.paint.setColor(Color.WHITE);
	            utils.paint.setStyle(Style.FILL);
	            utils.paint.setColor(Color.BLACK);
	            utils.paint.setTextSize(30);
	            utils.paint.setTextAlign(Align.CENTER);
	  
	            canvas.drawBitmap(getBitmap(), left, top);
	            

	            
	        }
	        
	    };
	}
	

	 
	/**
	 * MeasureSpec.getSize drops the mode bits, so the spec passed has mode UNSPECIFIED and the
	 * view chooses its own size. Layout must follow measure so the drawing cache is rendered at
	 * the measured size.
	 */
	static BitmapDrawable viewToDrawable(Context ma, View view) {
	  view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()), View.MeasureSpec.getSize(view.getMeasuredHeight()));
	  
	  view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	  view.setDrawingCacheEnabled(true);
	  
	  return new BitmapDrawable(ma.getResources(), android.graphics.Bitmap.createBitmap(view.getDrawingCache()));
	}
	
	/**
	 * Works like viewToDrawable but turns the drawing cache off after taking the bitmap. It then
	 * converts the result to a mapsforge bitmap for use in markers.
	 */
	static Bitmap viewToBitmap(Context ma, View view) {
		  view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()), View.MeasureSpec.getSize(view.getMeasuredHeight()));
		  
		  view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		  view.setDrawingCacheEnabled(true);
		  BitmapDrawable bd=new BitmapDrawable(ma.getResources(), android.graphics.Bitmap.createBitmap(view.getDrawingCache()));
		  view.setDrawingCacheEnabled(false);
		  return AndroidGraphicFactory.convertToBitmap(bd);
		}
	  
	private utils() {
	    throw new IllegalStateException();
	  }

	}
