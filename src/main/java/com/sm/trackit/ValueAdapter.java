/*
 * Shows a list of SearchData entries, one text row per entry's searchString, and narrows it with a
 * case-insensitive substring filter. The full list stays in mStringFilterList while mStringList
 * holds what is shown, and both start as the same list object. Each filter pass searches the full
 * list, and publishResults swaps the result into mStringList. getCount, getItem and getView all
 * read mStringList, so they always reflect the latest filter. An empty constraint brings back the
 * full list.
 */
package com.sm.trackit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

public class ValueAdapter extends BaseAdapter implements Filterable{
	/**
	 * Entries currently shown; replaced on each filter pass and read by getCount, getItem and
	 * getView.
	 */
	private ArrayList<SearchData> mStringList;
	/**
	 * Full unfiltered entries; every filter pass searches this list, so clearing the constraint
	 * shows everything again.
	 */
	private ArrayList<SearchData> mStringFilterList;
	
	MapGeoPointManager mgpm;
	DatabaseHandler dh;
    
	private LayoutInflater mInflater;
    
	
    /**
     * Built once on first getFilter call and reused after that.
     */
    private ValueFilter valueFilter=null;

    
    /**
     * Only redraws from the current mStringList; it does not run the filter again.
     */
    public void updateSystem() {
		notifyDataSetChanged();
	}
    
    public ValueAdapter(ArrayList<SearchData> input, Context context, MapGeoPointManager mgpm2, DatabaseHandler dh2) 
        {
    		// mgpm and dh are assigned only for non-null arguments, otherwise they stay null.
    		if(mgpm2 != null)
    			mgpm = mgpm2;
    		if(dh2 != null)
    			dh = dh2;
            mStringList = input;
            mStringFilterList = input;
            mInflater = LayoutInflater.from(context);
            
            // Creates the filter up front; the returned value is not kept here.
            getFilter();
        }

    public int getCount() 
        {
            return mStringList.size();
        }

    public Object getItem(int position) 
        {
            return mStringList.get(position);
        }

    public long getItemId(int position) 
        {
            // The id is the position in the filtered list, so the same entry can get a different
            // id after filtering.
            return position;
        }

    public View getView(int position, View convertView, ViewGroup parent) 
        {
            Holder holder;

            // A recycled row keeps its Holder in the view tag, so findViewById runs once per
            // inflated row.
            if (convertView == null) 
            {
                holder = new Holder();
                convertView = mInflater.inflate(R.layout.list_item, null);
                holder.nameTv = (TextView) convertView.findViewById(R.id.txt_listitem);
                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }

            holder.nameTv.setText(mStringList.get(position).searchString.toString());
            
            return convertView;
        }


    @Override
    public Filter getFilter() {
            if(valueFilter==null) {
                   
                    valueFilter=new ValueFilter();
            }
       
            return valueFilter;
    }

   
    private class Holder 
        {
            TextView nameTv;
            
        }
    
    private class ValueFilter extends Filter 
    {
            
           @Override
           protected FilterResults performFiltering(CharSequence constraint) 
           {                               
	        	   FilterResults results = new FilterResults();                
	        	   // Lowercased so the match ignores case, e.g. constraint "Ma" becomes "ma" and
	        	   // matches "main street" and "Hamburg".
	        	   String filterString = constraint.toString().toLowerCase();
                           
                  
	               if(filterString!=null && filterString.length()>0)
	               {
	                       
	                       ArrayList<SearchData> filterList=new ArrayList<SearchData>();
	                       for(int i=0; i<mStringFilterList.size();i++) 
	                       {
	                               
	                               // Substring match anywhere in the lowercased searchString, in
	                               // the order of the full list.
	                               if((mStringFilterList.get(i).searchString.toLowerCase())
	                            		   .contains(filterString)) {
	                                       
	                                       filterList.add(mStringFilterList.get(i));
	                               }
	                       }
	                   
	                       results.count = filterList.size();
	                       results.values = filterList;
	                       
	               }
	               else 
	               {
	                       // Empty constraint: the full list itself is returned, not a copy.
	                       results.count = mStringFilterList.size();
	                       results.values = mStringFilterList;
	               }
	        
	               return results;
           }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
                   
        	// Filter delivers this on the UI thread; the shown list is replaced, then views are
        	// told to refresh.
        	mStringList=(ArrayList<SearchData>) results.values;
               
        	notifyDataSetChanged();
        }

   	}
    
}
