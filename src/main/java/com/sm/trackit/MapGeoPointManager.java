/*
 * Keeps the map's geo points in memory, draws them as tappable markers through MapManager and
 * tracks which one is selected. Init must run before anything else: it builds the tap callbacks
 * and the filter arrays that line up with geoFilteredData, then registers the callbacks with the
 * map. DistanceTest, UpdatedCounty and SetGeos load points into GeoPoints and then call
 * FilterUpdate, which clears and rebuilds every layer through ShowALL. Long presses and
 * AddExistingPoint add points to NewGEOS instead. Taps flow from shortPress to afcb to SelectGeo,
 * which sets selectedGeoPoint and reports it through an UpdateSelectedScreen callback.
 */
package com.sm.trackit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.view.MapView;

public class MapGeoPointManager 
{
	MainActivity ma;
	MapManager mapManager;
	List<GeoFilterData> geoFilteredData;
	/**
	 * Filter names copied from geoFilteredData in Init, so index i here and in _Geoselections
	 * refers to the same filter entry.
	 */
	protected String[] _Geooptions;
	/**
	 * One flag per filter, all true after Init; ShowALL draws a point from GeoPoints only when the
	 * flag for its type's filter is true.
	 */
	protected boolean[] _Geoselections;
	protected static String[] _businessCountList = {"1","2","3","4-6",">6+"};
	protected static String[] _binSizeList = {"55L","95L","2 Yard"};
	protected static String[] _emptyFreqList = {"1 Day","2 Week Day","Every Day"};
	protected static String[] _curProviderList = {"Waste Management","Allied","Local","Other"};
	public DatabaseHandler dh;
	ShortPressGeo shortPress;
	AddressFillcallBack afcb;
	LongPressGeo mc;
	public final String TAG="TRACKIT";
	Random r;
	/**
	 * Points loaded in bulk from the database; ShowALL filters them by type and also adds them to
	 * the search list.
	 */
	List<MapGeoPoint>  GeoPoints = new ArrayList<>();
	List<GeoFencePoly> GeoFencePolys = new ArrayList<>();
	/**
	 * Points added one at a time by long press or AddExistingPoint; ShowALL draws them whatever
	 * the filter flags say.
	 */
	List<MapGeoPoint> NewGEOS = new ArrayList<>();
	MapGeoPoint gpsGEO; //placeholder for the current GPS location
	MapGeoPoint selectedGeoPoint; //the currently selected geopoint.
	/**
	 * Drawable ids stay -1 until Init assigns them, so marker drawing depends on Init having run.
	 */
	int Marker_White=-1;
	int houseMarker=-1;
	int gpsMarker=-1;
	LatLong myLocation;
	Bitmap gpsBitmap=null;
	float GPSRotate=0;
	
	
	public MapGeoPointManager()
	{
		
	}
	protected String[] _Visibleoptions = 
		{
			"County Geo",
			"Clients"
		};
	/**
	 * Java initialises this array to all false, one flag for each of the two entries above.
	 */
	protected boolean[] _Visibleselections = new boolean[_Visibleoptions.length];
	
	
	public void Init(MainActivity ma,MapManager mm,DatabaseHandler dh,List<GeoFilterData> filterdata)
	{
		this.ma=ma;
		utils.InitUtil(ma);
		// Must come before SetMapClick below, because mc and shortPress are null until the
		// callbacks are built.
		CreateCallbacks(ma); //Create all the input and user action callbacks
		// Created with the create flag set and no identifiers; SelectGeo returns this point for
		// geotype 3.
		gpsGEO = MapGeoPoint.FindorCreateGeoPoint(dh,"","",true,"","",0,0,"");
		geoFilteredData = filterdata; 
		_Geooptions = new String[geoFilteredData.size()];
		for(int i  = 0;i<geoFilteredData.size();i++)
			_Geooptions[i] = geoFilteredData.get(i).name;
		_Geoselections = new boolean[geoFilteredData.size()];
		for(int i = 0 ; i < _Geoselections.length;i++)
			_Geoselections[i]=true;
		//get the respective default icons
		Marker_White = R.drawable.mark_ffffff;
		houseMarker = R.drawable.house_outline;
		gpsMarker = R.drawable.gpsicon;
		
		mapManager=mm;
		mapManager.SetMapClick(mc,shortPress);
		this.dh = dh;
		r = new Random(342);
		
		
	}
	
