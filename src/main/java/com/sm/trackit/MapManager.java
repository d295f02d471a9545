/*
 * Builds and drives a mapsforge map view for MainActivity: it opens an offline map file, puts a
 * tile layer at the bottom of the layer stack and stacks markers and polygons above it. Long
 * presses and taps that reach the tile layer go to the LongPressGeo and ShortPressGeo callbacks.
 * AddPolyPoint and DrawPoly grow a draft polygon one point at a time, and the popup from
 * GeoTapMenu edits either that draft (through the temp fields) or a saved fence (through
 * GeoFencePoly by UUID). Init must run before anything else, because every method reaches the
 * activity through MA and the view built by CreateMapForm.
 */
package com.sm.trackit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

public class MapManager {

    /**
     * Activity set by Init; every method reads resources, preferences or shared managers through
     * it, so it must be set before any other call.
     */
    MainActivity MA;
    private MapView mapView;
    TileRendererLayer tileRendererLayer;

    /**
     * Layer manager of mapView, assigned in CreateMapForm. The tile layer is added to it first, so
     * it sits at index 0, which ClearLayers keeps.
     */
    LayerManager m_MapLayer;
    public LayerManager getLayerManager() {return m_MapLayer;}

    /**
     * Single name label shown by AddBubble; kept so the next AddBubble call can remove it before
     * adding a new one.
     */
    Marker Bubble;
    /**
     * Current GPS marker; UpdateGPSMarker removes the previous one before adding its replacement,
     * so at most one exists at a time.
     */
    RotatingMarker GPSmark;

    /**
     * Vertex markers of the draft polygon. DrawPoly creates a new list at the first point, and the
     * Save and Delete menu actions remove each one from the layers and then clear the list.
     */
    List<Marker> poly_markers;

    /**
     * Both callbacks are set by SetMapClick and used with no null check by the tile layer's
     * handlers, so SetMapClick must run before the first long press or tap reaches the map.
     */
    private LongPressGeo  mc;  //Longpress Callback
    private ShortPressGeo spg; //TAP Callback

    /**
     * Draft polygon; null until DrawPoly gets the fourth point, and set back to null when the
     * draft is saved or deleted.
     */
    Polygon tempnewPoly;

    int minzoom = 1;
    int maxzoom = 40;

    protected LatLong latLong1 = new LatLong(44.5, -93.4);
    protected LatLong latLong2 = new LatLong(44.499, -93.402);
    protected LatLong latLong3 = new LatLong(44.503, -93.399);
    protected LatLong latLong4 = new LatLong(44.51, -93.401);
    protected LatLong latLong5 = new LatLong(44.508, -93.408);
    protected LatLong latLong6 = new LatLong(44.515, -93.42);
    protected LatLong latLong7 = new LatLong(44.51, -93.41);
    protected LatLong latLong8 = new LatLong(44.51, -93.42);
    protected LatLong latLong9 = new LatLong(44.52, -93.43);
    protected LatLong latLong10 = new LatLong(44.514, -93.413);
    protected LatLong latLong11 = new LatLong(44.514, -93.423);
    protected LatLong latLong12 = new LatLong(44.524, -93.433);
    protected LatLong latLong13 = new LatLong(44.516, -93.4145);
    protected LatLong latLong14 = new LatLong(44.516, -93.4245);
    protected LatLong latLong15 = new LatLong(44.526, -93.4345);

    /**
     * This walks from the top index down, so each remove leaves the lower indices where they are.
     * With 5 layers it removes 4, 3, 2 and 1.
     */
    public void ClearLayers()
    {
        // keep the first layer (the base map tile layer), remove everything above it
        for (int i = getLayerManager().getLayers().size()-1; i > 0; i--)
            getLayerManager().getLayers().remove(i);

        getLayerManager().redrawLayers();
    }
    /**
     * Returns null until CreateMapForm has run through Init.
     */
    public MapView GetMapView()
    {
        return mapView;
    }
    /**
     * The activity must be stored before CreateMapForm, which uses it to build the view, the
     * preferences and the map file.
     */
    public void Init(MainActivity MActv) {
        MA = MActv;
        CreateMapForm();
    }
    /**
     * A latitude of exactly 0 is read as "no position given" and swaps in a fixed center for the
     * stored map name. Any other latitude is used as is, so a point on the equator also takes the
     * stored-map path.
     */
    public void SetCenter(LatLong LatL)
    {
        MapViewPosition mapViewPosition = (MapViewPosition) mapView.getModel().mapViewPosition;

        if (LatL.latitude == 0)
        {
            // Reads the activity's own preference file, the one WriteMapFile writes mapName into;
            // this is a different file from the one createSharedPreferences opens.
            SharedPreferences settings = MA.getPreferences(Context.MODE_PRIVATE);
            String mapName = (settings.getString("mapName", ""));

            // The empty default and "min.map" get the same center. A name matching none of the
            // branches leaves the center as it was, since each test is a separate if with no else.
            if (mapName.contentEquals(""))
            {mapViewPosition.setCenter(new LatLong(44.9240, -93.3100));}
            if (mapName.contentEquals("min.map"))
            {mapViewPosition.setCenter(new LatLong(44.9240, -93.3100));}
            if (mapName.contentEquals("wis.map"))
            {mapViewPosition.setCenter(new LatLong(43.3680, -88.7200));}
            if (mapName.contentEquals("texas.map"))
            {mapViewPosition.setCenter(new LatLong(30.3000, -97.8));}
            if (mapName.contentEquals("ny.map"))
            {mapViewPosition.setCenter(new LatLong(42.0000, -75.000));}
            if (mapName.contentEquals("co.map"))
            {mapViewPosition.setCenter(new LatLong(38.8700, -104.890));}
            if (mapName.contentEquals("fl.map"))
            {mapViewPosition.setCenter(new LatLong(28, -82));}
            if (mapName.contentEquals("sc.map"))
            {mapViewPosition.setCenter(new LatLong(32.82, -80.10));}
            if (mapName.contentEquals("nc.map"))
            {mapViewPosition.setCenter(new LatLong(34.20, -77.90));}
            if (mapName.contentEquals("ga.map"))
            {mapViewPosition.setCenter(new LatLong(33.76, -84.56));}
            if (mapName.contentEquals("sd.map"))
            {mapViewPosition.setCenter(new LatLong(44.00, -100.80));}
            // "ks.map" and "mo.map" get the same center point.
            if (mapName.contentEquals("ks.map"))
            {mapViewPosition.setCenter(new LatLong(38.9917, -94.748));}
            if (mapName.contentEquals("mo.map"))
            {mapViewPosition.setCenter(new LatLong(38.9917, -94.748));}
        }
        else
            {mapViewPosition.setCenter(LatL);}
    }

