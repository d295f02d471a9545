/*
 * Binds log entries, each a map from string keys to values, into rows of the logspinner layout.
 * getView fills up to five text views and one marker icon from fixed keys, rounds the coordinates
 * to two decimals and turns the Icon value into a tint through PColor. drawableToBitmap is a
 * separate static helper that getView does not call.
 */
package com.sm.trackit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ArrayAdapter holds the items; both constructors pass it the row resource id, but getView
 * inflates logspinner directly.
 */
public class LogAdapter extends ArrayAdapter<HashMap<String,?>>{
	
	 public LogAdapter(Context context, int viewID) {
	        super(context, viewID);
	        
	    }

	 public LogAdapter(Context context, int viewID, ArrayList<HashMap<String, ?>> logList) {
	        super(context, viewID, logList);
	    }
	 
	 @Override
	    public View getView(int position, View convertView, ViewGroup parent){

	        // A recycled row is reused as is. Otherwise a new row is inflated with no parent, so
	        // it is not attached to the list here.
	        if(convertView == null){
	            convertView = LayoutInflater.from(getContext()).inflate(R.layout.logspinner, null);
	        }
	        	        
	        HashMap<String,?> log = getItem(position);

	        if(log != null){

	            TextView time =  (TextView)convertView.findViewById(R.id.textView_time);
	            TextView note =  (TextView)convertView.findViewById(R.id.textView_note);
	            TextView rep =  (TextView)convertView.findViewById(R.id.textView_rep);
	            TextView lat =  (TextView)convertView.findViewById(R.id.textView_lat);
	            TextView lon =  (TextView)convertView.findViewById(R.id.textView_lon);
	            ImageView img = (ImageView)convertView.findViewById(R.id.imageView1);

	            // Each view is optional in the layout. A missing key sets empty text or no icon,
	            // so a recycled row never shows the previous entry's value.
	            if(time != null){
	               Object time1 = log.get("Time");
	               if(time1 != null)
	            	   time.setText(String.valueOf(time1));  
	               else time.setText("");
	            }
	            if(note!=null){
	               Object note1 = log.get("Note");
	               if(note1 != null)
	            	   note.setText(String.valueOf(note1));
	               else  note.setText("");
	            }
	            if(rep!=null){
		               Object rep1 = log.get("Rep");
		               if(rep1 != null)
		            	   rep.setText(String.valueOf(rep1));    
		               else rep.setText("");
	            }
		            if(lat!=null){
			               Object lat1 = log.get("lat");
			               // The value goes through its string form, so both a Float and numeric
			               // text work; non-numeric text throws NumberFormatException. For
			               // example, 51.50731 shows as 51.51, with the default locale's decimal
			               // separator.
			               if(lat1 != null)			            	   
			            	   lat.setText(String.format("%.2f",Float.parseFloat(String.valueOf(lat1))));
			               else lat.setText("");
		            }
			            if(lon!=null){
				              Object lon1 = log.get("lon");
				                // Uses the same two-decimal rounding as lat, so -0.1276 shows as
				                // -0.13.
				                if(lon1 != null)
				            	   lon.setText(String.format("%.2f",Float.parseFloat(String.valueOf(lon1))));
				               else lon.setText("");
			            }
			           
			         if(img!=null){
			               Object markerColor = log.get("Icon");
			               if(markerColor != null){
			            	   
			       	            String markerFilecolor = String.valueOf(markerColor);
			       	            
			       	            // Tint the white marker with the entry's colour
			       	            Drawable L_Icon = getContext().getResources().getDrawable(R.drawable.mark_ffffff).mutate();
        	  	            	// mutate() above gives this drawable its own state, so the colour
        	  	            	// filter does not recolour other icons loaded from the same
        	  	            	// resource.
        	  	            	L_Icon.setColorFilter(PColor(markerFilecolor), PorterDuff.Mode.MULTIPLY);
			       	     	           	            			       	            
			         	    	img.setImageDrawable( L_Icon );
			         	    		        	     		            	
				       	    }
			               else img.setImageDrawable(null);
			            } 	            	            
	        }
	        return convertView;
	    }
	
	/**
	 * Returns the bitmap already held by a BitmapDrawable, without copying it. Any other drawable
	 * is drawn onto a new bitmap of its own size.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {

	        if (drawable instanceof BitmapDrawable) {
	            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
	            if(bitmapDrawable.getBitmap() != null) {
	                return bitmapDrawable.getBitmap();
	            }
	        }
	        // Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1,
	        // so each side is at least 1 pixel.
	        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);

	        Canvas canvas = new Canvas( bitmap );
	        // The bounds are set to the whole canvas so the drawable fills the new bitmap.
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
	        return bitmap;
	  }
	 
	 /**
	  * Turns the stored icon text into a colour int. For example, "ff0000" followed by a carriage
	  * return and newline becomes "#ff0000". "abc" becomes "#abc", which is shorter than 7
	  * characters and so falls back to "#0000ff".
	  */
	 private int PColor(String custom_color){
		  
		  String custom_color_noBackSlash = custom_color.replace("\\", "");
		  String custom_color_no_Return = custom_color_noBackSlash.replace("\n", "");
		  custom_color = custom_color_no_Return.replace("\r", ""); 
		  
		   // The length check comes after the '#' is added. Six hex digits therefore pass, and
		   // shorter values, including any named colour, become blue.
		   if(!custom_color.contains("#"))
			   custom_color = "#" + custom_color;
		   if(custom_color.length() < 7)
			   custom_color = "#" +"0000ff";
		   
		   // Any text containing pure white becomes light grey. "prev" is only seen in inputs of 7
		   // or more characters: "preview" becomes "#preview" and then green, while "prev" has
		   // already turned blue.
		   if(custom_color.contains("#ffffff"))
			   custom_color = "#dddddd";
		   if(custom_color.contains("prev"))
			   custom_color = "#00ff10";
		   
		   // Text that parseColor rejects, such as "#zzzzzz", yields black instead of an
		   // exception.
		   try{
		   return Color.parseColor(custom_color);
		   }catch(Exception e){
			   return Color.BLACK;
		   }
		   
	  }

}