	public void CreateCallbacks(final MainActivity ma)
	{
		shortPress = new ShortPressGeo()
		{
			@Override
			public void SPG_callbackCall(LatLong G) 
			{
				// afcb is assigned later in CreateCallbacks than this anonymous class, so the
				// check covers a tap arriving before setup has finished.
				if(afcb==null)
				{
					ErrorLogger.AddError("afcb ERROR",99);
					ma.ShowToastMsg("FAIL AFCB IS NULL", true);
					return;
				}
				// GeoPoints is searched before NewGEOS, so a tap near a point in both lists
				// selects the GeoPoints one with geotype 1; a miss on both sends an empty id with
				// -1 and clears the bubble.
				for(int i=0;i<GeoPoints.size();i++)
				{

					if(CompareGeos(new LatLong(GeoPoints.get(i).Lat,GeoPoints.get(i).Lon),G)==0)
					{
						afcb.callbackCall(GeoPoints.get(i).mapUUID,1);
						mapManager.AddBubble(GeoPoints.get(i));
						return;
					}
				}
				for(int i=0;i<NewGEOS.size();i++)
				{
			
					if(CompareGeos(new LatLong(NewGEOS.get(i).Lat,NewGEOS.get(i).Lon),G)==0)
					{
						afcb.callbackCall(NewGEOS.get(i).mapUUID,2);
						mapManager.AddBubble(NewGEOS.get(i));
						return;
					}
				}
				afcb.callbackCall("",-1);
				mapManager.AddBubble(null);
			}
	
			// Returns 0 when both latitude and longitude differ by at most 0.0001 degrees,
			// otherwise -1. For example, 40.00005 against 40.0 differs by 0.00005, so it matches;
			// one ten-thousandth of a degree of latitude is roughly 11 metres.
			private int CompareGeos(LatLong L1 ,LatLong L2)
			{
				//compare positions within a small tolerance
				
				double latdif = L1.latitude - L2.latitude;
				double lngdif = L1.longitude - L2.longitude;
				if(Math.abs(latdif)>0.0001 ||Math.abs(lngdif)>0.0001)
					return -1;
				else
					return 0;
			}
			
		};
		mc = new LongPressGeo()
		{

			
			@Override
			public void callbackCall(LatLong geo) 
			{
				if(ma.CursorType == MainActivity.CURSORTYPE.GEO_CURSOR)
				{
					// Redraws every layer before the new point is added, so the new marker ends up
					// above the rebuilt ones.
					FilterUpdate();
					try
					{
						ma.ShowToastMsg("lat:"+geo.latitude +" lon:"+geo.longitude,true);
						// ReverseGeoCode returns null when nothing is found or on IOException;
						// other failures reach the catch below, which still adds the point with a
						// blank address.
						GeoAddress address = ReverseGeoCode(ma,geo.latitude, geo.longitude);
						if(address!=null)
						{
							ma.ShowToastMsg("Address Found");
							// Points from a long press use geotype 2, the same value that
							// SelectGeo uses to search NewGEOS.
							int geotype=2;
							AddNewPoint(ma,mapManager.GetMapView(), 0, geo.latitude, geo.longitude, address.Street_num, address.Street_name, address.city, address.zipcode,address.County,ma.uss,geotype,"","",ma.getGCUUID(),ma.getCTYUUID(),ma.STOREDUUID,mc,shortPress);
						}
						else
						{
							ma.ShowToastMsg("No Address Available");
							int geotype=2;
							AddNewPoint(ma,mapManager.GetMapView(), 0, geo.latitude, geo.longitude, 0, "", "", "","",ma.uss,geotype,"","",ma.getGCUUID(),ma.getCTYUUID(),ma.STOREDUUID,mc,shortPress);

						}
					}
					catch(Exception ee)
					{
						ErrorLogger.AddError(ee.getMessage(),10);
						ma.ShowToastMsg(ee.getMessage());
						ma.ShowToastMsg(ee.getStackTrace().toString());
						int geotype=2;
						AddNewPoint(ma,mapManager.GetMapView(), 0, geo.latitude, geo.longitude, 0, "", "", "","",ma.uss,geotype,"","",ma.getGCUUID(),ma.getCTYUUID(),ma.STOREDUUID,mc,shortPress);

					}
				}
				else if(ma.CursorType == MainActivity.CURSORTYPE.BOUNDARY_CURSOR)
				{
					FilterUpdate();
					SalesMan sm = SalesMan.FindSalesMen(dh, "UUID", ma.STOREDUUID);

					// Only a salesman whose permissions value is above 50 may add boundary points;
					// a value of exactly 50 is refused.
					if(sm.permissions>50)
					{
						Log.d("HI","Add New Boundary!");
						mapManager.AddPolyPoint(geo);
					}
					else
					{
						ma.ShowToastMsg("Permission Denied");
					}

				}
				
				
			}
			
			
		};
		afcb = new AddressFillcallBack()
		{

			@Override
			public void callbackCall(String mapUUID,int geotype) 
			{
				// A non-empty id means a point was hit, so the data panel is shown in mode 1; an
				// empty id from a missed tap gives mode 0.
				if(!mapUUID.isEmpty())
					ma.ShowGeoData(1);
				else
					ma.ShowGeoData(0);
				SelectGeo(ma,mapUUID,geotype,ma.uss);

				
			}

			
		};
		
	}
	public void SearchSelect(int index)
	{
		// Acts like a short press on GeoPoints[index]: it selects the point with geotype 1 and
		// shows its bubble.
		afcb.callbackCall(GeoPoints.get(index).mapUUID, 1);
		mapManager.AddBubble(GeoPoints.get(index));
	}
	