    /**
     * Builds the view, the tile layer and the fill paints. The order matters: preferences before
     * the model init, the cache and map file before the layer, the layer before zoom and
     * centering, and createMapViewPositions last, which sets the final start position.
     */
    public void CreateMapForm() {
        mapView = new MapView(MA);
        // preferencesFacade must exist before the model init below, which reads from it.
        createSharedPreferences();
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        // mapsforge loads the saved model state from the preferences facade here.
        mapView.getModel().init(preferencesFacade);
        mapView.setBuiltInZoomControls(hasZoomControls());
        mapView.getFpsCounter().setVisible(true);
        // Tile cache named "mapcache" with a screen ratio of 1.0, sized from the tile size and the
        // overdraw factor of this view's model.
        TileCache tileCache = AndroidUtil.createTileCache(MA, "mapcache",
                mapView.getModel().displayModel.getTileSize(), 1.0f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());
        MapFile MF = getMapFile();
        // The anonymous subclass turns any long press or tap that reaches the tile layer into a
        // callback call and then redraws, so markers or polygons the callback added appear at
        // once. Returning true ends the gesture here.
        tileRendererLayer = new TileRendererLayer(tileCache, MF,
                mapView.getModel().mapViewPosition, false, true, true, AndroidGraphicFactory.INSTANCE) {
            @Override
            public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                mc.callbackCall(tapLatLong);
                mapView.getLayerManager().redrawLayers();
                return true;
            }
            @Override
            public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                spg.SPG_callbackCall(tapLatLong);
                mapView.getLayerManager().redrawLayers();
                return true;
            }

        };



        // The layer renders with the library's built-in default theme.
        tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);
        m_MapLayer = mapView.getLayerManager();
        // Added before any overlay, so the tile layer is index 0 and is drawn under every marker
        // and polygon added later.
        m_MapLayer.getLayers().add(tileRendererLayer);
        // This zoom of 12 and the center from SetCenter below are replaced when
        // createMapViewPositions sets a full map position at the end of this method.
        mapView.setZoomLevel((byte)12);

        // Width passed to each fill paint below; the outline paint uses its own width of 2.
        int int_size = 4;

        // Each fill paint starts green and then gets a bitmap shader from a drawable, so the
        // drawable sets the fill look. Below API 21 every shader uses the marker_green drawable,
        // so all fills look the same there.
        shaderPaintblue = utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN), int_size, Style.FILL);
        {
            shaderPaintblue.setBitmapShader(AndroidGraphicFactory.convertToBitmap(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? MA.getDrawable(R.drawable.poly_blue) : MA.getResources().getDrawable(R.drawable.marker_green)));
            shaderPaintgreen = utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN), int_size, Style.FILL);
            shaderPaintgreen.setBitmapShader(AndroidGraphicFactory.convertToBitmap(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? MA.getDrawable(R.drawable.poly_green) : MA.getResources().getDrawable(R.drawable.marker_green)));
            shaderPaintpink = utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN), int_size, Style.FILL);
            shaderPaintpink.setBitmapShader(AndroidGraphicFactory.convertToBitmap(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? MA.getDrawable(R.drawable.poly_pink) : MA.getResources().getDrawable(R.drawable.marker_green)));
            shaderPaintorange = utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN), int_size, Style.FILL);
            shaderPaintorange.setBitmapShader(AndroidGraphicFactory.convertToBitmap(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? MA.getDrawable(R.drawable.poly_orange) : MA.getResources().getDrawable(R.drawable.marker_green)));
            shaderPaintpurple = utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN), int_size, Style.FILL);
            shaderPaintpurple.setBitmapShader(AndroidGraphicFactory.convertToBitmap(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? MA.getDrawable(R.drawable.poly_purple) : MA.getResources().getDrawable(R.drawable.marker_green)));
            shaderPaintred = utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN), int_size, Style.FILL);
            shaderPaintred.setBitmapShader(AndroidGraphicFactory.convertToBitmap(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? MA.getDrawable(R.drawable.poly_red) : MA.getResources().getDrawable(R.drawable.marker_green)));
            shaderPaintteal = utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN), int_size, Style.FILL);
            shaderPaintteal.setBitmapShader(AndroidGraphicFactory.convertToBitmap(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? MA.getDrawable(R.drawable.poly_teal) : MA.getResources().getDrawable(R.drawable.marker_green)));
            shaderPaintyellow = utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN), int_size, Style.FILL);
            shaderPaintyellow.setBitmapShader(AndroidGraphicFactory.convertToBitmap(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? MA.getDrawable(R.drawable.poly_yellow) : MA.getResources().getDrawable(R.drawable.marker_green)));
            // Fill used by RenderPolys for polygons flagged as bad zones.
            shaderPaintBlack = utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK), int_size, Style.FILL);
            shaderPaintBlack.setBitmapShader(AndroidGraphicFactory.convertToBitmap(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? MA.getDrawable(R.drawable.poly_black) : MA.getResources().getDrawable(R.drawable.marker_green)));
        }
        // One black outline paint shared by every polygon, both saved and draft.
        paintStroke = utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK), 2, Style.STROKE);
        // A zero latitude makes SetCenter pick the center for the stored map name.
        SetCenter(new LatLong(0,0));
        // Runs last; initializePosition sets both center and zoom 10, so this is the start
        // position the view keeps.
        createMapViewPositions();
    }


    /**
     * Sets a fixed center with zoom 10 on the given position and returns the same object.
     */
    protected MapViewPosition initializePosition(MapViewPosition mapViewPosition) {
        LatLong center = new LatLong(44.970697, -93.2614785);
        mapViewPosition.setMapPosition(new MapPosition(center, (byte) 10));
        return mapViewPosition;
    }


    /**
     * Collections created by the instance initializer below; the shown code only adds to
     * mapViewPositions.
     */
    protected ArrayList<LayerManager> layerManagers;

    protected ArrayList<MapViewPosition> mapViewPositions;
    protected PreferencesFacade preferencesFacade;
    protected TileCache tileCache;

    {
        // An instance initializer runs before any constructor body, so both lists exist before
        // Init is called.
        this.layerManagers = new ArrayList<LayerManager>();
        this.mapViewPositions = new ArrayList<MapViewPosition>();
    }

    /**
     * Fixed values; hasZoomControls feeds setBuiltInZoomControls in CreateMapForm.
     */
    protected float getScreenRatio() { return 1.0f; }
    protected boolean hasZoomControls() {return true;}

    /**
     * Stores the view's own position object after initializePosition has set its center and zoom.
     */
    protected void createMapViewPositions() {
        this.mapViewPositions.add(initializePosition((MapViewPosition) mapView.getModel().mapViewPosition));
    }

    /**
     * Opens a preference file named by MainActivity.getPersistableId and wraps it for mapsforge,
     * which reads the model state from it.
     */
    protected void createSharedPreferences() {
        SharedPreferences sharedPreferences = MA.getSharedPreferences(MA.getPersistableId(),
                Context.MODE_PRIVATE);

        this.preferencesFacade = new AndroidPreferences(sharedPreferences);
    }

    /**
     * Prefers loadedmap.map in the app's files directory, the file WriteMapFile writes. When that
     * file is missing, or mapsforge rejects its header, it opens the file named by
     * MainActivity.maplocation in the same directory instead.
     */
    protected MapFile getMapFile() {
        String loadedMapPath = MA.getFilesDir().getPath().toString() + "/loadedmap.map";
        File loadedMapFile = new File(loadedMapPath);;
        if (loadedMapFile.exists()) {
            try {
                return new MapFile(loadedMapFile);
            } catch (MapFileException e) {
                MapFile mapFile = MapFile.TEST_MAP_FILE;
                // Fallback path is the files directory plus MainActivity.maplocation.
                String mapPath =MA.getFilesDir().getPath().toString() + "/"+MainActivity.maplocation;
                File uniqueFile = new File("", mapPath);
                return new MapFile(uniqueFile);
            }
        }
        else {
            //Just Load Internal
            MapFile mapFile = MapFile.TEST_MAP_FILE;
            String mapPath =MA.getFilesDir().getPath().toString() + "/"+MainActivity.maplocation;
            File uniqueFile = new File("", mapPath);
            return new MapFile(uniqueFile);
        }
    }

    /**
     * Copies the named private file over loadedmap.map, which getMapFile prefers the next time the
     * map form is built, then stores _name in the activity preferences that SetCenter reads. The
     * name is committed after the copy, so if the copy fails the stored name stays as it was.
     */
    public void WriteMapFile(String _name)
    {
        try {
            // Same path getMapFile checks first, so the copy takes effect the next time the map
            // form is built.
            File newFile = new File(MA.getFilesDir().getPath().toString() + "/loadedmap.map");
            // FileOutputStream truncates an existing file, so an older map in this file is fully
            // replaced rather than partly overwritten.
            newFile.createNewFile();
            // getFileStreamPath resolves _name inside the app's files directory, and Android
            // rejects a name that contains a path separator.
            File mapFile = MA.getFileStreamPath(_name);

            InputStream in = new FileInputStream(mapFile);
            OutputStream out = new FileOutputStream(newFile);

            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1. A 2500-byte file is written as
            // 1024, 1024 and 452 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();

            // commit writes synchronously, so the new name is stored before this method returns.
            SharedPreferences.Editor prefEditor = MA.getPreferences(Context.MODE_PRIVATE).edit();
            prefEditor.putString("mapName", _name);
            prefEditor.commit();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the zoom on the view's position model and logs the level read back from that model
     * afterwards.
     */
    public void ChangeZoom(byte zoom)
    {
        MapViewPosition mapViewPosition = (MapViewPosition) mapView.getModel().mapViewPosition;

        mapViewPosition.setZoomLevel(zoom);

        Log.d("ZOOM", String.valueOf(mapViewPosition.getZoomLevel()));
    }

    /**
     * The point is stored before DrawPoly runs, because DrawPoly picks its step from the list size
     * including this point.
     */
    public void AddPolyPoint(LatLong latLong)
    {
        newPolyLatLons.add(latLong);
        DrawPoly(latLong);
    }

    /**
     * Adds a saved fence to the map: a polygon filled black for a bad zone or by day colour
     * otherwise, plus, for zones that are not bad, a text label at the first point. Returns the
     * polygon, already added to the layers.
     */
    public Polygon RenderPolys(String _UUID,LatLong []ll, List<String> salesNames, String dayName, boolean _badzone)
    {
        //TEXTVIEW
        markerView = new TextView(MA);
        utils.setBackground(markerView, MA.getResources().getDrawable(R.drawable.marker_green));
        // The marker-green bitmap taken here is only used if _badzone is true; otherwise it is
        // replaced by the label bitmap below.
        Bitmap mapMarkerIcon = utils.viewToBitmap(MA, markerView);
        mapMarkerIcon.incrementRefCount();

        Paint pt;

        // Bad zones always use the black fill and ignore dayName.
        if (_badzone)
            pt = shaderPaintBlack;
        else
            pt = GetRandomPaint(dayName);

        Polygon pl;
        // Its tap handler opens the menu only when this polygon is the smallest saved fence under
        // the tap.
        pl = new Polygon(pt, paintStroke, AndroidGraphicFactory.INSTANCE)
        {
            @Override
            public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                // A tap outside this polygon returns false so other layers can handle it.
                if (GeoFencePoly.Polycontains(this, tapLatLong)) {

                    List<GeoFencePoly> tempPolyList = new ArrayList<>();
                    // Running minimum of GetPolySize over every saved fence that contains the tap.
                    double smallestPolySize = 99999;

                    // Scans every fence held by mapGeoManager, not only those drawn, and keeps the
                    // smallest size among those containing the tap. With nested fences of size 5
                    // and 2, a tap inside both gives 2.
                    for (int k = 0; k < MA.mapGeoManager.GeoFencePolys.size(); k++) //for all geofences
                    {
                        GeoFencePoly gfp = MA.mapGeoManager.GeoFencePolys.get(k);

                        if (GeoFencePoly.Polycontains(gfp,tapLatLong)) {
                            {
                                double tempSize = GeoFencePoly.GetPolySize(gfp);
                                if (tempSize < smallestPolySize)
                                    smallestPolySize = tempSize;
                            }
                        }
                    }
                    // only the smallest polygon under the tap opens its menu
                    double tempWeAreSize = GeoFencePoly.GetPolySize(GeoFencePoly.GetPoly(MainActivity.dh,_UUID));
                    // This polygon's size is looked up again by its UUID and compared with the
                    // minimum; with sizes 5 and 2 only the size-2 polygon opens its menu. The <=
                    // lets a polygon whose size ties the minimum open it too.
                    if (tempWeAreSize <= smallestPolySize)
                       return GeoTapMenu(_UUID);
                    else return false;

                }
                return false;
            }
        };

        // Bad zones get no label.
        if (!_badzone) {
            {
                TextView bubbleView = new TextView(MA);
                utils.setBackground(bubbleView, MA.getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
                bubbleView.setGravity(Gravity.TOP);
                bubbleView.setMaxEms(20);
                bubbleView.setTextSize(15);
                bubbleView.setTextColor(android.graphics.Color.BLACK);
                // Names are joined with a trailing space each, then a newline and the day. Names X
                // and Y with Monday give "X Y \nMonday". A null list yields just "\nMonday".
                String finaltext = "";
                if (salesNames != null)
                    for (int i = 0; i < salesNames.size(); i++) {
                        finaltext += salesNames.get(i) + " ";
                    }

                finaltext = finaltext + "\n" + dayName;
                bubbleView.setText(finaltext);

                mapMarkerIcon = utils.viewToBitmap(MA, bubbleView);
                mapMarkerIcon.incrementRefCount();
                // A vertical offset of minus half the height lifts the bitmap so its bottom edge
                // sits on the point. An 80 px bubble moves up 40 px. The label is not kept in
                // Bubble, so AddBubble leaves it alone.
                Marker label = new Marker(ll[0], mapMarkerIcon, 0, -mapMarkerIcon.getHeight() / 2);
                getLayerManager().getLayers().add(label);
            }
        }

        // getLatLongs returns the polygon's own list, so adding to it sets the outline.
        List<LatLong> templatlonsList = pl.getLatLongs();

        for (int i=0;i<ll.length;i++)
        {templatlonsList.add(ll[i]);}
        // The label was added first, so the polygon lies above it in the layer stack.
        getLayerManager().getLayers().add(pl);
        return pl;
    }

    /**
     * Shows the polygon popup anchored on the GeoFilters button. A null UUID edits the draft
     * polygon held in the temp fields; any other UUID edits that saved fence through GeoFencePoly.
     * Returns true whether or not a popup appears, so the tap is always consumed.
     */
    public boolean GeoTapMenu(final String UUID) {
            final String[] pickupdays = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday",};
            final Button parent = (Button) MA.findViewById(R.id.but_GeoFilters); //anchor view of the popup menu
            PopupMenu popup = new PopupMenu(MA, parent);

            popup.getMenuInflater().inflate(R.menu.popuppoly, popup.getMenu());

            // When GetAllSalesMen returns null no popup is shown at all, yet the method still
            // returns true.
            SalesMan[] sm = SalesMan.GetAllSalesMen(MainActivity.dh);

            if (sm!=null) {

                // Names in the same order as sm; the dialogs map checkbox index i to
                // salesnames[i].
                final String[] salesnames = new String[sm.length];

                for (int i = 0; i < salesnames.length; i++)
                    salesnames[i] = sm[i].name;



                // Actions are chosen by comparing the clicked item's title with fixed strings, so
                // each title here must match the text in the popuppoly menu.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // a null UUID means the polygon currently being drawn, not yet saved
                        if (UUID == null) {
                            if (Objects.equals(item.getTitle(), "Assign Sales Rep"))
                            {
                                // This array starts from the draft's earlier picks each time
                                // the dialog opens. The dialog writes each click into it, and
                                // the loop below rebuilds the whole selection from it.
                                final boolean[] salesnameschecked = new boolean[salesnames.length];
                                for (int i = 0; i < salesnames.length; i++)
                                    salesnameschecked[i] = tempselectedPolySalesRep.contains(salesnames[i]);

                                {
                                    AlertDialog.Builder builder;
                                    builder = new AlertDialog.Builder(MA);
                                    builder.setTitle("Select Sales Rep");

                                    // Android's multi-choice dialog updates salesnameschecked in
                                    // place before this listener runs, so the array always holds
                                    // the current ticks.
                                    builder.setMultiChoiceItems(salesnames, salesnameschecked, new DialogInterface.OnMultiChoiceClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {

                                            // The draft list is emptied and refilled on every
                                            // click. Ticking the second of three names gives a
                                            // list holding only that name.
                                            tempselectedPolySalesRep.clear();
                                            List<String> selectedPolySalesRep = new ArrayList<>();

                                            //for loop to check whos checked
                                            for (int i = 0; i < salesnameschecked.length; i++)
                                            {
                                                if (salesnameschecked[i])
                                                    tempselectedPolySalesRep.add(salesnames[i]);
                                            }

                                        }
                                    });
                                    // OK keeps the picks already written into
                                    // tempselectedPolySalesRep by each click.
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            MA.ShowToastMsg("OK");
                                        }
                                    });
                                    // No clears the whole draft selection, including picks made
                                    // before this dialog opened.
                                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            MA.ShowToastMsg("OK");
                                            tempselectedPolySalesRep.clear();
                                        }
                                    });
                                    // The dialog cannot be dismissed with back or an outside
                                    // touch; it closes only through OK or No.
                                    builder.setCancelable(false);
                                    builder.create();
                                    builder.show();
                                }

                            }
                            if (Objects.equals(item.getTitle(), "Set Pickup Day"))
                            {
                                AlertDialog.Builder builder;
                                builder = new AlertDialog.Builder(MA);

                                // A day pick is stored only in the draft field; it is read when
                                // Save To Server calls SaveGeoFence.
                                builder.setTitle("Select Pickup Day")
                                        .setItems(pickupdays, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The 'which' argument contains the index position
                                                // of the selected item
                                                tempselectedPolyDayWeek = pickupdays[which];
                                            }
                                        });
                                builder.create();
                                builder.show();
                            }

                            // Saves the draft with its picked day, reps and bad-zone flag, then
                            // removes the polygon and its vertex markers and resets all draft
                            // state, so the next AddPolyPoint starts a new draft.
                            if (Objects.equals(item.getTitle(), "Save To Server"))
                            {
                                Toast.makeText(mapView.getContext(), "Polygon tap\n", Toast.LENGTH_SHORT).show();
                                // Must run before the reset below, because it reads the polygon's
                                // points and the temp fields.
                                SaveGeoFence(tempnewPoly, tempselectedPolyDayWeek, tempselectedPolySalesRep, tempbadzone);

                                getLayerManager().getLayers().remove(tempnewPoly);
                                for (int i = 0; i < poly_markers.size(); i++)
                                    getLayerManager().getLayers().remove(poly_markers.get(i));

                                newPolyLatLons.clear();

                                poly_markers.clear();

                                tempnewPoly = null;
                                tempbadzone = false;
                                tempselectedPolyDayWeek = "";
                                tempselectedPolySalesRep.clear();
                                // Reloads fences for the selected company and city and reapplies
                                // the filter, so the saved fence reappears as a rendered polygon;
                                // MA.selected_gc and its city index must be set.
                                MA.mapGeoManager.RefreshGeoFence(MA.selected_gc._UUID, MA.selected_gc.supportedCities.get(MA.selected_gc.selectedcity_index)._UUID);
                                MA.mapGeoManager.FilterUpdate();
                            }
                            // Drops the draft: same layer removal and reset as Save, without
                            // storing anything.
                            if (Objects.equals(item.getTitle(), "Delete"))
                            {
                                getLayerManager().getLayers().remove(tempnewPoly);
                                for (int i = 0; i < poly_markers.size(); i++)
                                    getLayerManager().getLayers().remove(poly_markers.get(i));

                                poly_markers.clear();
                                newPolyLatLons.clear();

                                tempnewPoly = null;
                                tempbadzone = false;
                                tempselectedPolyDayWeek = "";
                                tempselectedPolySalesRep.clear();
                            }
                            // Only sets the flag for SaveGeoFence; the draft polygon keeps its
                            // yellow fill.
                            if (Objects.equals(item.getTitle(), "Mark Bad Zone"))
                            {
                                tempbadzone = true;
                            }
                        } else {

                            // Saved-fence branch: each action writes straight to the stored fence
                            // through GeoFencePoly by UUID.
                            if (Objects.equals(item.getTitle(), "Assign Sales Rep"))
                            {
                                final boolean[] salesnameschecked = new boolean[salesnames.length];
                                // Ticks the boxes of names already stored on the fence. Stored
                                // reps A and C, among names A, B and C, tick indexes 0 and 2. A
                                // null list leaves every box clear.
                                List<String> loadedsalesrep = GeoFencePoly.GetSalesRep(GeoFencePoly.GetPoly(MainActivity.dh, UUID));
                                if (loadedsalesrep != null)
                                    for (int i = 0; i < salesnames.length; i++)
                                        for (int k = 0; k < loadedsalesrep.size(); k++) {
                                            if (salesnames[i].contentEquals(loadedsalesrep.get(k))) {
                                                salesnameschecked[i] = true;
                                            }
                                        }

                                {
                                    AlertDialog.Builder builder;
                                    builder = new AlertDialog.Builder(MA);
                                    builder.setTitle("Select Sales Rep");

                                    // Unlike the draft branch, every click rebuilds the list from
                                    // the array and stores it at once with SetSalesRep, so there
                                    // is nothing to undo when the dialog closes.
                                    builder.setMultiChoiceItems(salesnames, salesnameschecked, new DialogInterface.OnMultiChoiceClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                                            List<String> selectedPolySalesRep = new ArrayList<>();

                                            //for loop to check whos checked
                                            for (int i = 0; i < salesnameschecked.length; i++)
                                                if (salesnameschecked[i])
                                                    selectedPolySalesRep.add(salesnames[i]);

                                            GeoFencePoly.SetSalesRep(MA, UUID, selectedPolySalesRep);
                                        }
                                    });
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            MA.ShowToastMsg("OK");
                                        }
                                    });
                                    // There is no cancel button here; the only way out is OK,
                                    // which adds nothing since changes are already stored.
                                    builder.setCancelable(false);
                                    builder.create();
                                    builder.show();
                                }

                            }
                            // The chosen day is stored on the fence as soon as it is tapped.
                            if (Objects.equals(item.getTitle(), "Set Pickup Day"))
                            {
                                AlertDialog.Builder builder;
                                builder = new AlertDialog.Builder(MA);

                                builder.setTitle("Select Pickup Day")
                                        .setItems(pickupdays, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The 'which' argument contains the index position
                                                // of the selected item
                                                GeoFencePoly.SetPickupDay(MA, UUID, pickupdays[which]);
                                            }
                                        });
                                builder.create();
                                builder.show();

                            }
                            // Passes the fence's UUID to GeoFencePoly.SaveChanges.
                            if (Objects.equals(item.getTitle(), "Save To Server"))
                            {
                                GeoFencePoly.SaveChanges(MA, UUID);
                            }
                            // Returns at once after DeletePoly; the value is true, the same as the
                            // fall-through at the end.
                            if (Objects.equals(item.getTitle(), "Delete"))
                            {
                                GeoFencePoly.DeletePoly(MA, UUID);
                                return true;
                            }
                            // Sets the bad-zone flag on the stored fence by UUID.
                            if (Objects.equals(item.getTitle(), "Mark Bad Zone"))
                            {
                                GeoFencePoly.SetBadZone(MA, UUID, true);
                            }
                        }

                        // Cancel needs no action; closing the popup is enough.
                        if (Objects.equals(item.getTitle(), "Cancel")) //
                        {
                            return true;
                        }

                        // Every item click reports handled, matched or not.
                        return true;
                    }
                });
                popup.show(); //showing popup menu
        }
        return true;
    }

    /**
     * Fill paints built in CreateMapForm; GetRandomPaint and RenderPolys pick among them, and
     * DrawPoly uses the yellow one for the draft.
     */
    Paint shaderPaintblue;
    Paint shaderPaintgreen;
    Paint shaderPaintpink;
    Paint shaderPaintorange;
    Paint shaderPaintpurple;
    Paint shaderPaintred;
    Paint shaderPaintteal;
    Paint shaderPaintyellow;
    Paint shaderPaintBlack;
    Paint paintStroke;

    /**
     * A non-empty day name maps to a fixed fill, and any other non-empty text gets yellow. An
     * empty name gets a random fill. A null name is not equal to "", so it reaches the switch on a
     * String, which throws NullPointerException.
     */
    Paint GetRandomPaint(String _dayofweek)
    {
        if (!"".equals(_dayofweek))
        {
            switch (_dayofweek)
            {
                case "Monday":
                    return shaderPaintgreen;
                case "Tuesday":
                    return shaderPaintorange;
                case "Wednesday":
                    return shaderPaintpink;
                case "Thursday":
                    return shaderPaintpurple;
                case "Friday":
                    return shaderPaintred;
                case "Saturday":
                    return shaderPaintteal;
                case "Sunday":
                    return shaderPaintblue;
                default:
                    return shaderPaintyellow;
            }
        }
        else
        {
            // nextInt(8) returns 0 to 7. Every value except 1 has its own case, so 1 falls to the
            // default; each of the eight fills has a 1-in-8 chance.
            int rand = new Random().nextInt(8);
            switch (rand)
            {
                case 0:
                    return shaderPaintblue;
                case 2:
                    return shaderPaintgreen;
                case 3:
                    return shaderPaintorange;
                case 4:
                    return shaderPaintpink;
                case 5:
                    return shaderPaintpurple;
                case 6:
                    return shaderPaintred;
                case 7:
                    return shaderPaintteal;
                default:
                    return shaderPaintyellow;
            }
        }
    }
    /**
     * Points of the draft polygon in tap order; AddPolyPoint appends and the Save and Delete
     * actions clear it.
     */
    List<LatLong> newPolyLatLons = new ArrayList<>();
    /**
     * Draft settings gathered by the popup for a null UUID; Save passes them to SaveGeoFence and
     * then resets them to empty and false.
     */
    List<String> tempselectedPolySalesRep = new ArrayList<>();
    String tempselectedPolyDayWeek = "";
    boolean tempbadzone = false;
    boolean territoryMode = false;


    /**
     * Reassigned on every DrawPoly and RenderPolys call; it only serves as the source view for a
     * marker bitmap.
     */
    TextView markerView;
    /**
     * Steps the draft by point count. Points 1 to 3 only add vertex markers, the 4th adds its
     * marker and creates the polygon from all four points, and each later point adds a marker and
     * extends the polygon. A count of 0 matches no branch.
     */
    protected void DrawPoly(LatLong latLong) {

        //TEXTVIEW
        markerView = new TextView(MA);
        utils.setBackground(markerView, MA.getResources().getDrawable(R.drawable.marker_green));
        Bitmap mapMarkerIcon = utils.viewToBitmap(MA, markerView);
        mapMarkerIcon.incrementRefCount();

        if (newPolyLatLons.size()<4)
        {
            if (newPolyLatLons.size()==1) {
                // A new list is made at the first point, so markers from an earlier draft are not
                // carried over.
                poly_markers = new ArrayList<>();

                Marker m =new Marker(latLong, mapMarkerIcon, 0, 0);
                getLayerManager().getLayers().add(m);
                poly_markers.add(m);
            }
            else
            if (newPolyLatLons.size()==2)
            {
                Marker m = new Marker(latLong, mapMarkerIcon, 0, 0);
                getLayerManager().getLayers().add(m);
                poly_markers.add(m);
            }
            else
            if (newPolyLatLons.size()==3)
            {
                Marker m = new Marker(latLong, mapMarkerIcon, 0, 0);
                getLayerManager().getLayers().add(m);
                poly_markers.add(m);
            }
        }
        else
        if (newPolyLatLons.size()==4)
        {
            //CREATE POLY HERE WITH 4 Latlons
            Marker m = new Marker(latLong, mapMarkerIcon, 0, 0);
            getLayerManager().getLayers().add(m);
            poly_markers.add(m);

            // The draft always uses the yellow fill; the chosen day does not change it.
            tempnewPoly = new Polygon(shaderPaintyellow, paintStroke, AndroidGraphicFactory.INSTANCE)
            {
                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    if (GeoFencePoly.Polycontains(this, tapLatLong)) {
                    // A null UUID tells GeoTapMenu to work on the draft rather than a saved fence.
                    return GeoTapMenu(null);
                    }
                    else return false;
                }
            };

            List<LatLong> ll = tempnewPoly.getLatLongs();

            // Copies all four stored points, in tap order, into the new polygon's outline.
            for (int i=0;i<newPolyLatLons.size();i++)
            {ll.add(newPolyLatLons.get(i));}
            getLayerManager().getLayers().add(tempnewPoly);

        }
        else
        if (newPolyLatLons.size()>4)
        {
            Marker m = new Marker(latLong, mapMarkerIcon, 0, 0);
            getLayerManager().getLayers().add(m);
            // Extends the outline in place; this relies on tempnewPoly having been created at the
            // 4th point of the same draft.
            tempnewPoly.getLatLongs().add(latLong);
            poly_markers.add(m);
        }
    }

    /**
     * Stores the draft as a new fence record with a fresh random key, the selected company and
     * city, the current date, the given settings and the polygon's points.
     */
    public void SaveGeoFence(Polygon _p, String _days, List<String> _salesnames, boolean _badzone) {
        final String fk_key = UUID.randomUUID().toString();
        // The city UUID comes from the selected company's supportedCities at selectedcity_index,
        // so that index must be in range.
        String _city = MA.selected_gc.supportedCities.get(MA.selected_gc.selectedcity_index)._UUID;

        GeoFencePoly gfp = new GeoFencePoly(fk_key, MA.selected_gc._UUID, _city, "", "", MainActivity.dh.GetDateNow());


        try {
            // A JSONException here is only printed; the points are still set and the record is
            // saved.
            GeoFencePoly.SetProperties(gfp, _days, _salesnames, _badzone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Copies the outline straight from the polygon, so every point added through DrawPoly is
        // included.
        GeoFencePoly.SetLatLongs(gfp, _p.getLatLongs());
        gfp.SavetoDatabase(MainActivity.dh, gfp);
    }

    /**
     * Theme that reads rendertheme.xml from the app's assets, with no menu callback and an empty
     * path prefix.
     */
    protected XmlRenderTheme getRenderTheme() {
        return new XmlRenderTheme() {

            @Override
            public InputStream getRenderThemeAsStream() throws FileNotFoundException {
                try {
                    // Returns the open asset stream; the reader of the theme consumes it.
                    InputStream f = MA.getAssets().open("rendertheme.xml");
                    if (f==null)
                    {
                        Log.d("S","IT IS NULL");
                    }else
                    {Log.d("S","IT IS NOT NULL");}
                    return f;
                }
                catch (IOException e)
                {Log.e("ERROR",e.getMessage());}
                // On an IOException the message is logged and null is returned in place of a
                // stream.
                return null;
            }

            @Override
            public XmlRenderThemeMenuCallback getMenuCallback() {
                // No style menu is offered, and the setter below ignores any callback it is given.
                return null;
            }

            @Override
            public String getRelativePathPrefix() {
                return "";
            }

            @Override
            public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {

            }
        };
    }


    /**
     * Builds a cache with the same name and parameters as the one CreateMapForm makes, storing it
     * in the tileCache field.
     */
    protected void createTileCaches() {
        this.tileCache = AndroidUtil.createTileCache(MA, "mapcache",
                mapView.getModel().displayModel.getTileSize(), 1.0f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());
    }
    /**
     * Reads the live center from the view's position model.
     */
    public LatLong getCenter()
    {
        return mapView.getModel().mapViewPosition.getCenter();
    }

    /**
     * The old bubble is removed before the null check, so passing null just clears it.
     */
    public void AddBubble(MapGeoPoint mgp)
    {
        if (Bubble!= null)
            getLayerManager().getLayers().remove(Bubble);
        if (mgp==null)
            return;
        TextView bubbleView = new TextView(MA);
        utils.setBackground(bubbleView, MA.getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
        bubbleView.setGravity(Gravity.TOP);
        bubbleView.setMaxEms(20);
        bubbleView.setTextSize(15);
        bubbleView.setTextColor(android.graphics.Color.BLACK);
        // The label shows only the point's name; its Lat and Lon place the marker.
        bubbleView.setText(mgp.name);

        Bitmap mapMarkerIcon2 = utils.viewToBitmap(MA, bubbleView);
        mapMarkerIcon2.incrementRefCount();
        LatLong marklatlong = new LatLong(mgp.Lat,mgp.Lon);

        Bubble = new Marker(marklatlong, mapMarkerIcon2,0, -mapMarkerIcon2.getHeight() / 2);
        getLayerManager().getLayers().add(Bubble);
    }


    /**
     * Swaps the GPS marker for one at the new point and copies the coordinates into
     * mapGeoManager.gpsGEO, so the map and that shared point stay in step.
     */
    public void UpdateGPSMarker(LatLong ll) {
        if (GPSmark!=null)
            getLayerManager().getLayers().remove(GPSmark);

        GPSmark = utils.createRotationMarker(R.drawable.gpsicon, ll);

        getLayerManager().getLayers().add(GPSmark);

        MA.mapGeoManager.gpsGEO.Lat = ll.latitude;
        MA.mapGeoManager.gpsGEO.Lon = ll.longitude;
    }


    /**
     * postRotate takes degrees about the origin, and createBitmap sizes the result to fit the
     * rotated image with filtering on; a 100x50 bitmap turned 90 degrees comes back 50x100.
     */
    public static android.graphics.Bitmap RotateBitmap(android.graphics.Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return android.graphics.Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }


    /**
     * Callbacks used by the tile layer's onLongPress and onTap in CreateMapForm.
     */
    public void SetMapClick(LongPressGeo mc, ShortPressGeo spg)
    {
        this.mc = mc;
        this.spg = spg;
    }
}