	 public static Bitmap RotateBitmap(Bitmap source, float angle)
	 {
	      // postRotate turns the image about its top-left origin. createBitmap then sizes the
	      // result to fit the rotated image and filters it, so a 90 degree turn swaps width and
	      // height.
	      Matrix matrix = new Matrix();
	      matrix.postRotate(angle);
	      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	 }
	public void AddExistingPoint(String mapUUID, UpdateSelectedScreen uss) 
	{
		
		// The create flag is false here, so an unknown id is not created; when it is not found as
		// a geo point, the GIS lookup is tried.
		MapGeoPoint MGP = MapGeoPoint.FindorCreateGeoPoint(dh,mapUUID,"",false,"","",-1,-1,"");
		if(MGP==null)
			MGP= MapGeoPoint.FindorCreateGisPoint(dh,mapUUID,"",false,"","",-1,-1,"");
		NewGEOS.add(MGP);
		selectedGeoPoint = MGP;
		uss.callbackCall(MGP);
		String color= ""; 
		// When several filter entries share the type, the last one wins. When none match, the
		// marker gets an empty colour.
		for(int i=0;i<geoFilteredData.size();i++)
		{
			if(MGP.type==geoFilteredData.get(i).ID)
			{
				color = geoFilteredData.get(i).color;
			}
		}
		int dcol=Marker_White;
		
		// Every marker uses the white drawable; the filter colour is passed separately to
		// TappableMarker.
		org.mapsforge.core.graphics.Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(ma.getResources().getDrawable(dcol));
		TappableMarker T =new TappableMarker(color,bitmap,new LatLong(MGP.Lat,MGP.Lon),mc,shortPress,ma,String.valueOf(MGP.street_num));
		mapManager.getLayerManager().getLayers().add(T);
		mapManager.AddBubble(MGP);
		
		// Zoom level 19 centres the first map view closely on the added point.
		MapPosition mapPos = new MapPosition(new LatLong(MGP.Lat, MGP.Lon), (byte) 19);
		mapManager.mapViewPositions.get(0).setMapPosition(mapPos);
	}
	public void AddNewPoint(final MainActivity ma,MapView mapView,int zaddress,double y,double x,int street_num,String street_name,String city,String zip,String county,final UpdateSelectedScreen uss,int geotype,final String name,final String customerUUID,String dealerUUID,String contractUUID,final String salesman_UUID,final LongPressGeo mc,final ShortPressGeo shortPress)
	{
		MapGeoPoint MGP=null;
		
		
		// Here y is the latitude and x the longitude. The point is created and then immediately
		// overwritten with the address fields, while keeping its own customerUUID.
		MGP = MapGeoPoint.FindorCreateGeoPoint(dh,"",salesman_UUID,true,dealerUUID,contractUUID,y,x,salesman_UUID);
		MGP.UpdateMapGeoPoint(y, x, name, MGP.customerUUID, street_num, street_name, city, zip, geotype, dealerUUID, contractUUID,salesman_UUID);
		
		
		
		NewGEOS.add(MGP);
		
		selectedGeoPoint=MGP;
		uss.callbackCall(MGP);
		
		String color= ""; 
		for(int i=0;i<geoFilteredData.size();i++)
		{
			if(MGP.type==geoFilteredData.get(i).ID)
			{
				color = geoFilteredData.get(i).color;
			}
		}
		
		int dcol=Marker_White;
		
		org.mapsforge.core.graphics.Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(this.ma.getResources().getDrawable(dcol));
		TappableMarker T = new TappableMarker(color,bitmap,new LatLong(y,x),mc,shortPress,this.ma,String.valueOf(street_num));
		
		mapManager.getLayerManager().getLayers().add(T);
		mapManager.AddBubble(MGP);

		
		
	}
	public void UpdateLocation(DatabaseHandler dh,double lat , double longit,String senderUUID)
	{
		mapManager.UpdateGPSMarker(new LatLong(lat,longit));
	}
	public GeoAddress ReverseGeoCode(MainActivity ma , double lat , double longit)
	{
		try
		{

			Vibrator v = (Vibrator) ma.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 100 milliseconds
			v.vibrate(100);

		    Geocoder geocoder;
		    List<Address> addresses;
		    geocoder = new Geocoder(ma, Locale.getDefault());

		    // Asks for at most one result; the Geocoder call can throw IOException when the
		    // service cannot be reached, which the outer catch turns into a null result.
		    addresses = geocoder.getFromLocation(lat, longit, 1); // Here 1 represent max location result to returned

		    if(addresses.size()>0)
		    {
		    	GeoAddress GA = new GeoAddress();
		    	Address address = addresses.get(0);
	
		    	try
		    	{
			        // The first word of the first address line is parsed as the street number and
			        // the rest becomes the name. For example, "123 Main St" gives 123 and "Main St
			        // " with a trailing space. A first word that is not a number throws and falls
			        // to the catch.
			        String[] address_arr =address.getAddressLine(0).split(" ");
			        
			        if(address_arr.length>=2)
			        {
				        	GA.Street_name ="";
			        		GA.Street_num = Integer.parseInt(address_arr[0]);
			        		for(int i = 1; i < address_arr.length; i++)
			        		{
			        			GA.Street_name += address_arr[i] +" ";
			        		}
			        }
			        else
			        {
			        			// A single-word line is kept as the street name, and the street
			        			// number keeps whatever value GeoAddress gives it by default.
			        			GA.Street_name = address_arr[0];      	
			        }
		        	
			        GA.city = address.getLocality(); 
			        GA.zipcode= address.getPostalCode();
		    	}
		    	catch(Exception ex)
		    	{
		    		// A parse failure marks the name and still keeps the city and zipcode.
		    		GA.Street_name ="Error Parsing Address";
		    		GA.city = address.getLocality();
		    		GA.zipcode= address.getPostalCode();
		    	}
		
		        return GA;
		    }
		    else
		    {
		        return null;
		    }
		    
		}
		catch(IOException e)
		{
			Log.d("TRACKIT","ERROR GEO" + e.getMessage() +e.getStackTrace());
		}
		return null;
	}
	public void SelectGeo(MainActivity ma,String mapUUID,int geotype,UpdateSelectedScreen uss)
	{
		// -1 means the tap hit nothing: the selection is cleared and the screen is told with null.
		if(geotype==-1)
		{
			selectedGeoPoint=null;
			uss.callbackCall(selectedGeoPoint);
		}
		
		if (geotype==3)
		{ selectedGeoPoint = gpsGEO;
		}
		else if(geotype==2) //local geo point
		{
			for(int i = 0 ; i< NewGEOS.size();i++)
			{
				// Stored ids are trimmed before the comparison but the incoming id is not, so
				// surrounding spaces on mapUUID prevent a match. When nothing matches,
				// selectedGeoPoint keeps its earlier value.
				if(NewGEOS.get(i).mapUUID.trim().contentEquals(mapUUID))
				{
					selectedGeoPoint = NewGEOS.get(i);
					break;
				}
			}
		}
		else
		{
			for(int i = 0 ; i< GeoPoints.size();i++)
			{
				if(GeoPoints.get(i).mapUUID.trim().contentEquals(mapUUID))
				{
					selectedGeoPoint = GeoPoints.get(i);
					break;
				}
			}
		}
		if(selectedGeoPoint!=null)
		{
			Vibrator v = (Vibrator) ma.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 100 milliseconds
			v.vibrate(100);

			uss.callbackCall(selectedGeoPoint);
			
		}
		
		
	}
	public void UpdateStaticOverlays(MapView mapView, MapGeoPoint part) 
	{
		
	}
	public void ShowALL(LongPressGeo mc, ShortPressGeo shortPress)
	{
		// Rebuilds every layer and the search list from scratch. Points added by long press or
		// Find Address are drawn again from NewGEOS; anything else added to the map outside this
		// method disappears on the next filter update.
		mapManager.ClearLayers();
		ma.ClearSearchNames();
		if(gpsGEO!=null)
			mapManager.UpdateGPSMarker(new LatLong(gpsGEO.Lat,gpsGEO.Lon));

		int dcol=Marker_White;
		// A single converted bitmap is shared by every marker drawn in this pass.
		org.mapsforge.core.graphics.Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(ma.getResources().getDrawable(dcol));
		for(int i =0; i<GeoPoints.size();i++)
		{
			String color= ""; 
			int _type = GeoPoints.get(i).type;
			// A point whose type has no filter entry is neither drawn nor made searchable.
			for(int li=0;li < geoFilteredData.size();li++)
			{
				if(_type==geoFilteredData.get(li).ID)
				{
					if(_Geoselections[li])
					{
						color = geoFilteredData.get(li).color;
						
						TappableMarker T = new TappableMarker(color,bitmap,GeoPoints.get(i).getGeoPoint(),mc,shortPress,ma,String.valueOf(GeoPoints.get(i).street_num));
						
						mapManager.getLayerManager().getLayers().add(T);
						String searchstr = GeoPoints.get(i).name +" " +GeoPoints.get(i).street_num+" " +GeoPoints.get(i).street_name;
						SearchData SE = new SearchData(searchstr ,GeoPoints.get(i).mapUUID);
						ma.AddSearchableName(SE);
					}
				}

			}
			
			
		}
		for(int i =0; i<NewGEOS.size();i++)
		{
			String color= "";
			for(int li=0;li < geoFilteredData.size();li++)
			{
				if(NewGEOS.get(i).type==geoFilteredData.get(li).ID)
					color = geoFilteredData.get(li).color;
			}
			TappableMarker T = new TappableMarker(color,bitmap,new LatLong(NewGEOS.get(i).Lat,NewGEOS.get(i).Lon),mc,shortPress,ma,String.valueOf(NewGEOS.get(i).street_num));
			mapManager.getLayerManager().getLayers().add(T);
		}
		// Boundary points still being drawn, and the unfinished polygon, are put back because
		// ClearLayers removed them.
		if(mapManager.poly_markers!=null)
		{
			for(int i=0;i<mapManager.poly_markers.size();i++)
			{
				mapManager.getLayerManager().getLayers().add(mapManager.poly_markers.get(i));
			}
			if(mapManager.tempnewPoly!=null)
			mapManager.getLayerManager().getLayers().add(mapManager.tempnewPoly);

		}
		
	for(int i=0;i<GeoFencePolys.size();i++)
		{
			if(GeoFencePolys.get(i).polyLatLongs!=null)
			{
				GeoFencePoly GFP = GeoFencePolys.get(i);
				// Geofences are only rendered while the user is holding down or the boundary
				// cursor is active, so in other modes they disappear on each rebuild.
				if(ma.bHoldingDown || ma.CursorType == MainActivity.CURSORTYPE.BOUNDARY_CURSOR)
				{
					
					mapManager.RenderPolys(GFP._UUID,GFP.polyLatLongs,GeoFencePoly.GetSalesRep(GFP),GeoFencePoly.GetWeekDay(GFP),GeoFencePoly.GetBadZone(GFP));
				}
			}
		}
		// The adapter update is posted to the UI thread, which Android requires for changes that
		// reach views.
		ma.runOnUiThread(new Runnable()
		{

			@Override
			public void run() 
			{
				ma.UpdateSearchAdapter();	
			}
			
			
		});
		
		
		
		
	}
	public boolean isDistanceSame(double a , double b)
	{
		// Exact equality returns early. Otherwise the tolerance includes its limit: 10.0 and
		// 10.0001 differ by 0.0001, which is not greater than 0.0001, so they match.
		if(a==b)
			return true;
		// Values within 0.0001 of each other also match.
		if(Math.abs(a-b)>0.0001)
		return false;
			return true;
	}
	public void AddLongPressToList(MapGeoPoint p)
	{
		
		GeoPoints.add(p);
	}
	/**
	 * Reads the polygons from the database each time, not from GeoFencePolys. It returns every
	 * polygon that contains the point, or an empty list when there are none or the lookup gives
	 * null.
	 */
	public List<GeoFencePoly> CheckWithinPolys(MapGeoPoint p,String dealerUUID,String contractUUID)
	{
		List<GeoFencePoly> GFPS = new ArrayList<>();
		GeoFencePoly[] polys = GeoFencePoly.GetPolys(dh, contractUUID, dealerUUID);
		if(polys==null)
			return GFPS;
		for(int i = 0;i<polys.length; i++)
		{
			if(GeoFencePoly.Polycontains(polys[i],new LatLong(p.Lat,p.Lon)))
				GFPS.add(polys[i]);
		}
		
		return GFPS;
	}
	public void RefreshGeoFence(String dealerUUID,String contractUUID)
	{
		// Cleared first so that index i in the loop lines up with polys[i], and so that a null
		// lookup leaves the cache empty rather than stale.
		GeoFencePolys.clear();
		
		GeoFencePoly[] polys = GeoFencePoly.GetPolys(dh, contractUUID, dealerUUID);
		if(polys==null)
			return;
		for(int i = 0;i<polys.length; i++)
		{
			GeoFencePolys.add(polys[i]);
			if(GeoFencePolys.get(i).polyLatLongs!=null)
			{
				GeoFencePoly GFP = GeoFencePolys.get(i);
				if(ma.bHoldingDown || ma.CursorType == MainActivity.CURSORTYPE.BOUNDARY_CURSOR)
				{
					
					mapManager.RenderPolys(GFP._UUID,GFP.polyLatLongs,GeoFencePoly.GetSalesRep(GFP),GeoFencePoly.GetWeekDay(GFP),GeoFencePoly.GetBadZone(GFP));
				}
			}
		}
		
	}
	/**
	 * Replaces all loaded points with the results of several radius queries around (x, y). A point
	 * is added only when no point already in GeoPoints lies within 0.0001 degrees on both axes,
	 * which makes each query's cost grow with the number of points already loaded.
	 */
	public void DistanceTest(MainActivity ma,MapView mapView,double dist , double x , double y,String street_num, String street_name,String city,String dealerUUID,String contractUUID)
	{
		mapManager.ClearLayers();
		NewGEOS.clear();
		GeoPoints.clear();
		GeoFencePolys.clear();
		GeoFencePoly[] polys = GeoFencePoly.GetPolys(dh, contractUUID, dealerUUID);
		if(polys!=null)
		{
		for(int i = 0;i<polys.length;i++)
		{
			GeoFencePolys.add(polys[i]);
			if(GeoFencePolys.get(i).polyLatLongs!=null)
			{
				GeoFencePoly GFP = GeoFencePolys.get(i);
				if(ma.bHoldingDown || ma.CursorType == MainActivity.CURSORTYPE.BOUNDARY_CURSOR)
				{
					
					mapManager.RenderPolys(GFP._UUID,GFP.polyLatLongs,GeoFencePoly.GetSalesRep(GFP),GeoFencePoly.GetWeekDay(GFP),GeoFencePoly.GetBadZone(GFP));
				}
			}
		}
		}
		// The first two queries use ten times the radius, for example 5.0 when dist is 0.5, and
		// differ only in their last argument.
		MapGeoPoint points[] = MapGeoPoint.getGeoDistance(dh,dist*10,x,y,street_num,street_name,city, dealerUUID,contractUUID,0,14);
		if(points!=null)
		{
			// A result of exactly 200000 entries triggers the memory warning instead of the count
			// message.
			if(points.length==200000)
				ma.ShowToastMsg("TOO MANY POINTS REQUESTED! NOT ENOUGH MEMORY TO SHOW ALL LIMIT IS 100,000!");
			else
				ma.ShowToastMsg("Updating Housing data with "+ (points.length) +" results");

		for(int i=0;i<points.length;i++)
		{
			if(points[i]==null)continue;
			boolean exists=false;
			if(GeoPoints.size()!=0)
			{
				for(int t=0;t<GeoPoints.size();t++)
				{
					
					
					if(isDistanceSame(points[i].Lat,GeoPoints.get(t).Lat)&&
							isDistanceSame(points[i].Lon,GeoPoints.get(t).Lon))
					{
						
						exists=true;
						break;
					}

				}
			}
			if(exists==false)
			GeoPoints.add(points[i]);
		}
		}
		points = MapGeoPoint.getGeoDistance(dh,dist*10,x,y,street_num,street_name,city, dealerUUID,contractUUID,0,1);
		if(points!=null)
		{
			if(points.length==200000)
				ma.ShowToastMsg("TOO MANY POINTS REQUESTED! NOT ENOUGH MEMORY TO SHOW ALL LIMIT IS 100,000!");
			else
				ma.ShowToastMsg("Updating Housing data with "+ (points.length) +" results");

		for(int i=0;i<points.length;i++)
		{
			if(points[i]==null)continue;
			boolean exists=false;
			if(GeoPoints.size()!=0)
			{
				for(int t=0;t<GeoPoints.size();t++)
				{
					
					
					if(isDistanceSame(points[i].Lat,GeoPoints.get(t).Lat)&&
							isDistanceSame(points[i].Lon,GeoPoints.get(t).Lon))
					{
						
						exists=true;
						break;
					}

				}
			}
			if(exists==false)
			GeoPoints.add(points[i]);
		}
		}
		// The base-radius query is the only one whose null result shows the no-customer message.
		points = MapGeoPoint.getGeoDistance(dh,dist,x,y,street_num,street_name,city, dealerUUID,contractUUID,0,-1);
		if(points!=null)
		{
			if(points.length==200000)
				ma.ShowToastMsg("TOO MANY POINTS REQUESTED! NOT ENOUGH MEMORY TO SHOW ALL LIMIT IS 100,000!");
			else
				ma.ShowToastMsg("Updating Housing data with "+ (points.length) +" results");

		for(int i=0;i<points.length;i++)
		{
			if(points[i]==null)continue;
			boolean exists=false;
			if(GeoPoints.size()!=0)
			{
				for(int t=0;t<GeoPoints.size();t++)
				{
					
					
					if(isDistanceSame(points[i].Lat,GeoPoints.get(t).Lat)&&
							isDistanceSame(points[i].Lon,GeoPoints.get(t).Lon))
					{
						
						exists=true;
						break;
					}

				}
			}
			if(exists==false)
			GeoPoints.add(points[i]);
		}
		}
		else
		{
			ma.ShowToastMsg("No Customer Data Near that location");
		}
		// With no street number, three more queries run at a quarter, a half and the full radius,
		// for example 0.125, 0.25 and 0.5 when dist is 0.5.
		if(street_num.isEmpty())
		{
			
			points = MapGeoPoint.getGeoDistance(dh,dist/4,x,y,street_num,street_name,city, dealerUUID,contractUUID,1,-1);
			if(points!=null)
			{
			for(int i=0;i<points.length;i++)
			{
				if(points[i]==null)continue;
				boolean exists=false;
				
					for(int t=0;t<GeoPoints.size();t++)
					{
						
						
						if(isDistanceSame(points[i].Lat,GeoPoints.get(t).Lat)&&
								isDistanceSame(points[i].Lon,GeoPoints.get(t).Lon))
						{
							points[i]=null;
							exists=true;
							break;
						}

					}
				
				if(exists==false)
				GeoPoints.add(points[i]);
			}
			}
			points = MapGeoPoint.getGeoDistance(dh,dist/2,x,y,street_num,street_name,city, dealerUUID,contractUUID,1,-1);
			if(points!=null)
			{
			for(int i=0;i<points.length;i++)
			{
				if(points[i]==null)continue;
				boolean exists=false;
				
					for(int t=0;t<GeoPoints.size();t++)
					{
						
						
						if(isDistanceSame(points[i].Lat,GeoPoints.get(t).Lat)&&
								isDistanceSame(points[i].Lon,GeoPoints.get(t).Lon))
						{
							points[i]=null;
							exists=true;
							break;
						}

					}
				
				if(exists==false)
				GeoPoints.add(points[i]);
			}
			}
			points = MapGeoPoint.getGeoDistance(dh,dist,x,y,street_num,street_name,city, dealerUUID,contractUUID,1,-1);
			if(points!=null)
			{
			for(int i=0;i<points.length;i++)
			{
				if(points[i]==null)continue;
				boolean exists=false;
				
					for(int t=0;t<GeoPoints.size();t++)
					{
						
						
						if(isDistanceSame(points[i].Lat,GeoPoints.get(t).Lat)&&
								isDistanceSame(points[i].Lon,GeoPoints.get(t).Lon))
						{
							points[i]=null;
							exists=true;
							break;
						}

					}
				
				if(exists==false)
				GeoPoints.add(points[i]);
			}
			}
		// This cap applies only in the no-street-number branch; the last entries are removed until
		// 200000 remain. The count shown in the else branch is the length of the last query's
		// result, not the size of GeoPoints.
		if(GeoPoints.size()>200000)
			{
				ma.ShowToastMsg("TOO MANY POINTS REQUESTED! NOT ENOUGH MEMORY TO SHOW ALL LIMIT IS 200,000!");
				while(GeoPoints.size()>200000)
				{
					GeoPoints.remove(GeoPoints.size()-1);
				}
			}
			else
			{
				if(points!=null)
					ma.ShowToastMsg("Updating Housing data with "+ (points.length) +" results");
				else
					ma.ShowToastMsg("Nothing Found");
			}
		}
		Log.e("GeoPoints.size()",String.valueOf(GeoPoints.size()));
		FilterUpdate();

	}
	public void FilterUpdate()
	{
		this.ShowALL(mc, shortPress);
	}
	
	/**
	 * Replaces GeoPoints with the array in its original order, then redraws.
	 */
	public void SetGeos(MapGeoPoint[] geos)
	{
		GeoPoints.clear();
		for(int i = 0;i<geos.length;i++)
		{
			GeoPoints.add(geos[i]);
		}
		this.FilterUpdate();
	}
	public void UpdateCompass(float value)
	{
		// Only stores the heading; nothing in this class reads it back.
		this.GPSRotate=value;
	}
	public void UpdatedCounty(String countyUUID)
	{
		// A null result still clears GeoPoints and redraws, which leaves the map with no county
		// points.
		MapGeoPoint points[] = MapGeoPoint.getGeos(dh,"UUID",countyUUID);
		GeoPoints.clear();
		if(points==null)
		{
			FilterUpdate();
			return;
		}
		for(int i = 0; i<points.length;i++)
		{
			try
			{
			    // "0" is taken as meaning no customer, so the customer and contract lookups are
			    // skipped for those points.
			    if (!points[i].customerUUID.trim().contentEquals("0"))
			    {
			    	Customer C = Customer.getCustomer(dh, points[i].customerUUID);
			    	if(C!=null)
			    	{
			    		points[i].customer=C;
			    		Contract CT = Contract.getContract(dh, C._UUID);
			    		if(CT!=null)
			    		{
			    			points[i].customer.contract=CT;
			    		}
			    	}
			    }
			}
			catch(Exception ex)
			{
				// A failed lookup is logged and the point is still added below, only without its
				// customer data.
				ErrorLogger.AddError("Error Loading Customer " + ex.getMessage(), 99);
			}
			GeoPoints.add(points[i]);
		}
		// Loading a county turns every filter back on before the redraw.
		for(int i = 0 ; i < _Geoselections.length;i++)
			_Geoselections[i]=true;
		FilterUpdate();
	}
	public void SelectFilters(boolean all)
	{
		for(int i = 0 ; i < _Geoselections.length;i++)
		{
			_Geoselections[i]=all;
		}
		FilterUpdate();
	}
	public void UpdateFilter(String filterName, boolean selected) 
	{
		for(int i = 0; i < geoFilteredData.size();i++)
		{
			// The match is a substring test and stops at the first hit, so "Res" would pick the
			// first filter whose name contains it. Nothing is redrawn here; the change shows on
			// the next FilterUpdate.
			if(geoFilteredData.get(i).name.contains(filterName))
			{
				_Geoselections[i]=selected;
				break;
			}
		}
	}
}
