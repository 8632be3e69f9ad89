/*
 * Runs an interactive astronomy viewer that paints a polar disc map and draws sun, moon, stars,
 * cities, airports, buoys, structures, live flights, routes and distance lines over it. A place
 * sits at distance (90 − latitude) × width ÷ 360 from the centre, at an angle taken from
 * longitude. A Clock observable holds the simulated time, and its degrees value drives the sun,
 * moon and star positions; buttons and pickers move it, and update() mirrors it into the clock
 * label. mainLoop runs on earthTimer: it draws a whole frame into whichever of two buffer bitmaps
 * is off screen, hands it to the touch image view on the UI thread and then schedules the next
 * frame, while toggle buttons only flip state that later frames read. Two other timers keep a
 * Google Map in step, one moving the sun, moon and location markers and one rebuilding markers
 * whenever googleEarthMapNeedsRefresh is set. No frame is drawn until loadBitmaps has set
 * bitmapsLoaded, and onDestroy stops the timers and recycles those bitmaps.
 */
package com.evbetix.yinyangapp;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evbetix.yinyangapp.cities.CitiesCache;
import com.evbetix.yinyangapp.cities.City;
import com.evbetix.yinyangapp.flightroutes.Airport;
import com.evbetix.yinyangapp.flightroutes.AirportsCache;
import com.evbetix.yinyangapp.flightroutes.FlightRoute;
import com.evbetix.yinyangapp.flightroutes.FlightRouteCache;
import com.evbetix.yinyangapp.flightroutes.RoutePosition;
import com.evbetix.yinyangapp.gps.GPSTracker;
import com.evbetix.yinyangapp.ndbc.BuoyObservation;
import com.evbetix.yinyangapp.ndbc.NDBCAPI;
import com.evbetix.yinyangapp.opensky.Flight;
import com.evbetix.yinyangapp.opensky.OpenSky;
import com.evbetix.yinyangapp.openweathermap.OpenWeatherMapAPI;
import com.evbetix.yinyangapp.structure.Structure;
import com.evbetix.yinyangapp.structure.StructureCache;
import com.evbetix.yinyangapp.sunriseset.Result;
import com.evbetix.yinyangapp.sunriseset.SunRiseSetAPI;
import com.evbetix.yinyangapp.utils.DateFormatTS;
import com.evbetix.yinyangapp.utils.DistanceCalculator;
import com.evbetix.yinyangapp.utils.HiddenPlace;
import com.evbetix.yinyangapp.utils.NumberFormatTS;
import com.evbetix.yinyangapp.utils.PointCartesian;
import com.evbetix.yinyangapp.utils.PointPolar;
import com.evbetix.yinyangapp.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import net.aksingh.owmjapis.CurrentWeather;
import net.aksingh.owmjapis.DailyForecast;

/**
 * Besides being the screen, the activity receives the map-ready callback, the date and time picker
 * results, marker, map click and long-click events, and Observer updates from the clock, the
 * airport cache and the buoy source.
 */
public class YinYangActivity extends YouTubeBaseActivity implements OnMapReadyCallback, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener {

    public static final String YOUTUBE_KEY = "YOUR_YOUTUBE_API_KEY";
    /**
     * Radius in bitmap pixels within which a second press counts as the same spot for a double
     * tap. drawLastTouchedPoint uses the same value as the radius of the red ring around a pending
     * tap.
     */
    static final int DOUBLE_TAP_RAD = 40;
    /**
     * Playlist id passed to the video player when the videos button is checked.
     */
    static final String ASTROLABE_PLAYLIST = "PLUdBgL47pNWicbhlYvGHeYNi5Jkd8aSdq";
    private static final String LOG_TXT = "YinYangActiviy";
    /**
     * Degrees added to the negated clock angle to get a map longitude for the sun and moon
     * markers, so with the clock at 0 the sun marker sits at longitude 90.
     */
    private static final double GOOGLE_MAPS_LONG_CORRECTION = 90.0;

    /**
     * Milliseconds that a first press stays eligible for a double tap, and also how long its ring
     * stays drawn.
     */
    private static final int DOUBLE_TAP_MS = 5000;
    /**
     * Degrees subtracted from every star rotation computed in drawStars.
     */
    static final double STAR_CORRECTION = 268.0;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog to choose the time or date
     * picker.
     */
    public static final int TIME_PICKER_ID = 998;
    public static final int DATE_PICKER_ID = 999;
    /**
     * Distance limit in nautical miles for nearby airport markers on the Google Map;
     * updateGoogleMap compares degrees × 60 against it.
     */
    static final int MAX_AIRPORT_RADIUS_NM = 1000;
    /**
     * Number of longest routes that setFlightReplayMode scans for the earliest timestamp.
     */
    static final int MAX_FLIGHTS_TRACKING = 10;
    public static final Logger logger = Logger.getLogger(YinYangActivity.class.getName());
    /**
     * Index at which updateGoogleMap stops adding route polylines.
     */
    public static final int MAX_ROUTES_GOOGLE_MAP = 100;
    /**
     * Period in milliseconds at which the map timer checks googleEarthMapNeedsRefresh.
     */
    static final int MARKER_UPDATE_INTERVAL = 1000;
    public static final int MAX_FLIGHT_ROUTES = 500;
    /**
     * Period in milliseconds for moving the sun, moon, visibility circle and location markers on
     * the Google Map.
     */
    static final int GOOGLE_MAP_SUNMOON_UPDATE_INTERVAL = 200;
    /**
     * Delay in milliseconds from the end of one frame to the start of the next.
     */
    static final int PAUSE_INTERVAL = 5;
    /**
     * Camera zoom used whenever the Google Map is centred on the current location.
     */
    static final int ZOOM_LEVEL = 10;
    private final Object sync = new Object();
    /**
     * Simulated time source. Every sun, moon, star and day-length calculation reads its degrees,
     * and its notifications update the clock label.
     */
    private Clock clock;
    private TextView clockTextView;
    private Calendar cal;
    private Button setTimeButton;
    private Button nowButton;
    private Button plus24HButton;
    private Button minus24HButton;
    private Button plus30DButton;
    private Button minus30DButton;
    private Button teleportButton;
    /**
     * Date and time captured by setToNow. onCreateDialog seeds the pickers from these fields, so
     * they must be filled before a picker first opens.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int seconds;

    private ToggleButton mapToggleButton;
    private ToggleButton earthToggleButton;
    private ToggleButton yinyangToggleButton;
    private ToggleButton pauseToggleButton;
    private ToggleButton citiesToggleButton;
    private ToggleButton compassLockToggleButton;
    // Two earth buffers are swapped each frame for double buffering
    private boolean earthBufferSwap = true;
    private Bitmap febufferbitmap1;
    private Bitmap febufferbitmap2;
    private Bitmap febitmap;
    private Bitmap starsBitmap;
    private Bitmap airportBitmap;
    private Bitmap structureBitmap;
    private Bitmap compassbitmap;
    private Bitmap sunBitmapForAE;
    private Bitmap sunBitmapForMap;
    private Bitmap moonBitmapForAE;
    private Bitmap moonBitmapForMap;
    /**
     * Set last in loadBitmaps. mainLoop draws nothing while it is false, so no frame can read a
     * bitmap that is still null.
     */
    private boolean bitmapsLoaded = false;
    private Timer loadTimer = new Timer();
    private TextView sunRiseSetTextBox;
    private ToggleButton sunrisesetToggleButton;
    private ToggleButton weatherToggleButton;
    private ToggleButton buoysToggleButton;
    private ToggleButton structuresToggleButton;
    private ToggleButton locationDataDisplayToggleButton;
    private ToggleButton shadowCheckToggleButton;
    private TextView shadowTimeTextView;
    private ToggleButton hiddenPlaceToggleButton;
    private ToggleButton flightSpeedsToggleButton;
    /**
     * Source of the current location. Teleports, taps and markers set an override on it, so every
     * drawing method sees the chosen place rather than only the device position.
     */
    private GPSTracker gpsTracker;
    private AaronModel model;
    private double sunnearest;
    private double moonnearest;
    private City nearestsun;
    private City nearestmoon;
    private Button distanceToButton;
    private TextView moonSunLat;

    private SunRiseSetAPI sunRiseSetAPI;
    private Timer earthTimer = new Timer();
    private NumberFormatTS nf = new NumberFormatTS(NumberFormat.getNumberInstance());
    private NumberFormatTS intnf = new NumberFormatTS(NumberFormat.getIntegerInstance());
    private OpenSky openSky;
    private ToggleButton liveFlightsToggleButton;
    private TextView weatherTextView;
    private OpenWeatherMapAPI openWeatherMapAPI;
    private ToggleButton airportsToggleButton;
    boolean drawing = false;
    boolean firsttouch = true;

    private AirportsCache airportsCache;
    private CitiesCache citiesCache;
    private StructureCache structureCache;

    private ToggleButton starsToggleButton;
    private BitmapFactory.Options opts;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm");
    private int mecolor = Color.parseColor("#CCFFFF");
    private FlightRouteCache flightRouteCache;
    private Bitmap flightRoutesBitmap;
    private ToggleButton flightRoutesToggleButton;
    private Button homeButton;
    private ToggleButton videosToggleButton;
    /**
     * Latest compass heading from the orientation sensor, kept within 0..360. It is NaN until the
     * first reading, which is why getRotationDegrees treats NaN as 0.
     */
    private double bearing = Double.NaN;
    /**
     * Set when the first compass reading arrives. Until then drawNorth draws nothing in the
     * unlocked mode.
     */
    private boolean hasbearing = false;
    /**
     * Earth image rotated once for the unlocked view and reused each frame. It is redrawn only
     * when northLockedNeedsRedraw is set, for example after a location change or a new earth
     * image.
     */
    private Bitmap northLockedEarth = null;
    private Bitmap rotatedStars = null;
    /**
     * Starts as NaN, and NaN never equals any float, so the first comparison in drawStars fails
     * and the first rotation gets rendered.
     */
    private double rotatedStarsAngle = Double.NaN;
    private DateFormat dateTimeInstance = new DateFormatTS(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT));
    private DateFormat timeFormat = new DateFormatTS(DateFormat.getTimeInstance(DateFormat.SHORT));
    /**
     * Pending first press of a double tap, in unrotated polar bitmap coordinates (degrees,
     * pixels); null when no press is pending.
     */
    private PointPolar lastTouched = null;
    private long lastTouchedTime = 0L;
    private Airport selectedAirport = null;
    private boolean flightReplayMode = false;

    /**
     * Keeps bearing current from orientation sensor events. values[0] is folded into 0..360, so
     * −30 becomes 330 and 370 becomes 10.
     */
    private SensorEventListener mySensorEventListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        @Override
        public void onSensorChanged(SensorEvent event) {
            float compassBearing = event.values[0];
            while (compassBearing<0) compassBearing += 360;
            while (compassBearing > 360) compassBearing -= 360;
            bearing = compassBearing;
            hasbearing = true;
        }
    };
    private Handler handler;
    private GoogleMap googleMap = null;
    private MapFragment mapFragment;
    private YouTubePlayerView youTubePlayerView;
    private YouTubePlayer yTubePlayer;
    private Timer googleMapUpdateTimer;
    /**
     * Holds every marker, circle and polyline once it has been added, so later refreshes move or
     * toggle them instead of adding duplicates.
     */
    private GoogleMapState googleMapState = new GoogleMapState();
    private Toast toast;
    private HiddenPlace hiddenPlace;
    private NDBCAPI ndbcapi;
    /**
     * Clock degrees recorded when the route bitmap was last rendered.
     */
    double lastFlightRouteUpdateTimeDegrees = 0;
    private boolean firstshowflightroute = true;
    /**
     * True until updateFlightRoutesBitmapSync first renders routes. While it is set, the routes
     * button refuses to check and drawFlightRoutes draws nothing.
     */
    private boolean flightRoutesBitmapIsBlank = true;
    private Bitmap flightRoutesBufferBitmap;
    /**
     * Set by any code that changes what the Google Map should show. The map timer clears it and
     * runs updateGoogleMap once, so several requests within one polling period collapse into one
     * rebuild.
     */
    private boolean googleEarthMapNeedsRefresh = false;
    /**
     * Tells mainLoop to re-render northLockedEarth on its next unlocked, rotated frame.
     */
    private boolean northLockedNeedsRedraw = true;
    /**
     * Direction used the next time the pause button starts the clock; it is flipped after each
     * use.
     */
    private boolean ffwd = true;
    private Bitmap northLockedFlightRoutesBitmap = null;
    private Bitmap moonBufferBitmap = null;

    private TouchImageView astrolabeTouchImageView;

    /**
     * Lines added by doDistanceCalc and drawn every frame. A copy-on-write list lets the drawing
     * thread iterate it while the UI thread adds to it.
     */
    private CopyOnWriteArrayList<PolarLine> distanceLines = new CopyOnWriteArrayList<>();

    public GPSTracker getGpsTracker() {
        return gpsTracker;
    }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yin_yang);

        ActivityManager activityManager = (ActivityManager)this.getApplication().getSystemService(this.getApplication().ACTIVITY_SERVICE);
        Log.i("Test", "Large Memory Limit "+activityManager.getLargeMemoryClass()+" MB");
        Log.i("Test", " Memory Limit  "+activityManager.getMemoryClass()+" MB");
        showToast("Welcome to Sun-Moon Flat Earth Astrolabe", Toast.LENGTH_LONG);

        AssetManager assetManager = getAssets();

        gpsTracker = new GPSTracker(this, this);

        doPermissions();

        astrolabeTouchImageView = findViewById(R.id.astrolabeImageView);
        // Turns presses on the disc into locations. The first press of the session only shows a
        // hint. Each later press is mapped back to unrotated polar coordinates, and a second press
        // close to the pending one within DOUBLE_TAP_MS teleports there.
        astrolabeTouchImageView.addOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = true;
                // A move cancels any pending first tap, so panning or pinching never completes a
                // double tap.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    lastTouched = null;
                    lastTouchedTime = 0;
                }

                // Presses are handled only while getMode() returns NONE; in any other mode they
                // are ignored here.
                if (event.getAction() == MotionEvent.ACTION_DOWN && astrolabeTouchImageView.getMode()==TouchImageView.NONE && event!=null) {
                    double bearingdegrees;
                    // The hint toast appears on the very first press only, and that press is not
                    // recorded as a tap.
                    if (firsttouch) {
                        showToast("Zoom and pan then double tap to teleport", Toast.LENGTH_LONG);
                        firsttouch=false;
                    } else {
                        float x = event.getX();
                        float y = event.getY();
                        Location h = new Location("Me");

                        Matrix ast = astrolabeTouchImageView.getMatrix();
                        Matrix m = new Matrix(ast);
                        // Map the touch point back into bitmap coordinates
                        Matrix inverse = new Matrix();
                        m.invert(inverse);
                        double posbearing, radius;

                        if (astrolabeTouchImageView.getImageBitmap()!=null) {

                            // A zero-size rectangle is mapped through the inverse matrix, and its
                            // left and bottom edges give the touch point in bitmap pixels.
                            RectF src = new RectF(x, y, x, y);
                            RectF dest = new RectF();
                            inverse.mapRect(dest, src);
                            PointF invertedPoint = new PointF(dest.left, dest.bottom);
                            float wid = astrolabeTouchImageView.getImageBitmap().getWidth();
                            float height = astrolabeTouchImageView.getImageBitmap().getHeight();
                            // Offsets from the bitmap centre as fractions of width and height, so
                            // a press on the centre gives dx = dy = 0 and one on the right edge
                            // gives dx = 0.5.
                            double xratio = invertedPoint.x / wid;
                            double yratio = invertedPoint.y / height;
                            double dx = xratio - 0.5;
                            double dy = yratio - 0.5;
                            // atan2 returns −π..π; the result is converted to degrees and raised
                            // into 0..360, so −90 becomes 270.
                            posbearing = Math.atan2(dy, dx);
                            bearingdegrees = 180.0 * posbearing / Math.PI;
                            while (bearingdegrees < 0) {
                                bearingdegrees += 360;
                            }

                            Log.d("Main", x + " " + y + " -> " + nf.formatTS(xratio) + "," + nf.formatTS(yratio) + " bearing " + bearingdegrees);
                            // The radius is scaled by width only. A press on the right edge of the
                            // disc therefore gives 0.5 × width, which is the disc radius in
                            // pixels.
                            radius = Math.sqrt(dx * dx + dy * dy) * wid;
                            PointPolar clickpoint = new PointPolar(bearingdegrees, radius);
                            // Undoes the rotation currently applied to the displayed disc, so the
                            // stored point matches the unrotated map whatever rotation the
                            // location or compass has set.
                            clickpoint.rotate(-getRotationDegrees());
                            while (clickpoint.getDegrees() < 0) {
                                clickpoint.rotate(360);
                            }
                            long now = System.currentTimeMillis();
                            // Nearness is tested in Cartesian pixels, because two presses at about
                            // the same radius with angles near 0 and near 360 would look far apart
                            // in polar form.
                            if (lastTouched != null) {
                                PointCartesian pc = getPointCartesian(lastTouched, wid);
                                PointCartesian pc2 = getPointCartesian(clickpoint, wid);
                                double dlst = Math.sqrt((pc.getX() - pc2.getX()) * (pc.getX() - pc2.getX()) + (pc.getY() - pc2.getY()) * (pc.getY() - pc2.getY()));
                                if (dlst <= DOUBLE_TAP_RAD) {
                                    if (now - lastTouchedTime < DOUBLE_TAP_MS) {
                                        Log.d("Main", "Double tap");
                                        Location loc = new Location("Me");
                                        // Inverts the drawing mapping: the angle becomes longitude
                                        // 90 − angle and the radius becomes latitude 90 − 360 ×
                                        // radius ÷ width. With width 1200, a press at angle 90 and
                                        // radius 300 gives longitude 0 and latitude 0.
                                        double newlongit = 90.0 - clickpoint.getDegrees();
                                        while (newlongit < 0) newlongit += 360;
                                        loc.setLongitude(newlongit);
                                        loc.setLatitude(90.0 - (360.0 * (clickpoint.getRadius() / wid)));
                                        updateLocation(loc, "Clicked location");
                                    }
                                    // A completed or too-late second press clears the pending tap.
                                    lastTouched = null;
                                    lastTouchedTime = 0;

                                }
                            }
                            {
                                // This bare block runs after every mapped press, so the press just
                                // handled becomes the new pending tap, even straight after a
                                // teleport.
                                lastTouched = clickpoint;
                                lastTouchedTime = now;
                            }
                        }
                    }
                }
                return (ret);
            }
        });

        googleMapUpdateTimer = new Timer();

        // Opens the airport asset once and closes it; a failure is only printed, and loading
        // happens later from the airports button.
        try {
            InputStream is = assetManager.open("airports.dat");
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        flightRouteCache = new FlightRouteCache();

        // Observed so that clock changes reach update(), which rewrites the clock label on the UI
        // thread.
        clock = new Clock();
        clock.addObserver(this);
        // Takes the tracker and the clock, so sunrise-sunset requests can follow both the chosen
        // place and the simulated date.
        sunRiseSetAPI = new SunRiseSetAPI(gpsTracker, clock);
        weatherTextView = findViewById(R.id.weatherTextView);
        weatherTextView.setTextColor(Color.YELLOW);
        weatherTextView.setBackgroundColor(Color.BLACK);
        weatherTextView.setAlpha(0.7f);

        sunRiseSetTextBox = findViewById(R.id.sunRiseSettextbox);
        sunRiseSetTextBox.setAlpha(0.75f);
        sunRiseSetTextBox.setVisibility(View.GONE);
        sunRiseSetTextBox.setBackgroundColor(Color.BLACK);
        sunRiseSetTextBox.setTextColor(Color.WHITE);
        // Decode options shared by every bitmap decode. inSampleSize 2 halves each dimension and
        // RGB_565 stores 2 bytes per pixel. inMutable lets canvases draw into decoded bitmaps,
        // which the flight speed overlay depends on.
        opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inDither = true;
        opts.inSampleSize = 2;
        opts.inMutable = true;

        // The map fragment starts hidden, and the map button fades it in.
        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getView().setVisibility(View.GONE);
        googleMap = mapFragment.getMap();

        // Every 200 ms after a 500 ms start delay, this moves the sun, moon, visibility circle and
        // location markers to the current clock time. It does nothing while the map button is
        // unchecked.
        loadTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateTimeLocDepsOnGoogleMap();
            }
        }, 500, GOOGLE_MAP_SUNMOON_UPDATE_INTERVAL);

        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setMapToolbarEnabled(true);
        googleMap.setContentDescription("Sun-Moon Flat Earth Astrolabe Google Projection");
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);

        // Needs Play Services. Checking starts the map and fades the view in over two seconds with
        // 0.05 alpha steps about 100 ms apart; unchecking hides it at once.
        mapToggleButton = findViewById(R.id.mapToggleButton);
        mapToggleButton.setChecked(false);
        mapToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean available = checkPlayServices();
                if (!available) {
                    showToast("Google Play Services is not installed. Please install it to use this feature.", Toast.LENGTH_LONG);
                }else{
                    final View mv = mapFragment.getView();
                    if (!mapToggleButton.isChecked()) {
                        mv.setVisibility(View.GONE);
                    } else {
                        // Requests the async map callback and sets the refresh flag before the
                        // view becomes visible.
                        startGoogleMap();
                        mv.setAlpha(0f);
                        mv.setVisibility(View.VISIBLE);
                        for (float i = 0; i <= 1; i += 0.05f) {
                            earthTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each step reads the button again, so unchecking
                                            // during the fade sends alpha to 0 instead of
                                            // continuing upward.
                                            mv.setAlpha(mapToggleButton.isChecked() ? Math.min(1, mv.getAlpha() + 0.05f) : 0f);
                                            // When it gets to 0 we don't want to hide if user is toggling interim
                                            if (!mapToggleButton.isChecked()) {
                                                mv.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                }
                            }, (int) (2000 * i));
                        }
                        // ensure it doesn't get left mid way somehow
                        earthTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mv.setAlpha(mapToggleButton.isChecked() ? 1f : 0f);
                                        mv.setVisibility(mapToggleButton.isChecked() ? View.VISIBLE : View.GONE);

                                    }

                                });
                            }
                        }, 2200);
                    }
                }
            }
        });

        // Opens the city list in teleport mode; a pick goes through setCity.
        teleportButton = findViewById(R.id.teleportButton);
        teleportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                citySelector(false);
            }
        });

        // Clears the override location, then recentres everything on whatever location the tracker
        // now reports.
        homeButton = findViewById(R.id.homeButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gpsTracker.setOverrideLocation(null);
                updateLocation(gpsTracker.getLocation(), "Home");

            }
        });

        // Opens the same city list in distance mode; a pick goes through doDistanceCalc.
        distanceToButton = findViewById(R.id.distanceToButton);

        distanceToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                citySelector(true);
            }
        });

        openSky = new OpenSky(this);
        // The city list is read from an asset. If the asset fails to open, citiesCache stays null
        // and citySelector shows nothing.
        try {
            InputStream is = assetManager.open("worldcitiespopfilt.txt");

            citiesCache = new CitiesCache(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            InputStream is = assetManager.open("ultratall.csv");
            structureCache = new StructureCache(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Observed so that airport data arriving in the cache sets the map refresh flag through
        // update().
        airportsCache = new AirportsCache();
        airportsCache.addObserver(this);
        model = new AaronModel();
        nf.setMaximumFractionDigits(2);
        sunrisesetToggleButton = findViewById(R.id.sunrisesetToggleButton);
        sunrisesetToggleButton.setChecked(false);
        // The sunrise panel and the weather panel share screen space, so checking this one
        // unchecks the weather button and hides its panel. The weather button does the reverse.
        sunrisesetToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sunRiseSetTextBox.setVisibility(sunrisesetToggleButton.isChecked() ? View.VISIBLE : View.GONE);
                if (sunrisesetToggleButton.isChecked()) {
                    sunRiseSetTextBox.bringToFront();
                    weatherToggleButton.setChecked(false);
                    weatherTextView.setVisibility(View.GONE);
                    updateWeather();
                }
            }
        });

        buoysToggleButton = findViewById(R.id.buoysToggleButton);
        buoysToggleButton.setChecked(false);
        // Only changes the visibility of buoy markers that already exist; updateGoogleMap creates
        // them once with the button's state at that time.
        buoysToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Marker marker : googleMapState.getBuoys()) {
                    marker.setVisible(buoysToggleButton.isChecked());
                }
            }
        });

        structuresToggleButton = findViewById(R.id.structuresToggleButton);
        structuresToggleButton.setChecked(false);
        structuresToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Marker marker : googleMapState.getStructures()) {
                    marker.setVisible(structuresToggleButton.isChecked());
                }
            }
        });

        starsToggleButton = findViewById(R.id.starsToggleButton);
        starsToggleButton.setChecked(false);
        liveFlightsToggleButton = findViewById(R.id.liveFlightsToggleButton);
        // Switches the live flight source on or off; drawFlights plots whatever it currently
        // holds.
        liveFlightsToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSky.setActive(liveFlightsToggleButton.isChecked());
            }
        });
        flightSpeedsToggleButton = findViewById(R.id.flightSpeedsToggleButton);
        // Rebuilds febitmap from the base earth image, with the speed matrix blended on top when
        // checked. Either way the cached rotated copy is marked stale, so the next unlocked frame
        // shows the new image.
        flightSpeedsToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flightSpeedsToggleButton.isChecked()) {
                    Bitmap loadedfebitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ae1200, opts);

                    Bitmap flightSpeeds = BitmapFactory.decodeResource(getResources(), R.drawable.flightmatrix1200, opts);
                    Canvas canvas = new Canvas(loadedfebitmap);
                    Paint p = new Paint();
                    // When a bitmap is drawn only the paint's alpha matters, so the overlay goes
                    // on at 150 of 255, about 59% opacity.
                    p.setColor(Color.TRANSPARENT);
                    p.setAlpha(150);
                    canvas.drawBitmap(flightSpeeds, 0, 0, p);
                    febitmap = Utils.createTransparentBitmapFromBitmap(loadedfebitmap, Color.BLACK);
                    flightSpeeds.recycle();
                    loadedfebitmap.recycle();
                    northLockedNeedsRedraw = true;
                } else {
                    Bitmap loadedfebitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ae1200, opts);
                    febitmap = Utils.createTransparentBitmapFromBitmap(loadedfebitmap, Color.BLACK);
                    loadedfebitmap.recycle();
                    northLockedNeedsRedraw = true;
                }
            }
        });
        airportsToggleButton = findViewById(R.id.airportsToggleButton);
        airportsToggleButton.setChecked(false);
        // Marker visibility follows the button. The first check with an empty cache starts loading
        // airports.dat into the cache, and a failed open is only logged.
        airportsToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleMapState.getNearbyAirportMarkers() != null) {
                    for (Marker marker : googleMapState.getNearbyAirportMarkers()) {
                        marker.setVisible(airportsToggleButton.isChecked());
                    }
                }
                if (airportsToggleButton.isChecked() && airportsCache.getAirports().isEmpty()) {
                    try {
                        showToast("Loading airport data", Toast.LENGTH_LONG);
                        InputStream is = getAssets().open("airports.dat");
                        airportsCache.loadAirports(is);
                    } catch (IOException e) {
                        Log.d(LOG_TXT, "Airports load failed: " + e);
                    }
                }
            }
        });
        weatherToggleButton = findViewById(R.id.weatherToggleButton);
        weatherToggleButton.setChecked(false);
        // Turns the weather source on or off and shows or hides its panel. Showing it hides the
        // sunrise panel, and updateWeather fills in the text at once.
        weatherToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWeatherMapAPI.setActive(weatherToggleButton.isChecked());
                weatherTextView.setVisibility(weatherToggleButton.isChecked() ? View.VISIBLE : View.GONE);
                if (weatherToggleButton.isChecked()) {
                    weatherTextView.bringToFront();
                    sunrisesetToggleButton.setChecked(false);
                    sunRiseSetTextBox.setVisibility(View.GONE);
                    updateWeather();
                }
            }
        });

        youTubePlayerView = findViewById(R.id.yt);
        videosToggleButton = findViewById(R.id.videosButton);
        videosToggleButton.setTextColor(Color.RED);

        // Loads and plays the playlist only once the player has initialised. Before that
        // yTubePlayer is null and the view is just shown or hidden.
        videosToggleButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videosToggleButton.isChecked()) {
                    showToast("Here is my YouTube playlist of over 130 flat Earth videos from my YouTube channel in deescending order of popularity.", Toast.LENGTH_LONG);
                    try {

                        if (yTubePlayer != null) {
                            yTubePlayer.loadPlaylist(ASTROLABE_PLAYLIST);
                            yTubePlayer.play();
                        }
                    } catch (Exception e) {
                        showToast("Playlist load failed", Toast.LENGTH_LONG);
                    }
                } else {
                    if (yTubePlayer != null) {
                        yTubePlayer.pause();
                    }
                }
                youTubePlayerView.setVisibility(videosToggleButton.isChecked() ? View.VISIBLE : View.GONE);
            }
        });

        nowButton = findViewById(R.id.nowButton);

        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setToNow();
            }
        });
        shadowCheckToggleButton = findViewById(R.id.shadowCheckToggleButton);
        shadowCheckToggleButton.setChecked(false);
        // Unchecking clears the text, so an old result does not reappear on the next check.
        shadowCheckToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shadowTimeTextView.setVisibility( shadowCheckToggleButton.isChecked() ? View.VISIBLE : View.GONE);
                if (!shadowCheckToggleButton.isChecked()) {
                    shadowTimeTextView.setText("");
                }
            }
        });

        hiddenPlaceToggleButton = findViewById(R.id.hiddenPlaceToggleButton);
        hiddenPlaceToggleButton.setChecked(false);
        hiddenPlaceToggleButton.setEnabled(false);
        // Enabled only after updateFlightRoutesBitmapSync has rendered routes. Checking loads any
        // saved hidden-place data from the app files directory and makes sure the places are
        // calculated, showing a toast while that is still in progress. Once results exist it saves
        // them back.
        hiddenPlaceToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (hiddenPlaceToggleButton.isChecked()) {
                    File f = new File(getFilesDir() + "/hiddenplace.dat");
                    try {
                        hiddenPlace.load(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    boolean calced = hiddenPlace.ensureHiddenPlacesCalced();
                    if (!calced) {
                        showToast("Hidden places calculating", Toast.LENGTH_LONG);
                    }
                    if (hiddenPlace.getHiddenPlaces() != null) {
                        try {
                            hiddenPlace.save(f);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        locationDataDisplayToggleButton = findViewById(R.id.locationDataDisplayToggleButton);
        locationDataDisplayToggleButton.setChecked(true);

        plus24HButton = findViewById(R.id.plus24HButton);
        // Moves the simulated time a day ahead through Calendar, so month and year rollovers are
        // handled; 31 Dec 23:10 becomes 1 Jan 23:10. The date is set first, then the
        // sunrise-sunset data is refreshed, then the time is set.
        plus24HButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                Date d = clock.getDate();
                cal.setTime(d);
                cal.add(Calendar.HOUR_OF_DAY, 24);
                clock.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                sunRiseSetAPI.refreshNow();
                clock.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            }
        });
        // Same as the +24 h button with −24 hours; 1 Mar 00:30 becomes the last day of February at
        // 00:30.
        minus24HButton = findViewById(R.id.minus24HButton);
        minus24HButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                Date d = clock.getDate();
                cal.setTime(d);
                cal.add(Calendar.HOUR_OF_DAY, -24);
                clock.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                sunRiseSetAPI.refreshNow();
                clock.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

            }
        });
        // Moves the simulated date 30 days on through DAY_OF_YEAR, keeping the hour and minute,
        // with the same three-step order as the day buttons.
        plus30DButton = findViewById(R.id.plus30DButton);
        plus30DButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                Date d = clock.getDate();
                cal.setTime(d);
                cal.add(Calendar.DAY_OF_YEAR, 30);
                clock.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                sunRiseSetAPI.refreshNow();
                clock.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

            }
        });
        // Moves the simulated date 30 days back, keeping the hour and minute.
        minus30DButton = findViewById(R.id.minus30DButton);
        minus30DButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar cal = Calendar.getInstance();
                Date d = clock.getDate();
                cal.setTime(d);
                cal.add(Calendar.DAY_OF_YEAR, -30);
                clock.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                sunRiseSetAPI.refreshNow();
                clock.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

            }
        });

        setTimeButton = findViewById(R.id.setTimeButton);
        // Stops the clock and unchecks pause before opening both pickers. The date picker, opened
        // second, appears on top, and onDateSet and onTimeSet write the choices into the clock.
        setTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.info("Click date");
                pauseToggleButton.setChecked(false);
                clock.setTicking(false);
                showDialog(TIME_PICKER_ID);
                showDialog(DATE_PICKER_ID);
            }
        });

        citiesToggleButton = findViewById(R.id.citiesToggleButton);
        citiesToggleButton.setChecked(true);
        // Changes only the visibility of existing city markers; the disc reads the button on every
        // frame.
        citiesToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Marker> l = googleMapState.getCityMarkers();
                if (l != null) {
                    for (Marker marker : l) {
                        marker.setVisible(citiesToggleButton.isChecked());
                    }
                }

            }
        });
        compassLockToggleButton = findViewById(R.id.compassLockToggleButton);
        compassLockToggleButton.setChecked(false);

        yinyangToggleButton = findViewById(R.id.yinyangToggleButton);
        yinyangToggleButton.setChecked(true);

        pauseToggleButton = findViewById(R.id.pauseToggleButton);
        pauseToggleButton.setChecked(false);
        // Checking starts the clock ticking in the direction held in ffwd and then flips ffwd, so
        // successive runs alternate: the first goes forwards, the next backwards. Unchecking just
        // stops the ticking.
        pauseToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pauseToggleButton.isChecked()) {
                    clock.setForwards(ffwd);
                    ffwd = !ffwd;
                }
                clock.setTicking(pauseToggleButton.isChecked());
                pauseToggleButton.setTextOn(ffwd ? "FFWD" : "REW");
            }
        });
        earthToggleButton = findViewById(R.id.earthToggleButton);
        earthToggleButton.setChecked(true);
        flightRoutesToggleButton = findViewById(R.id.flightRoutesToggleButton);
        flightRoutesToggleButton.setChecked(false);
        // While no routes have been rendered, a check is refused and starts the route load
        // instead. The first successful check also turns off the earth image and turns on
        // airports. Route polylines on the map follow the button either way.
        flightRoutesToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flightRoutesToggleButton.isChecked()) {
                    if (flightRoutesBitmapIsBlank) {
                        ensureFlightCacheLoaded();
                        String txt = "You can enable Flight Routes once the flight route data has loaded";
                        showToast(txt, Toast.LENGTH_SHORT);
                        flightRoutesToggleButton.setChecked(false);
                        return;
                    } else {
                        if (firstshowflightroute) {
                            // setChecked does not run the earth button's click listener. Only its
                            // checked state changes, which the drawing loop reads each frame. The
                            // airports button is clicked, so its listener loads the airports.
                            earthToggleButton.setChecked(false);
                            if (!airportsToggleButton.isChecked()) airportsToggleButton.performClick();
                            firstshowflightroute = false;
                        }
                    }
                }
                if (googleMapState.getFlightroutePolylines() != null) {
                    for (Polyline polyline : googleMapState.getFlightroutePolylines()) {
                        polyline.setVisible(flightRoutesToggleButton.isChecked());
                    }
                }
            }
        });

        clockTextView = findViewById(R.id.clockTextView);
        clockTextView.setTextColor(Color.WHITE);
        // Tapping the clock label does the same as the set-time button: it stops the clock and
        // opens both pickers.
        clockTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.info("Click date");
                pauseToggleButton.setChecked(false);
                clock.setTicking(false);
                showDialog(TIME_PICKER_ID);
                showDialog(DATE_PICKER_ID);
            }
        });
        clockTextView.bringToFront();
        clockTextView.setBackgroundColor(Color.BLACK);
        clockTextView.setAlpha(0.75f);

        shadowTimeTextView = findViewById(R.id.shadowTimeTextView);
        shadowTimeTextView.setTextColor(Color.YELLOW);
        shadowTimeTextView.setBackgroundColor(Color.DKGRAY);
        shadowTimeTextView.setVisibility(shadowCheckToggleButton.isChecked() ? View.VISIBLE : View.INVISIBLE);
        // Sets the clock and the picker fields to the device time before the first frame is drawn.
        setToNow();
        this.moonSunLat = findViewById(R.id.sunMoonLatTextView);
        moonSunLat.setTextColor(Color.YELLOW);
        moonSunLat.setBackgroundColor(Color.DKGRAY);
        moonSunLat.bringToFront();
        RelativeLayout buttonSection = findViewById(R.id.buttonSection);
        ImageView titleGraphicImageView = findViewById(R.id.titleGraphicImageView);
        // Set the z-order of the overlay views
        clockTextView.bringToFront();
        weatherTextView.bringToFront();
        shadowTimeTextView.bringToFront();
        buttonSection.bringToFront();
        titleGraphicImageView.bringToFront();
        youTubePlayerView.bringToFront();

        // Starts the drawing loop. Each frame schedules the next, so this single task keeps it
        // running until onDestroy cancels earthTimer.
        earthTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainLoop(getRotationDegrees(), true);
            }
        }, PAUSE_INTERVAL);

        subscribeToCompass();
        moveGoogleMapToLocation();
        openWeatherMapAPI = new OpenWeatherMapAPI(this);
        // Built with the city, airport and route caches, whose data it calculates hidden places
        // from.
        hiddenPlace = new HiddenPlace(citiesCache, airportsCache, flightRouteCache);
        // The bitmaps are decoded a second after start on the load timer thread, off the UI
        // thread; frames before that skip drawing.
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadBitmaps();
            }
        }, 1000);
        // Forces one map rebuild on the first poll.
        googleEarthMapNeedsRefresh = true;
        // Polls the refresh flag every MARKER_UPDATE_INTERVAL ms, clears it and runs
        // updateGoogleMap on the UI thread.
        googleMapUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (googleEarthMapNeedsRefresh) {
                    googleEarthMapNeedsRefresh = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() { updateGoogleMap();
                        }
                    });
                }

            }
        }, 5, MARKER_UPDATE_INTERVAL);
        initialiseYouTubePlayer();
        // Buoy data updates reach update(), which sets the map refresh flag.
        ndbcapi = new NDBCAPI();
        ndbcapi.addObserver(this);
    }
    /**
     * Back only pauses and hides the video player; super is not called, so Back does not close the
     * activity.
     */
    @Override
    public void onBackPressed()
    {
        if (yTubePlayer!=null) {
            yTubePlayer.pause();
        }
        videosToggleButton.setChecked(false);
        youTubePlayerView.setVisibility(View.GONE);
    }
    /**
     * Stores the player once it has initialised. Its full-screen listener calls onBackPressed
     * whichever way full screen changes, which pauses and hides the player. A failure only shows a
     * toast.
     */
    private void initialiseYouTubePlayer() {
        youTubePlayerView.initialize(YOUTUBE_KEY, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
                Log.d(LOG_TXT, "Youtube Initialised OK");
                YinYangActivity.this.yTubePlayer = youTubePlayer;
                YinYangActivity.this.yTubePlayer.setFullscreenControlFlags(8);
                YinYangActivity.this.yTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean b) {
                        onBackPressed();
                    }
                });

            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                YinYangActivity.this.showToast("Youtube Player Failed", Toast.LENGTH_LONG);
            }
        });
}

    /**
     * Sets the refresh flag and asks for the async map callback when Play Services is present;
     * otherwise it only shows a toast.
     */
    private void startGoogleMap() {
        googleEarthMapNeedsRefresh = true;
        boolean available = checkPlayServices();
        if (!available) {
            showToast("Google Play Services is not installed. Aerial map feature disabled.", Toast.LENGTH_LONG);
        } else {
            mapFragment.getMapAsync(YinYangActivity.this);
        }

    }

    /**
     * Returns true only when Play Services reports SUCCESS. A problem the user can fix shows the
     * library's error dialog; any other problem finishes the activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        final int resultCode = gApi.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {

            if (gApi.isUserResolvableError(resultCode)) {
                gApi.getErrorDialog(this, resultCode, 1).show();
            } else {
                finish();
            }
            return false;
        } else {
            return true;
        }
    }
    /**
     * Starts a route load only once: it returns when routes are already cached or a load has
     * already been requested.
     */
    private void ensureFlightCacheLoaded() {
        if (!flightRouteCache.getCachedRoutes().isEmpty() || flightRouteCache.hasLoadBeenRequested()) {
            return;
        }
        loadFlightRouteCacheFromFiles();

    }
    /**
     * Loads on the load timer thread 10 ms later. After the zip is parsed, it renders the route
     * bitmap and sets the map flag so polylines get added. An IOException is only printed, and the
     * bitmap is still rendered from whatever the cache holds.
     */
    private void loadFlightRouteCacheFromFiles() {
        if (flightRouteCache.getCachedRoutes().isEmpty()) {
            showToast("Loading flight route data. Please be patient. If the app crashes it is due to hitting the app memory limit for your device.", Toast.LENGTH_LONG);
            loadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        ZipInputStream zipInputStream = new ZipInputStream(getAssets().open("routes.zip"));
                        flightRouteCache.loadFlightRoutes(zipInputStream, getFilesDir().getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    updateFlightRoutesBitmapSync();
                    googleEarthMapNeedsRefresh = true;
                }
            }, 10);
        }
    }

    /**
     * Decodes every image and creates working bitmaps the same size as the decoded ones: each
     * createBitmap copy is cleared to give an empty canvas of matching size. The earth buffers are
     * sized from the earth image, and the route bitmaps and rotated stars from the star image.
     */
    private void loadBitmaps() {
        Bitmap loadedfebitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ae1200, opts);
        febitmap = Utils.createTransparentBitmapFromBitmap(loadedfebitmap, Color.BLACK);
        loadedfebitmap.recycle();

        starsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.planisphere1200, opts);
        febufferbitmap1 = Bitmap.createBitmap(febitmap);
        Utils.makeTransparent(febufferbitmap1);
        febufferbitmap2 = Bitmap.createBitmap(febitmap);
        Utils.makeTransparent(febufferbitmap2);
        northLockedEarth = Bitmap.createBitmap(febitmap);
        Utils.makeTransparent(northLockedEarth);
        flightRoutesBitmap = Bitmap.createBitmap(starsBitmap);
        flightRoutesBitmap.setHasAlpha(true);
        Utils.makeTransparent(flightRoutesBitmap);
        flightRoutesBufferBitmap = Bitmap.createBitmap(starsBitmap);
        flightRoutesBufferBitmap.setHasAlpha(true);
        Utils.makeTransparent(flightRoutesBufferBitmap);

        compassbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_small, opts);
        sunBitmapForAE = BitmapFactory.decodeResource(getResources(), R.drawable.sun60, opts);
        airportBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.airport, opts);
        structureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.structure, opts);
        sunBitmapForMap = BitmapFactory.decodeResource(getResources(), R.drawable.sun100, opts);
        moonBitmapForAE = BitmapFactory.decodeResource(getResources(), R.drawable.moon40, opts);
        moonBitmapForMap = BitmapFactory.decodeResource(getResources(), R.drawable.moon60, opts);
        northLockedFlightRoutesBitmap = Bitmap.createBitmap(flightRoutesBitmap);

        rotatedStars = Bitmap.createBitmap(starsBitmap);
        // The moon buffer is a square of twice 8% of the earth width, matching rad in drawMoon;
        // width 1200 gives 192 × 192.
        int rad = (int) (febitmap.getWidth() * 0.08);

        moonBufferBitmap = Bitmap.createBitmap(rad * 2, rad * 2, Bitmap.Config.ARGB_8888);
        bitmapsLoaded = true; // Must be last

    }
    /**
     * Asks for all five permissions when any one is missing. Request code 14 is matched in
     * onRequestPermissionsResult to re-read the location.
     */
    private void doPermissions() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 14);
    }
    /**
     * Sets the clock to the device date and time, refreshing sunrise-sunset data between the two
     * calls, and copies the fields that seed the pickers. The seconds are kept in a field but not
     * passed to the clock.
     */
    private void setToNow(){
        cal = Calendar.getInstance();
        clock.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        sunRiseSetAPI.refreshNow();
        clock.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        seconds = cal.get(Calendar.SECOND);
        showToast("Set to " + this.dateTimeInstance.format(cal.getTime()), Toast.LENGTH_LONG);

    }
    /**
     * Unregistering first means calls from both onCreate and onResume never leave two
     * registrations. A device with no orientation sensor gets no bearing.
     */
    private void subscribeToCompass() {
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        sm.unregisterListener(mySensorEventListener);
        // Get the default sensor for returning compass bearing data
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (s != null) {
            sm.registerListener(mySensorEventListener, s, SensorManager.SENSOR_DELAY_GAME);
        }
    }
    /**
     * Returns the rotation of the drawn disc in degrees. Unlocked, it equals the location's
     * longitude, or 0 without a location. Compass-locked, it is longitude minus bearing: longitude
     * 10 and bearing 30 give −20. Java's % keeps the sign, so results lie between −360 and 360.
     */
    private double getRotationDegrees() {
        double ret = 0;
        if (!compassLockToggleButton.isChecked()) {
            Location l = gpsTracker.getLocation();
            if (l != null) ret = l.getLongitude(); // Default behavior - rotate according to location
        } else {
            Location location = gpsTracker.getLocation();
            double longit = location == null ? 0 : location.getLongitude();
            double b = Double.isNaN(bearing) ? 0 : bearing;
            ret = (longit - b) % 360;
        }
        return ret;
    }

    /**
     * Stops simulated time and the compass while hidden. onResume subscribes the compass again but
     * leaves the clock stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseToggleButton.setChecked(false);
        clock.setTicking(false);
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        sm.unregisterListener(mySensorEventListener);
    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            subscribeToCompass();
        }
        catch (Exception e) {
            Log.d(LOG_TXT,"Could not resub to compass");
        }
    }
    // Show dialog boxes
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DATE_PICKER_ID)
            return new DatePickerDialog(this, this, year, month, day);
        else if (id == TIME_PICKER_ID)
            return new TimePickerDialog(this, this, hour, minute, true);
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 14 is the code used in doPermissions; after the user answers, the tracker reads the
        // location again.
        if (requestCode == 14) {
            if (gpsTracker != null) {
                gpsTracker.updateLocation();
            }
        }
    }
    /**
     * Draws the moon phase disc in the top-right corner; with width 1200 it has radius 96 and
     * centre (1104, 96). The phase is painted into moonBufferBitmap, rotated with the clock and
     * display angle. A grey halo, the disc and a compass rose turned by the clock angle are then
     * drawn onto the frame.
     */
    private void drawMoon(Canvas tempCanvas, double rotationDegrees){

        int w = tempCanvas.getWidth();
        int h = tempCanvas.getHeight();
        double moonphase = model.getLunarPhase(clock.getDegrees());
        int cenX = (int) (w * 0.92);
        int ceny = (int) (w * 0.08);
        int rad = (int) (w * 0.08);
        Utils.makeTransparent(moonBufferBitmap);
        Canvas moonCanvas = new Canvas(moonBufferBitmap);
        // The background and shadow colours swap between phase ranges, and whiteBackground is the
        // exclusive-or of the two tests. At phase 5 the first test is false and the second true,
        // so the background is light grey.
        boolean whiteBackground1 = moonphase >= 15;
        boolean whiteBackground2 = (moonphase < 8) || (moonphase >= 15 && moonphase <= 22);

        moonCanvas.rotate((whiteBackground1 ? 90 : 270) + ((int) (clock.getDegrees() + rotationDegrees) % 360), rad, rad);
        boolean whiteBackground = (whiteBackground1 != whiteBackground2);
        Paint mypaint = new Paint();
        mypaint.setStyle(Paint.Style.FILL);
        mypaint.setColor(whiteBackground ? Color.LTGRAY : Color.BLACK);
        moonCanvas.drawCircle(rad, rad, rad, mypaint);
        mypaint.setColor(whiteBackground ? Color.BLACK : Color.LTGRAY);
        mypaint.setStyle(Paint.Style.FILL);
        // Half-width of the terminator ellipse is |rad × cos(12 × phase degrees)|. Phase 0 gives
        // the full radius, phase 7.5 gives 0 (a straight edge) and phase 15 the full radius again.
        double radadjust = Math.abs(rad * Math.cos(12 * moonphase * Math.PI / 180));
        int radadj = (int) radadjust;
        RectF rectF = new RectF(rad - radadj, 0, rad + radadj, rad * 2);
        moonCanvas.drawOval(rectF, mypaint);
        RectF rectF2 = new RectF(0f, 0f, rad * 2f, rad * 2f);
        // A half disc in the foreground colour covers one side, and together with the ellipse
        // leaves the phase shape.
        moonCanvas.drawArc(rectF2, whiteBackground ? 90 : 270, 180, true, mypaint);
        mypaint.setStyle(Paint.Style.FILL);
        mypaint.setAlpha(150);
        mypaint.setColor(Color.DKGRAY);
        tempCanvas.drawCircle(cenX, ceny, (int)(rad*1.1), mypaint);
        tempCanvas.drawBitmap(moonBufferBitmap, cenX - rad, ceny - rad, mypaint);
        int compasswidth = compassbitmap.getWidth();
        Matrix m = new Matrix();
        // The compass rose is centred on the moon disc, shrunk to 80% and turned by the clock
        // angle minus 90.
        m.setTranslate(cenX - compasswidth / 2, ceny - compasswidth / 2);
        m.postScale(0.8f, 0.8f, cenX, ceny);
        m.postRotate((int) (clock.getDegrees() % 360) - 90, cenX, ceny);
        tempCanvas.drawBitmap(compassbitmap, m, new Paint());
    }

    /**
     * Rings the pending first tap for DOUBLE_TAP_MS and labels it with its latitude and longitude.
     * The stored point is unrotated, so it is rotated by the current rotation to stay over the
     * same place while the disc turns.
     */
    private void drawLastTouchedPoint(Canvas tempCanvas) {
        // Draw touched point
        PointPolar lastTouchedLoc;
        lastTouchedLoc = lastTouched;
        if (lastTouchedLoc!=null) {
            double t = System.currentTimeMillis() - lastTouchedTime;
            if (t>DOUBLE_TAP_MS) {
                // Do nothing
            } else {
                // draw circle
                Paint p = new Paint();
                p.setStyle(Paint.Style.STROKE);
                final float strokeWidth = 10;
                p.setStrokeWidth(strokeWidth);
                p.setColor(Color.RED);
                p.setAlpha(200);
                PointPolar last = new PointPolar(lastTouchedLoc.getDegrees(),lastTouchedLoc.getRadius());
                last.rotate(getRotationDegrees());

                PointCartesian pc = getPointCartesian(last,tempCanvas.getWidth());
                tempCanvas.drawCircle(pc.getX(), pc.getY(), DOUBLE_TAP_RAD, p);
                p.setStrokeWidth(1);
                p.setTextSize(getSmallTextSize(tempCanvas));
                p.setTextAlign(Paint.Align.CENTER);
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.FILL_AND_STROKE);
                // Same inversion as the double tap handler: on width 1200, radius 300 at angle 90
                // is labelled Lat 0 Lon 0.
                double lon = (90-lastTouchedLoc.getDegrees())%360;
                while (lon<0) lon+=360;
                tempCanvas.drawText("Lat "+
                        nf.formatTS(90-(lastTouchedLoc.getRadius()*360/tempCanvas.getWidth()))+ " Lon "+nf.formatTS(Math.floor(lon)), pc.getX(), pc.getY()-100, p);

            }
        }
    }

    /**
     * Draws the north pointer. In locked mode it points at rotation − 90 − longitude, and in
     * unlocked mode at −(bearing + 90). Nothing is drawn without a location in locked mode, or
     * before any compass reading in unlocked mode.
     */
    private void drawNorth(Canvas tempCanvas, double rotationDegrees){
        double ang;
        if (compassLockToggleButton.isChecked()) {
            Location l = gpsTracker.getLocation();
            if (l==null) return;
            ang = (rotationDegrees - 90 - l.getLongitude())*Math.PI/180;
        } else {
            if (!hasbearing) return;
            ang = -1*(bearing+90)*Math.PI/180;
        }
        int col = earthToggleButton.isChecked()? Color.BLACK:Color.CYAN;
        drawPointer(tempCanvas, ang, "NORTH",col );
    }
    /**
     * Draws a thin triangle with its tip on the rim at ang radians and its base at 0.4 × width
     * from the centre, 2 degrees either side, plus a label box at the tip. Screen y points down,
     * so growing angles turn clockwise. With width 1200 and ang 0 the tip is (1200, 600) and the
     * base points are about (1080, 617) and (1080, 583).
     */
    private void drawPointer(Canvas tempCanvas, double ang,String txt,int color) {

        double x1 = tempCanvas.getWidth()/2 +
                tempCanvas.getWidth() / 2.0 * Math.cos(ang);
        double y1 = tempCanvas.getWidth()/2 +
                tempCanvas.getWidth() / 2.0 * Math.sin(ang);
        double deg = (Math.PI / 180);
        double x2 = tempCanvas.getWidth()/2 +
                tempCanvas.getWidth() *8/20.0 * Math.cos(2*deg +ang);
        double y2 = tempCanvas.getWidth()/2 +
                tempCanvas.getWidth() *8/20.0 * Math.sin(2*deg +ang);

        double x3 = tempCanvas.getWidth()/2 +
                tempCanvas.getWidth() *8/20.0 * Math.cos(ang - 2*deg );
        double y3 = tempCanvas.getWidth()/2 +
                tempCanvas.getWidth() *8/20.0 * Math.sin(ang - 2*deg );

        // x4 and y4 use the same half-width radius as x1 and y1, so the label sits exactly on the
        // tip.
        double x4 = tempCanvas.getWidth()/2 +
                tempCanvas.getWidth() *10/20.0 * Math.cos(ang );
        double y4 = tempCanvas.getWidth()/2 +
                tempCanvas.getWidth() *10/20.0 * Math.sin(ang );
        Paint p = new Paint();
        p.setColor(color);
        p.setAlpha(180);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeWidth(15);
        p.setAntiAlias(true);
        tempCanvas.drawLine((int) x1, (int) y1, (int) x2, (int) y2, p);
        Path path = new Path();
        path.moveTo((int) x1,(int) y1);
        path.lineTo((int) x2,(int) y2);
        path.moveTo((int) x2,(int) y2);
        path.lineTo((int) x3,(int) y3);
        path.moveTo((int) x3,(int) y3);
        path.lineTo((int) x1,(int) y1);
        path.close(); // draw line back to the start
        tempCanvas.drawPath(path,p);

        int size = getSmallTextSize(tempCanvas);
        // Box half-width is half a text size per character; 5 letters at size 45 give 112 px
        // either side.
        int boxwid = (int) (txt.length()*size/2.0);
        p.setAlpha(100);
        tempCanvas.drawRect(((int)x4-boxwid),((int)y4-size),(int)x4+boxwid,((int)y4+size),p);
        Paint p1 = new Paint();
        p1.setColor(Color.WHITE);
        p1.setTextSize(size);
        p1.setTextAlign(Paint.Align.CENTER);
        tempCanvas.drawText(txt,((int) x4), (int) (size/2 + y4), p1);
    }

    /**
     * When the shadow check is on, takes the compass bearing as the shadow direction. It finds
     * where a line from the user along that bearing meets the circle the sun follows, which gives
     * up to two solar times, shown as text and as dashed lines on the disc.
     */
    private void showShadowTime(Canvas tempCanvas, double rotationDegrees){

        if (shadowCheckToggleButton.isChecked()) {
            double diameter = tempCanvas.getWidth();
            Location location = gpsTracker.getLocation();
            if (location == null) return;
            // Distances from the map centre are in degrees, so latitude here is really colatitude:
            // 51.5 N gives 38.5.
            double latitude = 90 - location.getLatitude();
            double radius = latitude * diameter / 360;
            double longitude = location.getLongitude();
            PointPolar me = new PointPolar(90 + (-1 * longitude), radius);
            me.rotate(rotationDegrees);
            PointCartesian pc = getPointCartesian(me, diameter);

            double sunrad = model.getSunRadius(clock.getDegrees());
            boolean problem;
            // When the sun circle's radius exceeds the user's distance from the centre, the panel
            // is hidden and nothing is drawn.
            problem = sunrad > latitude;
            if (problem) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (shadowTimeTextView.getVisibility() == View.VISIBLE) {
                            shadowTimeTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                return;
            }
            double shadowbearing = bearing;

            // Intersect the shadow direction with the sun's circular path (quadratic in distance)
            double shadowangle = Math.PI * shadowbearing / 180.0;
            double a = 1;
            double b = -2 * latitude * Math.cos(shadowangle);
            double c = latitude * latitude - sunrad * sunrad;

            // flipper is true when the cosine and sine of the bearing have opposite signs, which
            // happens in the second and fourth quadrants. It chooses on which side of 180 each
            // intersection angle is placed.
            boolean flipper1 = Math.cos(bearing * Math.PI / 180.0) > 0;
            boolean flipper2 = Math.sin(bearing * Math.PI / 180.0) > 0;
            boolean flipper = flipper1 != flipper2;

            // These are the roots of x² − 2·lat·cos(θ)·x + lat² − r² = 0, the distances along the
            // bearing to the sun circle; a negative discriminant makes both NaN. For lat 40, r 60
            // and θ 0, x = 40 ± 60, which gives 100 and −20.
            double x1 = (-1 * b + Math.sqrt(b * b - 4 * (a * c))) / (2 * a);
            double x2 = (-1 * b - Math.sqrt(b * b - 4 * (a * c))) / (2 * a);
            double visibility = getSunriseDistance();
            // The law of cosines gives the angle at the centre between the user and each
            // intersection. With the numbers above, x = 100 gives acos((3600 + 1600 − 10000) ÷
            // 4800) = acos(−1) = 180°, and x = −20 gives acos(1) = 0°.
            double ang1 = 180.0 * Math.acos((sunrad * sunrad + latitude * latitude - x1 * x1) / (2 * sunrad * latitude)) / Math.PI;
            double ang2 = 180.0 * Math.acos((sunrad * sunrad + latitude * latitude - x2 * x2) / (2 * sunrad * latitude)) / Math.PI;
            double ang1c = flipper ? (180.0 + ang1) % 360 : (180 - ang1) % 360;
            double ang2c = flipper ? (180.0 + ang2) % 360 : (180 - ang2) % 360;

            // The angle becomes hours at 15 degrees per hour, so 90° gives 6 h 0 m and 187.5°
            // gives 12 h 30 m.
            double hours1 = 24.0 * ang1c / 360.0;
            double mins1 = 60.0 * (hours1 - Math.floor(hours1));
            double hours2 = 24.0 * ang2c / 360.0;
            double mins2 = 60.0 * (hours2 - Math.floor(hours2));
            // A root is valid only when its size is below the sun visibility range from
            // getSunriseDistance; a negative root is judged by its magnitude.
            boolean valid1 = Math.abs(x1) < visibility && !Double.isNaN(x1);
            boolean valid2 = Math.abs(x2) < visibility && !Double.isNaN(x2);
            int col = Color.WHITE;
            String s = "Shadows bearing " + nf.formatTS(bearing) + "\u00B0";
            if (valid1 || valid2) {
                s += " = " + (valid1 ? intnf.formatTS(Math.floor(hours1)) + "h " + intnf.formatTS(Math.floor(mins1)) + "m " : "") + (valid1 && valid2 ? "or " : "") + (valid2 ? intnf.formatTS(Math.floor(hours2)) + "h " + intnf.formatTS(Math.floor(mins2)) + "m " : "") + " solar time";
            } else {
                s += " = No intersection with Sun path";
                col = Color.RED;
            }
            String t = s;
            int cf = col;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shadowTimeTextView.setTextColor(cf);
                    shadowTimeTextView.setText(t);
                    shadowTimeTextView.setVisibility( shadowCheckToggleButton.isChecked() ? View.VISIBLE : View.INVISIBLE);

                }

            });

            float mex1 = pc.getX();
            float mey1 = pc.getY();
            double len = sunrad * diameter / 360;
            // Each intersection is placed on the sun circle at its solar-time angle relative to
            // the user's longitude, then rotated like the rest of the frame. Valid points get a
            // red dot, the others a grey one.
            PointPolar sol1 = new PointPolar(-1 * longitude + ang1c - 90, len);
            sol1.rotate(rotationDegrees);
            PointCartesian sol1pc = getPointCartesian(sol1, diameter);
            PointPolar sol2 = new PointPolar(-1 * longitude + ang2c - 90, len);
            sol2.rotate(rotationDegrees);
            PointCartesian sol2pc = getPointCartesian(sol2, diameter);
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setAlpha(180);
            p.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
            p.setStrokeWidth(10);
            Paint red = new Paint();
            red.setColor(Color.RED);
            Paint gray = new Paint();
            gray.setColor(Color.DKGRAY);

            if (!Double.isNaN(x1)) {
                tempCanvas.drawLine(mex1, mey1, sol1pc.getX(), sol1pc.getY(), p);
            }
            if (!Double.isNaN(x2)) {
                tempCanvas.drawLine(mex1, mey1, sol2pc.getX(), sol2pc.getY(), p);
            }
            if (!Double.isNaN(x1))
                tempCanvas.drawCircle(sol1pc.getX(), sol1pc.getY(), 15, valid1 ? red : gray);
            if (!Double.isNaN(x2))
                tempCanvas.drawCircle(sol2pc.getX(), sol2pc.getY(), 15, valid2 ? red : gray);
        }
    }
    /**
     * Sun visibility range in degrees: 120 + 12·cos(clock ÷ 360 × π/180). At clock 0 it is 132,
     * and because the argument grows by only π/180 per 360 clock degrees it changes slowly as the
     * clock runs.
     */
    private double getSunriseDistance(){

        double dist = 120.0 + 12.0 * Math.cos(clock.getDegrees() / 360.0 * Math.PI / 180);
        return dist;
    }


    /**
     * Builds the location text block and the sun and shadow pointers: day length, time to solar
     * noon, dawn and dusk, sunrise and sunset, and sun and moon distance and bearing. It also
     * draws the green visibility circle and a cyan ring on the user. Without a location it only
     * draws a notice.
     */
    private void drawDaylength(Canvas tempCanvas, double rotationDegrees){

        boolean doText = locationDataDisplayToggleButton.isChecked();

        Paint back = new Paint();
        back.setColor(Color.BLACK);
        back.setStyle(Paint.Style.FILL);
        back.setAlpha(180);
        double diameter = tempCanvas.getWidth();
        Location location = gpsTracker.getLocation();
        if (location == null) {
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            int size = getSmallTextSize(tempCanvas);
            p.setTextSize(size);
            if (doText) {
                tempCanvas.drawRect(0, 0, tempCanvas.getWidth(), (int) (size * 1.5), back);
                tempCanvas.drawText("GPS Location Unavailable: Location Features Disabled", 50, 50, p);
            }
        } else {
            double longitude = location.getLongitude();
            double latitude = 90 - location.getLatitude();
            double daylength = getDayLength(latitude, clock.getDegrees());
            Paint mypaint = new Paint();
            mypaint.setColor(Color.WHITE);
            int size = getSmallTextSize(tempCanvas);

            mypaint.setTextSize(size);

            int dlhours = (int) Math.floor(daylength);
            int mins = (int) (60 * (daylength - dlhours));
            double c = (clock.getDegrees() % 360);
            // Degrees until the sun's angle reaches the user's meridian, turned into hours. The %
            // keeps the sign, so the loop adds 24 to negatives; longitude 0 and clock 0 give 90°,
            // which is 6 h.
            double angletosolarnoon = (-longitude - c + 90) % 360;
            double timetosolarnoon = 24 * angletosolarnoon / 360;
            while (timetosolarnoon < 0) {
                timetosolarnoon += 24;
            }
            int solarnoonhours = (int) Math.floor(timetosolarnoon);
            double solarnoonmins = (timetosolarnoon - solarnoonhours) * 60.0;
            Calendar sncal = Calendar.getInstance();
            sncal.setTime(clock.getDate());
            sncal.add(Calendar.HOUR_OF_DAY, solarnoonhours);
            sncal.add(Calendar.MINUTE, (int) solarnoonmins);
            double dawntosolarnoondegs = getDawnToSolarNoonDegrees(latitude, clock.getDegrees());
            double dusktolunarnoon = getDuskToLunarNoonDegrees(latitude, clock.getDegrees());
            double SUNRISEDIST = getSunriseDistance();
            double MOONRISEDIST = 120.0 - 12.0 * Math.cos(clock.getDegrees() / 360.0 * Math.PI / 180);
            double sunrisetosolarnoondegs = getSunriseToSolarNoonDegrees(latitude, clock.getDegrees(), SUNRISEDIST);
            double moonrisetolunarnoondegs = getMoonriseToLunarNoonDegrees(latitude, clock.getDegrees(), MOONRISEDIST);
            // One degree of rotation is four minutes (1440 minutes ÷ 360), so 30° becomes 120
            // minutes.
            double dawntosolarnoonmins = dawntosolarnoondegs * 4;
            double dusktolunarnoonmins = dusktolunarnoon * 4;
            double sunrisetosolarnoonmins = sunrisetosolarnoondegs * 4;
            double moonrisetosolarnoonmins = moonrisetolunarnoondegs * 4;
            Calendar duskcal = Calendar.getInstance();
            duskcal.setTime(sncal.getTime());
            // Dusk is 12 hours after solar noon less the dusk angle in minutes. Dawn is that many
            // minutes before solar noon, and sunrise and sunset sit symmetrically either side of
            // it.
            duskcal.add(Calendar.MINUTE, (int) (720 + -1 * dusktolunarnoonmins));
            Calendar dawncal = Calendar.getInstance();
            dawncal.setTime(sncal.getTime());
            dawncal.add(Calendar.MINUTE, (int) (-1 * dawntosolarnoonmins));

            Calendar sunrisecal = Calendar.getInstance();
            sunrisecal.setTime(sncal.getTime());
            sunrisecal.add(Calendar.MINUTE, (int) (-1 * sunrisetosolarnoonmins));

            Calendar sunsetcal = Calendar.getInstance();
            sunsetcal.setTime(sncal.getTime());
            sunsetcal.add(Calendar.MINUTE, (int) (sunrisetosolarnoonmins));

            Calendar moonrisecal = Calendar.getInstance();
            moonrisecal.setTime(sncal.getTime());
            moonrisecal.add(Calendar.MINUTE, (int) (720 + -1 * moonrisetosolarnoonmins));

            Calendar moonsetcal = Calendar.getInstance();
            moonsetcal.setTime(sncal.getTime());
            moonsetcal.add(Calendar.MINUTE, (int) (720 + moonrisetosolarnoonmins));

            Date dawn = dawncal.getTime();
            Date dusk = duskcal.getTime();
            Date sunrise = sunrisecal.getTime();
            Date sunset = sunsetcal.getTime();
            Date moonrise = moonrisecal.getTime();
            Date moonset = moonsetcal.getTime();
            String s = "Dawn " + timeformat.format(dawn) + " Dusk " + timeformat.format(dusk) + " Sun visible range " + intnf.formatTS(SUNRISEDIST) + "\u00B0";
            String sunRiseSet = "Sunrise "+ timeformat.format(sunrise) + " Sunset "+ timeformat.format(sunset);
            String sntext = "Solar Noon in " + intnf.formatTS(solarnoonhours) + " h " + intnf.formatTS(solarnoonmins) + " m at " + timeformat.format(sncal.getTime());
            PointCartesian sun = getSun(clock.getDegrees(), diameter, rotationDegrees);
            Paint p = new Paint();
            p.setColor(Color.GREEN);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3);
            // The green circle's radius is width ÷ 360 × SUNRISEDIST; width 1200 and 132° give 440
            // px.
            tempCanvas.drawCircle(sun.getX(), sun.getY(), (int) (diameter / 360.0 * SUNRISEDIST), p);
            double radius = (latitude * diameter / 360);
            // pc is the unrotated user point, measured against the equally unrotated sun and moon.
            // pcrot is the same place rotated for drawing.
            PointPolar me = new PointPolar(90 + (-1 * longitude), radius);
            PointCartesian pc = getPointCartesian(me, diameter);
            Paint mepaint = new Paint();
            mepaint.setStyle(Paint.Style.STROKE);
            mepaint.setStrokeWidth(5);
            mepaint.setColor(Color.CYAN);
            mepaint.setAlpha(200);
            PointPolar merot = new PointPolar(90 + rotationDegrees + (-1 * longitude), radius);
            PointCartesian pcrot = getPointCartesian(merot, diameter);
            tempCanvas.drawCircle(pcrot.getX(), pcrot.getY(), 10,mepaint);
            // The pixel distance is turned back into degrees by × 360 ÷ width; 440 px on width
            // 1200 is 132°.
            double sundistance = getSunDistance(pc, clock.getDegrees(), diameter) * 360 / diameter;

            double sunrad = model.getSunRadius(clock.getDegrees());
            double moonrad = model.getMoonRadius(clock.getDegrees());
            double moondistance = getMoonDistance(pc, clock.getDegrees(), diameter) * 360 / diameter;

            // The law of cosines gives the angle at the centre between user and sun. If the acos
            // argument leaves −1..1 the result is NaN, and it falls back to 180° when the sun
            // circle lies outside the user's radius and to 0° otherwise.
            double sunangle = Math.acos((latitude * latitude + sundistance * sundistance - sunrad * sunrad) / (2 * (latitude * sundistance)));
            if (Double.isNaN(sunangle)) {

                if (sunrad > latitude) {
                    sunangle = Math.PI;
                } else {
                    sunangle = 0;
                }
            }
            double sunbearing = -1 * (180 * sunangle / Math.PI);

            // The quadrant of clock plus longitude decides the sign. Clock 100 with longitude 0
            // gives quadrant 1, so the bearing stays negative and the loop then raises it into
            // 0..360.
            double sunquad = Math.floor((clock.getDegrees() + longitude) / 90) % 4;
            if (sunquad == 3 || sunquad == 0) {
                sunbearing *= -1;
            }
            while (sunbearing < 0) {
                sunbearing += 360;
            }
            double moonangle = Math.acos((latitude * latitude + moondistance * moondistance - moonrad * moonrad) / (2 * (latitude * moondistance)));
            if (Double.isNaN(moonangle)) {

                if (moonrad > latitude) {
                    moonangle = Math.PI;
                } else {
                    moonangle = 0;
                }
            }
            double moonbearing = 180 * moonangle / Math.PI;
            double moonquad = Math.floor((clock.getDegrees() + longitude) / 90) % 4;
            if (moonquad == 0 || moonquad == 3) {
                moonbearing *= -1;
            }
            while (moonbearing < 0) {
                moonbearing += 360;
            }
            String sunmoonpos = "Sun distance " + nf.formatTS(sundistance) + "\u00B0 bearing " + intnf.formatTS(sunbearing) + "\u00B0";
            String sunmoonpos2 = "Moon distance " + nf.formatTS(moondistance) + "\u00B0 bearing " + intnf.formatTS(moonbearing) + "\u00B0";

            String gpsAndBearing ="Current location Lat: " + nf.formatTS(90 - latitude) + " Lon: " + nf.formatTS(longitude) + " Bearing: " + intnf.formatTS(bearing);
            String daylengthtext ="Day Length " + dlhours + " hrs " + mins + " mins";
            // getDayLength returns NaN when there is no crossing. The text then reads 24-hour
            // night if the sun is farther than the moon, and 24-hour day otherwise.
            boolean is24HourDayNight = Double.isNaN(daylength);
            if (is24HourDayNight)
                daylengthtext ="24 HOUR " +(sundistance>moondistance?"NIGHT":"DAY");
            String[] txt = {gpsAndBearing ,daylengthtext,sntext,(is24HourDayNight?"No sun rise or set" : s ),sunRiseSet, (sunmoonpos+" "+sunmoonpos2)  };
            if (doText) {
                // The backdrop is tall enough for all six lines plus half a line.
                tempCanvas.drawRect(0, 0, tempCanvas.getWidth(), (int) ( (txt.length+0.5)*size), back);
                for (int i = 0; i < txt.length; i++) {
                    tempCanvas.drawText(txt[i], 0, size * (i+1), mypaint);
                }
            }

            // The pointers appear only while the sun is within visibility range, and the sun
            // pointer is turned 180 degrees from the shadow pointer.
            if (sundistance <= SUNRISEDIST) {
                drawPointer(tempCanvas, (rotationDegrees+sunbearing)*Math.PI/180,"SHADOW",Color.DKGRAY);
                drawPointer(tempCanvas, (rotationDegrees+sunbearing+180)*Math.PI/180,"SUN",Color.YELLOW);
            }
        }

    }

    /**
     * Draws one frame and schedules the next. The text panels are refreshed on the UI thread
     * first. While the map is shown or the bitmaps are not loaded, nothing is drawn and the next
     * run is scheduled at once. Otherwise the frame is drawn on the timer thread in a fixed layer
     * order, and the next run is scheduled from the UI thread after the frame is shown, so one
     * frame finishes before the next starts.
     */
    private void mainLoop(final double rotationDegrees,boolean repeat){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                YinYangActivity.this.moonSunLat.setText("Sun Lat: " + YinYangActivity.this.latToString(YinYangActivity.this.model.getSunRadius(YinYangActivity.this.clock.getDegrees())) + "  Moon Lat: " + YinYangActivity.this.latToString(YinYangActivity.this.model.getMoonRadius(YinYangActivity.this.clock.getDegrees())));
                updateWeather();
                updateSunriseSetTimes();
            }
        });

        boolean mapon = mapToggleButton.isChecked();
        if (!mapon && bitmapsLoaded) {
            // Do double buffering for earth surface animation to look less flickery
            Bitmap bufferbitmap;
            if (earthBufferSwap) bufferbitmap = febufferbitmap1;
            else bufferbitmap = febufferbitmap2;

            // The buffer still holds the frame from two frames ago, so it is cleared first.
            Utils.makeTransparent(bufferbitmap);
            Canvas tempCanvas = new Canvas(bufferbitmap);

            Paint mypaint = new Paint();
            mypaint.setStrokeWidth(10);

            int w = tempCanvas.getWidth();
            int h = tempCanvas.getHeight();

            if (earthToggleButton.isChecked()) {
                // At rotation 0 the earth is drawn directly. Locked mode rotates it on every frame
                // because the bearing keeps changing, while unlocked mode reuses the cached
                // rotated copy.
                if (rotationDegrees == 0) {
                    tempCanvas.drawBitmap(febitmap, 0, 0, null);
                } else {
                    // Compass rotation
                    if (compassLockToggleButton.isChecked()) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate((float) rotationDegrees, febitmap.getWidth() / 2, febitmap.getHeight() / 2);
                        tempCanvas.drawBitmap(febitmap, matrix, null);
                    } else {
                        // Rotate northlocked earth
                        if (northLockedNeedsRedraw) {
                            northLockedNeedsRedraw = false;
                            Utils.makeTransparent(northLockedEarth);
                            Canvas nlCanvas = new Canvas(northLockedEarth );
                            Matrix matrix = new Matrix();
                            matrix.setRotate((float) rotationDegrees, febitmap.getWidth() / 2, febitmap.getHeight() / 2);
                            nlCanvas.drawBitmap(febitmap, matrix, null);
                        }
                        tempCanvas.drawBitmap(northLockedEarth, 0, 0, null);
                    }
                }
                mypaint.setStyle(Paint.Style.STROKE);
                mypaint.setColor(Color.WHITE);

            } else {
                // With the earth off, a 160-alpha black disc stands in for it.
                mypaint.setStyle(Paint.Style.FILL);
                mypaint.setColor(Color.BLACK);
                mypaint.setAlpha(160);
                tempCanvas.drawCircle(w / 2, h / 2, w / 2, mypaint);
            }
            mypaint.setStrokeWidth(3);
            // Ring radii as fractions of the half-width. With width 1200 they are 30, 80, 220,
            // 300, 380, 460 and 600 px, and the 300 px ring is the 90-degree one.
            float[] fractions = {0.05f, 0.2f / 1.5f, 0.55f / 1.5f, 0.75f / 1.5f, 0.95f / 1.5f, 1.15f / 1.5f, 1.5f / 1.5f};
            for (float fraction : fractions) {
                tempCanvas.drawCircle(w / 2, h / 2, (int) (w * fraction / 2), mypaint);
            }

            // Layer order matters for what covers what: places, routes and distance lines first,
            // then sun, moon and arcs, then text and pointers, with flights and finally the stars
            // on top.
            drawCities(tempCanvas, rotationDegrees);
            drawAirports(tempCanvas, rotationDegrees);

            drawStructures(tempCanvas, rotationDegrees);
            drawBuoys(tempCanvas, rotationDegrees);

            drawFlightRoutes(tempCanvas, rotationDegrees);
            drawDistanceLines(tempCanvas,rotationDegrees) ;
            // The sun and moon share one angle and sit on opposite sides of the centre, each at
            // its model radius converted to pixels; radius 90 on width 1200 is 300 px.
            double anglerot = ((clock.getDegrees() + rotationDegrees) % 360) * Math.PI / 180;
            double sunrad = (model.getSunRadius(clock.getDegrees()) * w) / 360.0;
            double moonrad = (model.getMoonRadius(clock.getDegrees()) * w) / 360.0;


            // Sun and moon positions
            double moonx = (w / 2) - Math.cos(anglerot) * moonrad;
            double moony = (w / 2) - Math.sin(anglerot) * moonrad;
            double sunx = (w / 2) + Math.cos(anglerot) * sunrad;
            double suny = (w / 2) + Math.sin(anglerot) * sunrad;
            double mx = ((sunx) + (moonx)) / 2.0;
            double my = ((suny) + (moony)) / 2.0;
            // box1 and box2 bound a square of side w/2 centred on the sun, and box3 and box4 one
            // centred on the moon.
            double box1x = (sunx + w / 4);
            double box1y = (suny + w / 4);
            double box2x = (sunx - w / 4);
            double box2y = (suny - w / 4);
            double box3x = (moonx - w / 4);
            double box3y = (moony - w / 4);
            double box4x = (moonx + w / 4);
            double box4y = (moony + w / 4);

            mypaint.setStyle(Paint.Style.FILL);
            if (moonBitmapForAE !=null) tempCanvas.drawBitmap(moonBitmapForAE,(float)(moonx-moonBitmapForAE.getWidth()/2),(float)(moony-moonBitmapForAE.getHeight()/2),null);
            if (sunBitmapForAE !=null) tempCanvas.drawBitmap(sunBitmapForAE,(float)(sunx-sunBitmapForAE.getWidth()/2),(float)(suny-sunBitmapForAE.getHeight()/2),null);
            int ringColor = earthToggleButton.isChecked() ? Color.DKGRAY : Color.GRAY;

            if (yinyangToggleButton.isChecked()) {
                // Draw the yin-yang arcs through sun and moon

                int clockangle = (int) (clock.getDegrees() + rotationDegrees);
                mypaint.setStyle(Paint.Style.STROKE);
                mypaint.setStrokeWidth(10);
                mypaint.setColor(Color.YELLOW);
                int yyalpha = 180;
                mypaint.setAlpha(yyalpha);

                RectF rectF = new RectF((int) box2x, (int) box2y, (int) box1x, (int) box1y);
                tempCanvas.drawArc(rectF, clockangle, 180, false, mypaint);
                RectF rectF2 = new RectF((int) (mx) - w / 2, (int) (my) - w / 2, (int) (mx) + w / 2, (int) (my) + w / 2);
                tempCanvas.drawArc(rectF2, clockangle + 180, 180, false, mypaint);

                mypaint.setColor(ringColor);
                mypaint.setAlpha(yyalpha);
                RectF rectF3 = new RectF((int) box3x, (int) box3y, (int) box4x, (int) box4y);
                tempCanvas.drawArc(rectF3, clockangle + 180, 180, false, mypaint);
                RectF rectF4 = new RectF((int) (mx) - w / 2, (int) (my) - w / 2, (int) (mx) + w / 2, (int) (my) + w / 2);
                tempCanvas.drawArc(rectF4, clockangle, 180, false, mypaint);

                mypaint.setColor(Color.RED);
                mypaint.setAlpha(yyalpha);
                mypaint.setStrokeWidth(5);
                tempCanvas.drawCircle((int) mx, (int) my, 10, mypaint);


            }
            // Draws the nearest-city text that drawCities found in this frame.
            if (citiesToggleButton.isChecked()) {
                writeSunMoonNear(tempCanvas);
            }
            drawLastTouchedPoint(tempCanvas);
            drawDaylength(tempCanvas, rotationDegrees);
            drawMoon(tempCanvas, rotationDegrees);
            drawNorth(tempCanvas, rotationDegrees);
            showShadowTime(tempCanvas, rotationDegrees);
            drawFlights(tempCanvas, rotationDegrees);

            drawStars(tempCanvas, rotationDegrees);

            final Bitmap b = bufferbitmap;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The buffers swap only after the bitmap is on screen, so the next frame draws
                    // into the buffer that is not displayed.
                    if (b != null && astrolabeTouchImageView!=null) {
                        astrolabeTouchImageView.setImageBitmap(b);
                        earthBufferSwap = !earthBufferSwap;
                    }
                    // Once the activity is destroyed, no further frame is scheduled.
                    if (repeat && !isDestroyed()) {
                    earthTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            mainLoop(getRotationDegrees(), true);
                        }

                    }, PAUSE_INTERVAL);
                    }
                }

            });


            drawing = false;
        } else {
            if (repeat) {
            earthTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    mainLoop(getRotationDegrees(),true);
                }

            }, PAUSE_INTERVAL);
            }
        }
    }

    /**
     * Places the sun, moon, visibility circle and You marker on the Google Map, adding each on
     * first use and moving it afterwards. The sun's latitude is 90 − sun radius and its longitude
     * (90 − clock) % 360; radius 80 and clock 30 give 10, 60. The moon sits 180 degrees of
     * longitude away, and LatLng wraps longitudes into −180..180.
     */
    private void updateTimeLocDepsOnGoogleMap() {
        if (mapToggleButton.isChecked()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Marker sunMarker = googleMapState.getSunMarker();
                    Marker moonMarker = googleMapState.getMoonMarker();
                    Marker youMarker = googleMapState.getYouMarker();
                    Circle sunCircle = googleMapState.getSunVisibilityCircle();

                    double sunrad = model.getSunRadius(clock.getDegrees());
                    LatLng sun = new LatLng(90 - sunrad, (-1 * clock.getDegrees() + GOOGLE_MAPS_LONG_CORRECTION) % 360);
                    if (sunMarker==null) {
                        sunMarker = googleMap.addMarker(new MarkerOptions().
                                title("SUN").snippet("Model location")
                                .position(sun).icon(BitmapDescriptorFactory.fromBitmap(sunBitmapForMap)));
                    googleMapState.setSunMarker(sunMarker);
                    } else {
                      sunMarker.setPosition(sun);
                    }

                    double moonrad = model.getMoonRadius(clock.getDegrees());

                    LatLng moon = new LatLng(90 - moonrad, (-1 * clock.getDegrees() + 180 + GOOGLE_MAPS_LONG_CORRECTION) % 360);
                    if (moonMarker==null) {
                        moonMarker = googleMap.addMarker(new MarkerOptions().title("MOON")
                                .snippet("Model location")
                                .position(moon)
                                .icon(BitmapDescriptorFactory
                                        .fromBitmap(moonBitmapForMap)));
                    googleMapState.setMoonMarker(moonMarker);
                    } else {
                        moonMarker.setPosition(moon);
                    }
                    {
                    // Sun visibility range circle around the sun position
                    double radiusmetres = getSunriseDistance()*AaronModel.GOOGLE_EARTH_POLE_TO_POLE_METRES/360;
                    CircleOptions circleOptions = new CircleOptions()
                            .center(sun) // at sun position
                            .radius(radiusmetres) // In meters
                            .strokeColor(Color.GREEN).strokeWidth(20);
                        if (sunCircle==null) {
                            sunCircle = googleMap.addCircle(circleOptions);
                            googleMapState.setSunVisibilityCircle(sunCircle);
                        } else {
                            sunCircle.setRadius(radiusmetres);
                            sunCircle.setCenter(sun);
                        }
                    }

                    {
                        Location location = gpsTracker.getLocation();
                        if (location!=null) {
                            LatLng loc = new LatLng(location.getLatitude(),location.getLongitude());
                    if (youMarker==null) {
                        youMarker = googleMap.addMarker(new MarkerOptions().title("You")
                                .snippet("Current location")
                                .position(loc)

                                .icon(BitmapDescriptorFactory
                                        .defaultMarker(210)));
                    googleMapState.setYouMarker(youMarker);} else {
                            youMarker.setPosition(loc);
                        }
                        }
                    }
                }
            });
        }
    }

    /**
     * Plots each live flight as a small green dot, using the same mapping as other places: angle
     * 90 − longitude and radius (90 − latitude) × width ÷ 360, then rotated.
     */
    private void drawFlights(Canvas tempCanvas, double rotationDegrees) {
        if (liveFlightsToggleButton.isChecked()) {
            ArrayList<Flight> flights = openSky.getFlights();
            Paint p = new Paint();
            p.setColor(Color.GREEN);
            for (Flight flight : flights) {
                PointPolar pp = new PointPolar(90 - flight.getLongitude(), (90 - flight.getLatitude()) * tempCanvas.getWidth() / 360.0);
                pp.rotate(rotationDegrees);
                PointCartesian pc = getPointCartesian(pp, tempCanvas.getWidth());
                tempCanvas.drawCircle(pc.getX(), pc.getY(), 1.5f, p);

            }
        }

    }
    /**
     * Text size scales with canvas density: 45 px at density 480 and 30 px at 320.
     */
    private int getSmallTextSize(Canvas c) {
        return (int) (c.getDensity() * 45.0 / 480.0);
    }

    /**
     * Plots every cached airport as a 2 px blue dot with the standard longitude and latitude
     * mapping, rotated like the disc.
     */
    private void drawAirports(Canvas tempCanvas, double rotationDegrees) {
        if (airportsCache != null && airportsToggleButton.isChecked()) {
            int w = tempCanvas.getWidth();
            int h = tempCanvas.getHeight();
            double diameter = w;
            ArrayList<Airport> airports = airportsCache.getAirports();
            Paint mypaint = new Paint();
            mypaint.setColor(Color.BLUE);
            for (Airport airport : airports) {
                PointPolar p = new PointPolar(90 - airport.getLongitude(), (90 - airport.getLatitude()) * diameter / 360.0);
                p.rotate(rotationDegrees);
                PointCartesian pc = getPointCartesian(p, diameter);
                tempCanvas.drawCircle(pc.getX(), pc.getY(), 2, mypaint);

            }
        }
    }

    /**
     * Each stored line holds longitude as degrees and colatitude as radius. Both ends are mapped
     * to angle 90 − longitude and to pixels, rotated, joined and marked, and the nautical mile
     * label goes at the midpoint.
     */
    private void drawDistanceLines(Canvas tempCanvas, double rotationDegrees) {
        if (!distanceLines.isEmpty()) {
            int w = tempCanvas.getWidth();
            int h = tempCanvas.getHeight();
            double diameter = w;
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(5);
            p.setColor(earthToggleButton.isChecked() ?  Color.BLACK:Color.GRAY);

            Paint textpaint = new Paint();
            textpaint.setColor(Color.WHITE);
            textpaint.setTextSize(getSmallTextSize(tempCanvas)/2);
            textpaint.setTextAlign(Paint.Align.CENTER);

            for (PolarLine polarLine : distanceLines) {

                PointPolar a = polarLine.getA();
                PointPolar afix = new PointPolar(90 - a.getDegrees(), a.getRadius() * diameter / 360);
                PointPolar b = polarLine.getB();
                PointPolar bfix = new PointPolar(90 - b.getDegrees(), b.getRadius() * diameter / 360);
                afix.rotate(rotationDegrees);
                bfix.rotate(rotationDegrees);
                PointCartesian pca = getPointCartesian(afix, diameter);
                PointCartesian pcb = getPointCartesian(bfix, diameter);
                tempCanvas.drawLine(pca.getX(), pca.getY(), pcb.getX(), pcb.getY(),p);
                tempCanvas.drawCircle(pca.getX(),pca.getY(),6,p);
                tempCanvas.drawCircle(pcb.getX(),pcb.getY(),6,p);
                tempCanvas.drawText(intnf.format(polarLine.getDistanceNauticalMiles())+" NM", (pca.getX()+pcb.getX())/2,(pca.getY()+pcb.getY())/2,textpaint);
            }
        }
    }

    /**
     * Plots the latest buoy observations as orange dots with the standard mapping.
     */
    private void drawBuoys(Canvas tempCanvas, double rotationDegrees) {
        if (buoysToggleButton.isChecked()) {
            Paint mypaint = new Paint();
            mypaint.setColor(Color.parseColor("#F06D2F"));
            mypaint.setStyle(Paint.Style.FILL);
            for (BuoyObservation observation : ndbcapi.getLatestObservations()) {


                PointPolar p = new PointPolar(90 - observation.getLongitude(), (tempCanvas.getWidth()) * (90 - observation.getLatitude()) / 360);
                p.rotate(rotationDegrees);
                PointCartesian pc = getPointCartesian(p, tempCanvas.getWidth());
                tempCanvas.drawCircle(pc.getX(), pc.getY(), 2, mypaint);
            }
        }
    }

    /**
     * Structure locations keep latitude in the radius and longitude in the degrees, so both are
     * turned into colatitude and angle here.
     */
    private void drawStructures(Canvas tempCanvas, double rotationDegrees) {
        if (structuresToggleButton.isChecked()) {
            Paint mypaint = new Paint();
            mypaint.setColor(Color.CYAN);
            mypaint.setStyle(Paint.Style.FILL);
            for (Structure structure : structureCache.getStructureList()) {
                PointPolar p = new PointPolar(90 - structure.getLocation().getDegrees(),(tempCanvas.getWidth()) * (90 - structure.getLocation().getRadius()) / 360);
                p.rotate(rotationDegrees);
                PointCartesian pc = getPointCartesian(p, tempCanvas.getWidth());
                tempCanvas.drawCircle(pc.getX(), pc.getY(), 3, mypaint);
            }
        }
    }
    /**
     * Draws every city and, in the same pass, finds the cities nearest the sun and moon for
     * writeSunMoonNear. City longitude and latitude are already in the disc's angle and colatitude
     * form, so they go into PointPolar unchanged. Distances use the unrotated points; each point
     * is rotated only for drawing.
     */
    private void drawCities(Canvas tempCanvas, double rotationDegrees) {
        if (citiesToggleButton.isChecked()) {
            int w = tempCanvas.getWidth();
            int h = tempCanvas.getHeight();
            double diameter = w;
            final ArrayList<City> cities = citiesCache.getCities();
            Paint mypaint = new Paint();
            PointCartesian sun = getSun(clock.getDegrees(), diameter);
            PointCartesian moon = getMoon(clock.getDegrees(), diameter);
            nearestsun = null;
            nearestmoon = null;
            // The search is reset every frame, so the nearest cities follow the moving sun and
            // moon.
            moonnearest = Double.MAX_VALUE;
            sunnearest = Double.MAX_VALUE;
            for (City c : cities) {
                PointPolar p = new PointPolar(c.getLon(), (c.getLat()) * (diameter) / 360);
                PointCartesian pc = getPointCartesian(p, diameter);
                double sund = getSunDistance(pc, clock.getDegrees(), diameter);
                double moond = getMoonDistance(pc, clock.getDegrees(), diameter);
                if (sund < sunnearest) {
                    sunnearest = sund;
                    nearestsun = c;
                }
                if (moond < moonnearest) {
                    moonnearest = moond;
                    nearestmoon = c;
                }
                mypaint.setColor(earthToggleButton.isChecked() ? Color.BLACK:Color.RED);
                mypaint.setStyle(Paint.Style.FILL);
                p.rotate(rotationDegrees);
                PointCartesian pc2 = getPointCartesian(p, diameter);
                tempCanvas.drawCircle(pc2.getX(), pc2.getY(), 4, mypaint);
            }
            {
                // The nearest-to-sun and nearest-to-moon cities are circled with a larger,
                // half-transparent dot.
                PointPolar p = new PointPolar(nearestsun.getLon(), (nearestsun.getLat()) * (diameter) / 360);
                p.rotate(rotationDegrees);
                PointCartesian pc = getPointCartesian(p, diameter);
                mypaint.setColor(earthToggleButton.isChecked() ? Color.RED:Color.CYAN);
                mypaint.setStyle(Paint.Style.FILL);
                mypaint.setAlpha(120);
                mypaint.setStrokeWidth(5);
                tempCanvas.drawCircle(pc.getX(), pc.getY(), 8, mypaint);
            }
            {
                PointPolar p = new PointPolar(nearestmoon.getLon(), (nearestmoon.getLat()) * (diameter) / 360);
                p.rotate(rotationDegrees);
                PointCartesian pc = getPointCartesian(p, diameter);
                tempCanvas.drawCircle(pc.getX(), pc.getY(), 8, mypaint);
            }
        }
    }
    /**
     * Turns a colatitude back into a labelled latitude: 120 gives 30 S, 60 gives 30 N and 90 gives
     * 0 N.
     */
    private String latString(double lat) {
        return (nf.formatTS(Math.abs(90 - lat)) + " " + (lat > 90 ? "S" : "N"));
    }
    /**
     * Does the same for the stored longitude form: 100 gives 10 W and 45 gives 45 E.
     */
    private String lonString(double lon) {
        return (nf.formatTS(Math.abs(90 - lon)) + " " + (lon > 90 ? "W" : "E"));
    }

    /**
     * Writes which cities lie nearest the sun and moon in a bar at the bottom. It needs drawCities
     * to have found both cities, and draws nothing until it has.
     */
    private void writeSunMoonNear(Canvas tempCanvas) {
        if (nearestmoon != null && nearestsun != null) {
            int diameter = tempCanvas.getWidth();
            Paint mypaint = new Paint();
            String citynearestsun = nearestsun.getAccentcity() == null ? nearestsun.getCity() : nearestsun.getAccentcity();
            String s = nearestmoon.getAccentcity() == null ? nearestmoon.getCity() : nearestmoon.getAccentcity();
            // Distance is EARTH_DIAMETER (12960) × pixels ÷ width, so 100 px on a 1200 px map gives 1080 miles.
            String sunnear = "Sun near " + citynearestsun + " (" + intnf.formatTS(AaronModel.EARTH_DIAMETER * sunnearest / diameter) + " miles) at " + latString(nearestsun.getLat()) +" "+lonString(nearestsun.getLon());
            String moonnear = "Moon near " + s + " (" + intnf.formatTS(AaronModel.EARTH_DIAMETER * moonnearest / diameter) + " miles)at " + latString(nearestmoon.getLat()) +" "+lonString(nearestmoon.getLon());
            mypaint.setColor(Color.BLACK);
            mypaint.setStyle(Paint.Style.FILL);
            mypaint.setAlpha(150);
            int size = getSmallTextSize(tempCanvas);
            // The bar is 3.4 text sizes tall, enough for both lines.
            tempCanvas.drawRect(0, (int) (diameter - size * 3.4), tempCanvas.getWidth(), diameter, mypaint);

            mypaint.setAlpha(0xff);
            mypaint.setColor(Color.WHITE);
            mypaint.setTextSize(size);
            mypaint.setTextAlign(Paint.Align.CENTER);
            tempCanvas.drawText(sunnear, tempCanvas.getWidth() / 2, diameter - size * 2, mypaint);
            tempCanvas.drawText(moonnear, tempCanvas.getWidth() / 2, (int) ((diameter - size / 2.5)), mypaint);
        }
    }
    /**
     * Straight pixel distance from p to the unrotated sun; drawCities and drawDaylength convert it
     * into miles or degrees.
     */
    public double getSunDistance(PointCartesian p, double degrees, double diameter) {
        PointCartesian sun = getSun(degrees, diameter);
        return
                Math.sqrt(
                        (sun.getX() - p.getX()) * (sun.getX() - p.getX())
                                + (sun.getY() - p.getY()) * (sun.getY() - p.getY()));
    }
    public double getMoonDistance(PointCartesian p, double degrees, double diameter) {
        PointCartesian moon = getMoon(degrees, diameter);
        return
                Math.sqrt(
                        (moon.getX() - p.getX()) * (moon.getX() - p.getX())
                                + (moon.getY() - p.getY()) * (moon.getY() - p.getY()));
    }
    /**
     * Returns the moon's pixel position on the opposite side of the centre from the sun. The
     * radius comes from the model for degrees, and the angle comes from the clock plus the
     * rotation. Width 1200, moon radius 90 and angle 0 give (300, 600).
     */
    PointCartesian getMoon(double degrees, double diameter, double rotation) {
        double moonradius = model.getMoonRadius(degrees);
        int moonX = ((int) (diameter / 2 - diameter * moonradius / 360 * Math.cos(((clock.getDegrees() + rotation) * Math.PI / 180))));
        int moonY = ((int) (diameter / 2 - diameter * moonradius / 360 * Math.sin((((clock.getDegrees() + rotation) * Math.PI / 180)))));
        return (new PointCartesian(moonX, moonY));    }
    PointCartesian getMoon(double degrees, double diameter) {
        return getMoon(degrees, diameter, 0);
    }
    PointCartesian getSun(double degrees, double diameter) {
        return getSun(degrees, diameter, 0);
    }

    /**
     * Returns the sun's pixel position with the same angle as the moon but on the other side;
     * width 1200, sun radius 90 and angle 0 give (900, 600).
     */
    PointCartesian getSun(double degrees, double diameter, double rotation) {
        double sunradius = model.getSunRadius(degrees);
        int sunX = ((int) (diameter / 2 + diameter * sunradius / 360 * Math.cos(((clock.getDegrees() + rotation) * Math.PI / 180))));
        int sunY = ((int) (diameter / 2 + diameter * sunradius / 360 * Math.sin((((clock.getDegrees() + rotation) * Math.PI / 180)))));
        return (new PointCartesian(sunX, sunY));
    }
    /**
     * Converts polar to pixels about the canvas centre, truncating to int. Width 1200, angle 90
     * and radius 300 give (600, 900), since screen y points down.
     */
    PointCartesian getPointCartesian(PointPolar p, double diameter) {
        double degrees = p.getDegrees();
        double radius = p.getRadius();
        int x = ((int) (diameter / 2 + radius * Math.cos((degrees * Math.PI / 180))));
        int y = ((int) (diameter / 2 + radius * Math.sin((degrees * Math.PI / 180))));
        return (new PointCartesian(x, y));
    }
    /**
     * Rotates the star map by the clock plus 359/360 of the display rotation, minus
     * STAR_CORRECTION, and draws it over the frame.
     */
    private void drawStars(Canvas tempCanvas, double rotationDegrees){
        if (starsToggleButton.isChecked()){
            float rotation = (float) ((clock.getDegrees() + 0.9972222222222222 * rotationDegrees) % 360 - STAR_CORRECTION);
            // Cache the rotated star bitmap until the angle changes
            if (rotatedStarsAngle != rotation) {
                Utils.makeTransparent(rotatedStars);
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation, starsBitmap.getWidth() / 2, starsBitmap.getHeight() / 2);
                Utils.makeTransparent(rotatedStars);
                Canvas tc = new Canvas(rotatedStars);
                tc.drawBitmap(starsBitmap, matrix, null);
                rotatedStarsAngle = rotation;
            }
            tempCanvas.drawBitmap(rotatedStars, 0, 0, null);
        }
    }
    /**
     * Labels a sun or moon radius as a latitude: 70 gives 20 N and 110 gives 20 S.
     */
    private String latToString(double lat) {
        return (nf.formatTS(Math.abs(90 - lat)) + " " + (lat > 90 ? "S" : "N"));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_yin_yang, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        logger.info("Selected " + year + " " + monthOfYear + " " + dayOfMonth);
        clock.setDate(year, monthOfYear, dayOfMonth);
        sunRiseSetAPI.refreshNow();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable == clock) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clockTextView.setText("   " + YinYangActivity.this.dateTimeInstance.format(
                            clock.getDate()) + "   ");
                }
            });
        }
        if (observable == airportsCache || observable == ndbcapi) {
            googleEarthMapNeedsRefresh = true; //Update later
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        logger.info("Selected " + hourOfDay + " " + minute);
        clock.setTime(hourOfDay, minute);
    }

    /**
     * Returns day length in hours from two triangle angles, using the sun circle offset k = sun
     * radius − 90 and the user's colatitude lat. With k = 0 both acos arguments equal lat ÷ 180,
     * so B is 0 and the day is 12 hours. lat 0, or any acos argument outside −1..1, gives NaN.
     */
    public double getDayLength(double lat, double clockdegrees) {
        double l = 90;

        double k = model.getSunRadius(clockdegrees) - 90;
        double angleA = Math.acos(((l + k) * (l + k) + lat * lat - l * l) / (2 * (l + k) * (lat)));
        double angleAPlusB = Math.acos(((l - k) * (l - k) + lat * lat - l * l) / (2 * (l - k) * (lat)));
        double angleB = angleAPlusB - angleA;
        double angleBdegrees = 180 * angleB / Math.PI;
        double daylength = 24.0 * (180 - angleBdegrees) / 360.0;
        return daylength;
    }

    /**
     * Returns angle A of getDayLength alone, in degrees; k = 0 and lat 90 give acos(0.5) = 60.
     */
    public double getDawnToSolarNoonDegrees(double lat, double clockdegrees) {
        double l = 90;

        double k = model.getSunRadius(clockdegrees) - 90;
        double angle = Math.acos(((l + k) * (l + k) + lat * lat - l * l) / (2 * (l + k) * (lat)));

        return 180 * angle / Math.PI;
    }

    /**
     * Like the dawn angle but uses the l − k side, so the moon side of the figure is measured.
     */
    public double getDuskToLunarNoonDegrees(double lat, double clockdegrees) {
        double l = 90;

        double k = model.getSunRadius(clockdegrees) - 90;
        double angle = Math.acos(((l - k) * (l - k) + lat * lat - l * l) / (2 * (l - k) * (lat)));
        return 180 * angle / Math.PI;
    }
    /**
     * Like getDawnToSolarNoonDegrees, with the given rise distance replacing the third side of 90.
     * With k = 0, lat 90 and distance 132, (8100 + 8100 − 17424) ÷ 16200 ≈ −0.0756, which is about
     * 94.3 degrees.
     */
    public double getSunriseToSolarNoonDegrees(double lat, double clockdegrees,double risedistance) {
        double l = 90 ;
        double k = model.getSunRadius(clockdegrees) - 90;
        double angle = Math.acos(((l + k) * (l + k) + lat * lat - risedistance * risedistance) / (2 * (l + k) * (lat)));
        return 180 * angle / Math.PI;
    }

    /**
     * Moon counterpart of the sunrise angle, using the l − k side with the moon rise distance.
     */
    public double getMoonriseToLunarNoonDegrees(double lat, double clockdegrees,double risedistance) {
        double l = 90;
        double k = model.getSunRadius(clockdegrees) - 90;
        double angle = Math.acos(((l - k) * (l - k) + lat * lat - risedistance * risedistance) / (2 * (l - k) * (lat)));
        return 180 * angle / Math.PI;
    }

    public Context getContext() {
        return this.getApplicationContext();
    }

    /**
     * Runs on every frame through mainLoop. It hides the panel when weather is off and shows a
     * notice when no data has arrived. Otherwise it builds city, station, time, cloud, humidity
     * and temperature text, adding each part only when present, and appends the daily forecasts.
     */
    private void updateWeather() {
        if (!weatherToggleButton.isChecked()) {
            if (weatherTextView.getVisibility() == View.VISIBLE) {
                weatherTextView.setVisibility(View.INVISIBLE);
            }
            return;
        }
        CurrentWeather currentWeather = openWeatherMapAPI.getCurrentWeather();
        if (currentWeather == null) {
            weatherTextView.setText("Weather Data Unavailable");
            if (weatherTextView.getVisibility() == View.INVISIBLE) {
                weatherTextView.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (weatherTextView.getVisibility() == View.INVISIBLE) {
            weatherTextView.setVisibility(View.VISIBLE);
        }
        Date d = currentWeather.getDateTime();


        String latlonstr = "";
        if (currentWeather.hasCoordInstance()) {
            CurrentWeather.Coord coord = currentWeather.getCoordInstance();
            if (coord.hasLatitude()) {
                latlonstr += "Lat " + nf.formatTS(coord.getLatitude());
            }
            if (coord.hasLongitude()) {
                latlonstr += " Lon " + nf.formatTS(coord.getLongitude());
            }
            if (!latlonstr.isEmpty()) {
                latlonstr = "\nWeather Station at " + latlonstr;
            }
        }
        String weather = "\n" + (currentWeather.hasCityName() ? "City: " + currentWeather.getCityName() + "\n" : "City Unknown") + latlonstr + (d == null ? "" : ("\nCurrent weather as of: " + dateTimeInstance.format(d) + "\n"));
        if (currentWeather.hasCloudsInstance() && currentWeather.getCloudsInstance().hasPercentageOfClouds()) {
            weather += " " + currentWeather.getCloudsInstance().getPercentageOfClouds() + "% cloud";
        }

        if (currentWeather.hasMainInstance()) {
            CurrentWeather.Main main = currentWeather.getMainInstance();
            if (main.hasHumidity()) {
                weather += " " + nf.formatTS(main.getHumidity()) + " humidity";
            }
            if (main.hasTemperature()) {
                weather += " Temp: " + nf.formatTS(main.getTemperature());
            }
            if (main.hasMinTemperature()) {
                weather += " Min: " + nf.formatTS(main.getMinTemperature());
            }
            if (main.hasMaxTemperature()) {
                weather += " Max: " + nf.formatTS(main.getMaxTemperature());
            }
        }
        String forecasts = getDailyForecastString();
        weatherTextView.setText(weather + (forecasts.isEmpty() ? "" : "\n\n Forecasts\n") + forecasts);
    }

    /**
     * Labels forecast i with today plus i + 1 days, because the calendar advances before each
     * entry. Returns an empty string when there is no forecast or no count.
     */
    private String getDailyForecastString() {
        DailyForecast dailyForecast = openWeatherMapAPI.getDailyForecast();
        String forecasts = "";
        DateFormat df = DateFormat.getDateInstance();
        if (dailyForecast != null) {
            if (dailyForecast.hasForecastCount()) {
                Calendar cal = Calendar.getInstance();
                for (int i = 0; i < dailyForecast.getForecastCount(); i++) {
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                    forecasts += "\n" + df.format(cal.getTime()) + ": ";
                    DailyForecast.Forecast forecast = dailyForecast.getForecastInstance(i);
                    DailyForecast.Forecast.Temperature temp = forecast.getTemperatureInstance();
                    if (temp.hasDayTemperature()) {
                        forecasts += " Day temp " + intnf.formatTS(temp.getDayTemperature());
                    }
                    if (temp.hasNightTemperature()) {
                        forecasts += " Night temp " + intnf.formatTS(temp.getNightTemperature());
                    }
                    if (temp.hasMaximumTemperature()) {
                        forecasts += " Max " + intnf.formatTS(temp.getMaximumTemperature());
                    }
                    if (temp.hasMinimumTemperature()) {
                        forecasts += " Min " + intnf.formatTS(temp.getMinimumTemperature());
                    }
                    if (forecast.hasWindSpeed()) {
                        forecasts += " Windspeed " + nf.formatTS(forecast.getWindSpeed());
                    }
                    if (forecast.hasRain() && !Float.isNaN(forecast.getRain())) {
                        forecasts += " Rain " + nf.formatTS(forecast.getRain());
                    }
                }
            }
        }
        return forecasts;
    }

    /**
     * Shows the cities sorted by City's natural order. A pick opens the distance dialog or
     * teleports, depending on distanceTo.
     */
    public void citySelector(final boolean distanceTo) {
        if (citiesCache != null) {
            final City[] cities = citiesCache.getCities().toArray(new City[0]);
            Arrays.sort(cities);
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setIcon(R.mipmap.ic_launcher);
            builderSingle.setTitle(distanceTo ? "Distance to City:" : "Teleport to City:");
            final ArrayAdapter<City> arrayAdapter = new ArrayAdapter<City>(this, android.R.layout.select_dialog_item);
            for (City c : cities) {
                arrayAdapter.add(c);
            }
            builderSingle.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    City city = arrayAdapter.getItem(which);
                    dialog.dismiss();
                    if (distanceTo) {
                        doDistanceCalc(city);
                    } else {
                        setCity(city);
                    }
                }
            });
            builderSingle.show();
        }
    }
    /**
     * First step of a two-step picker: a sorted country list whose pick opens that country's
     * airports.
     */
    public void airportSelector() {
        if (airportsCache != null) {

            String[] countries = airportsCache.getCountriesForSelection();
            Arrays.sort(countries);
            AlertDialog.Builder builderCountry = new AlertDialog.Builder(this);
            builderCountry.setIcon(R.mipmap.ic_launcher);
            builderCountry.setTitle("Flight Destination Country");
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_selectable_list_item);
            for (String country : countries) {
                arrayAdapter.add(country);
            }
            builderCountry.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builderCountry.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String country = arrayAdapter.getItem(which);
                    airportSelector(country);
                    dialog.dismiss();
                }
            });
            builderCountry.show();
        }
    }
    /**
     * Second step: the sorted airports of one country, where a pick goes through setAirport.
     */
    public void airportSelector(String country) {
        if (airportsCache != null) {
            Airport[] airports = airportsCache.getAirportsForSelection(country).toArray(new Airport[0]);
            Arrays.sort(airports);
            AlertDialog.Builder builderCountry = new AlertDialog.Builder(this);
            builderCountry.setIcon(R.mipmap.ic_launcher);
            builderCountry.setTitle("Flight Destination Airport");
            final ArrayAdapter<Airport> arrayAdapter = new ArrayAdapter<Airport>(this, android.R.layout.simple_selectable_list_item);
            for (Airport airport : airports) {
                arrayAdapter.add(airport);
            }
            builderCountry.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builderCountry.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Airport airport = arrayAdapter.getItem(which);
                    setAirport(airport);
                    dialog.dismiss();
                }
            });
            builderCountry.show();
        }
    }
    /**
     * Remembers the airport and asks the route cache for arrivals at it for the date one day
     * before now.
     */
    public void setAirport(Airport airport) {
        selectedAirport = airport;
        showToast("Flight routes will load for inbound airport " + airport + " if available", Toast.LENGTH_LONG);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -1);
        flightRouteCache.requestArrivals(airport, cal.getTime());
    }

    /**
     * Cities hold 90 − longitude and 90 − latitude, so the same subtraction turns them back;
     * stored lon 90 and lat 90 give longitude 0 and latitude 0.
     */
    public void setCity(City city) {
        Location location = new Location("YinYangApp");
        location.setLongitude(90 - city.getLon());
        location.setLatitude(90 - city.getLat());
        updateLocation(location, city.getAccentcity() == null ? city.getCity() : city.getAccentcity());
    }

    /**
     * Fills the sunrise panel from the latest external result for comparison with the model's own
     * times, or shows a notice when none has arrived. It does nothing while the panel is off.
     */
    private void updateSunriseSetTimes() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sunrisesetToggleButton.isChecked()) {
                    Result result = sunRiseSetAPI.getResult();
                    if (result == null) {
                        sunRiseSetTextBox.setText(" No external sunrise/set times available ");
                    } else {
                        String s = "\n Data from Sunrise-Sunset.org for comparison \n\n";
                        s += "Requested location Lat " + nf.formatTS(result.getLocation().getLatitude()) + " Lon " + nf.formatTS(result.getLocation().getLongitude() % 360) + "\n\n";
                        s += "Requested date: " + sdf.format(result.getRequesteddate()) + " \n\n";
                        s += "Solar Noon: " + timeFormat.format(result.getSolar_noon()) + " \n";
                        s += "Day Length: " + timeFormat.format(result.getDay_length()) + " \n";
                        s += "Sunset: " + timeFormat.format(result.getSunset()) + " \n";
                        s += "Sunrise: " + (timeFormat.format(result.getSunrise())) + " \n";
                        s += "Astro Twilight Begin: " + timeFormat.format(result.getAstronomical_twilight_begin()) + " \n";
                        s += "Astro Twilight End: " + timeFormat.format(result.getAstronomical_twilight_end()) + " \n";
                        s += "Civil Twilight Begin: " + timeFormat.format(result.getCivil_twilight_begin()) + " \n";
                        s += "Civil Twilight End: " + timeFormat.format(result.getCivil_twilight_end()) + " \n";
                        s += "Naut Twilight Begin: " + timeFormat.format(result.getNautical_twilight_begin()) + " \n";
                        s += "Naut Twilight End: " + timeFormat.format(result.getNautical_twilight_end()) + " \n";
                        sunRiseSetTextBox.setText(s);
                        sunRiseSetTextBox.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }
    /**
     * Runs on the UI thread after the refresh flag was set. City, route, structure and buoy
     * markers are built once, while their lists are empty, and afterwards only toggled. Nearby
     * airport markers are removed and rebuilt around the current location on every refresh.
     */
    private void updateGoogleMap() {
        if (googleMapState.getCityMarkers() == null || googleMapState.getCityMarkers().isEmpty()) {
            ArrayList<Marker> markers = new ArrayList<>();
            ArrayList<City> cities = citiesCache.getCities();

            for (City city : cities) {
                // The cities' stored values are turned back into real latitude and longitude.
                LatLng cityloc = new LatLng(90 - city.getLat(), (90 - city.getLon()));
                Marker marker = googleMap.addMarker(new MarkerOptions().
                        title(city.getAccentcity() == null ? city.getCity() : city.getAccentcity())
                        .snippet("Lat " + nf.formatTS(90 - city.getLat()) + " Lon " + nf.formatTS((90 - city.getLon())) + " Population " + city.getPopulation())
                        .position(cityloc));
                marker.setVisible(citiesToggleButton.isChecked());
                markers.add(marker);
            }
            googleMapState.setCityMarkers(markers);
        }

        if (googleMapState.getFlightroutePolylines() == null && !flightRouteCache.isEmpty()) {
            ArrayList<Polyline> lines = new ArrayList<>();
            final ConcurrentHashMap<String, FlightRoute> newmap = new ConcurrentHashMap<>();
            ArrayList<FlightRoute> routes = new ArrayList<>(flightRouteCache.getCachedRoutes());
            Collections.sort(routes);
            int i=0;
            // Routes are sorted by FlightRoute's natural order, and the index check runs before
            // each add, so indexes 0 through MAX_ROUTES_GOOGLE_MAP are added. Each polyline starts
            // hidden until the routes button shows it.
            for (FlightRoute flightRoute : routes) {
                if (i>MAX_ROUTES_GOOGLE_MAP) break;
                final PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.color(flightRoute.getColor());
                polylineOptions.isClickable();
                polylineOptions.width(2);
                polylineOptions.geodesic(true);
                polylineOptions.visible(false); //initially
                for (RoutePosition routePosition : flightRoute.getRoutePositions()) {
                    {
                        LatLng p = new LatLng(routePosition.getLatitude(), routePosition.getLongitude());
                        polylineOptions.add(p);
                    }
                }
                {
                    final Polyline line = googleMap.addPolyline(polylineOptions);
                    lines.add(line);
                    newmap.put(line.getId(), flightRoute);
                    i++;
                }
            }
            googleMapState.setFlightroutePolylines(lines);
        }
        Location location = gpsTracker.getLocation();
        if (airportsCache!=null) {
            if (location != null) {
                // Here PointPolar holds longitude and colatitude. distanceFrom in degrees × 60
                // gives nautical miles, so 10 degrees is 600 NM, inside the 1000 NM limit.
                PointPolar me = new PointPolar(location.getLongitude(), 90 - location.getLatitude());
                googleMapState.getNearbyAirports().clear();
                for (Marker marker : googleMapState.getNearbyAirportMarkers()) {
                    marker.remove();
                }
                googleMapState.getNearbyAirportMarkers().clear();
                for (Airport airport : airportsCache.getAirports()) {
                    if (!googleMapState.getNearbyAirports().contains(airport)) {
                        PointPolar airportPoint = new PointPolar(airport.getLongitude(), 90 - airport.getLatitude());
                        if (me.distanceFrom(airportPoint) * 60 < MAX_AIRPORT_RADIUS_NM) {
                            String airportdesc = airport.getName() + " (" + airport.getICAOcode() + "), " + airport.getCity() + ", " + airport.getCountry() + ", Alt: " + intnf.format(airport.getAlitutudeFeet()) + " ft";
                            MarkerOptions markerOptions = new MarkerOptions();
                            String title = airport.getName() + " (" + airport.getICAOcode()  + ")";
                            markerOptions.title(title);
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.airport));
                            markerOptions.snippet(airportdesc);
                            markerOptions.position(new LatLng(airport.getLatitude(), airport.getLongitude()));
                            Marker marker = googleMap.addMarker(markerOptions);
                            marker.setVisible(airportsToggleButton.isChecked());
                            googleMapState.getNearbyAirportMarkers().add(marker);
                            googleMapState.getNearbyAirports().add(airport);
                        }
                    }
                }
            }
        }
        if (googleMapState.getStructures().isEmpty()) {
            ArrayList<Marker> markers = new ArrayList<>();
            for (Structure structure : structureCache.getStructureList()) {
                MarkerOptions markerOptions = new MarkerOptions();
                String title = structure.getStructurename();
                markerOptions.title(title);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.structure));
                String desc = "Height: " + structure.getHeight() + "m Built: " + structure.getYearbuilt() + " " + (structure.getHeightft().isEmpty() ? " m" : " / " + structure.getHeightft()) + ", " + structure.getCategory() + ", " + structure.getCity() + ", " + structure.getCountry() + " " + structure.getChat();
                markerOptions.snippet(desc);
                // A structure's radius holds its latitude and its degrees its longitude.
                markerOptions.position(new LatLng(structure.getLocation().getRadius(), structure.getLocation().getDegrees()));
                Marker marker = googleMap.addMarker(markerOptions);
                marker.setVisible(structuresToggleButton.isChecked());
                markers.add(marker);
            }
            googleMapState.getStructures().addAll(markers);
        }
        if (googleMapState.getBuoys().isEmpty()) {
            ArrayList<Marker> markers = new ArrayList<>();

            for (BuoyObservation observation : ndbcapi.getLatestObservations()) {
                MarkerOptions markerOptions = new MarkerOptions();
                String title = "Buoy " + observation.getBuoyid();
                markerOptions.title(title);

                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.buoy));
                String desc = "";
                // Each reading is added to the snippet only when it is not NaN.
                if (!observation.getAirTemperature().isNaN()) {
                    desc += "Air: " + nf.format(observation.getAirTemperature()) + "C ";
                }
                if (!observation.getWaterTemperature().isNaN()) {
                    desc += "Water: " + nf.format(observation.getWaterTemperature()) + "C ";
                }
                if (!observation.getWindSpeed().isNaN()) {
                    desc += "W/Speed:" + nf.format(observation.getWindSpeed()) + "m/s ";
                }
                if (!observation.getWindDirection().isNaN()) {
                    desc += "W/Dir: " + intnf.format(observation.getWindDirection());
                }

                markerOptions.snippet(desc);
                markerOptions.position(new LatLng(observation.getLatitude(), observation.getLongitude()));
                Marker marker = googleMap.addMarker(markerOptions);
                marker.setVisible(buoysToggleButton.isChecked());
                markers.add(marker);
            }
            googleMapState.getBuoys().addAll(markers);
        }
    }
    @Override
    public void onMapReady(GoogleMap m) {
        if (m!=null) {
           try {
               m.setMyLocationEnabled(true); // My Location Button on the map
           } catch (SecurityException se) {

           } catch (Exception e) {

           }
        }
        googleEarthMapNeedsRefresh = true;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.d("YinYang", "Click " + marker);
        final LatLng pos = marker.getPosition();
        Location l = new Location("Me");
        l.setLatitude(pos.latitude);
        l.setLongitude(pos.longitude);
        updateLocation(l,marker.getTitle());
        return false;
    }

    /**
     * Shared path for teleports, taps, markers and long clicks. It overrides the tracker location,
     * refreshes weather and sunrise data, marks the cached earth and the map as stale and
     * recentres the map. A null location is ignored.
     */
    private void updateLocation(final Location l,String name) {
        if (l != null) {
            gpsTracker.setOverrideLocation(l);
            openWeatherMapAPI.refreshNow();
            sunRiseSetAPI.refreshNow();
            northLockedNeedsRedraw=true;
            googleEarthMapNeedsRefresh = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moveGoogleMapToLocation();
            }});
            showToast("Set location to " + name + " Lat " + nf.formatTS(l.getLatitude()) + " Lon " + nf.formatTS(l.getLongitude()), Toast.LENGTH_LONG);
        }
    }
    /**
     * Can be called from any thread: the centred toast is built and shown on the UI thread.
     */
    private void showToast(final String s,final int len) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(YinYangActivity.this, s, len);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }
        });
    }
    @Override
    public void onMapClick(LatLng latLng) {
        showToast("Long click map to set location",Toast.LENGTH_LONG);
    }

    /**
     * Centres the camera at ZOOM_LEVEL on the tracker's location. Callers run it on the UI thread,
     * and without a location it does nothing.
     */
    public void moveGoogleMapToLocation() {
        Location location = gpsTracker.getLocation();
        if (location!=null) {
            googleMap.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(new LatLng((float) location.getLatitude(), (float) location.getLongitude()), ZOOM_LEVEL));
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        Location l = new Location("Me");
        l.setLongitude(latLng.longitude);
        l.setLatitude(latLng.latitude);
        updateLocation(l,"Long clicked map location");
    }

    /**
     * Handles the same three cases as the earth image, except that the unlocked case re-renders
     * its rotated copy on every frame instead of caching it.
     */
    private void drawFlightRoutes(Canvas tempCanvas, double rotationDegrees) {
        if (flightRoutesToggleButton.isChecked() && !flightRoutesBitmapIsBlank) {
            if (rotationDegrees==0) {
                tempCanvas.drawBitmap(flightRoutesBitmap, 0, 0, null);
            } else {
                // Compass rotation
                if (compassLockToggleButton.isChecked()) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate((float) rotationDegrees, flightRoutesBitmap.getWidth() / 2, flightRoutesBitmap.getHeight() / 2);
                    tempCanvas.drawBitmap(flightRoutesBitmap, matrix, null);
                } else {
                    Utils.makeTransparent(northLockedFlightRoutesBitmap);
                    Canvas newcanvas = new Canvas(northLockedFlightRoutesBitmap);
                    Matrix matrix = new Matrix();
                    matrix.setRotate((float) rotationDegrees, flightRoutesBitmap.getWidth() / 2, flightRoutesBitmap.getHeight() / 2);
                    newcanvas.drawBitmap(flightRoutesBitmap, matrix, null);
                    tempCanvas.drawBitmap(northLockedFlightRoutesBitmap, 0, 0, null);
                }
            }
        }
    }
    /**
     * Renders every cached route into the buffer bitmap as dashed segments with a dot at its last
     * point, then makes that the route bitmap and clears the blank flag. It also enables the
     * hidden-place button. It runs on the load timer thread.
     */
    public void updateFlightRoutesBitmapSync() {
        double clocknowdegrees = clock.getDegrees();
        Bitmap blank  = flightRoutesBufferBitmap;
        Utils.makeTransparent(blank);

        Canvas tempCanvas = new Canvas(blank);
        int w = tempCanvas.getWidth();
        int h = tempCanvas.getHeight();
        double diameter = w;
        // Copy so that concurrent cache updates don't disturb the iteration
        final List<FlightRoute> routes = new ArrayList<>(flightRouteCache.getCachedRoutes());

        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        for (FlightRoute flightRoute : routes) {
            ArrayList<RoutePosition> routePositions = flightRoute.getRoutePositions();
            int col = flightRoute.getColor();
            paint.setColor(col);
            paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
            PointCartesian last = null;
            for (RoutePosition routePosition : routePositions) {
                // Positions without a time are skipped, and the line joins the previous timed
                // position.
                if (routePosition.getTimeDate()!=null) {
                    PointPolar p = new PointPolar(90 - routePosition.getLongitude(), (90 - routePosition.getLatitude()) * diameter / 360);
                    PointCartesian pc = getPointCartesian(p, diameter);
                    if (last != null) {
                        tempCanvas.drawLine(last.getX(), last.getY(), pc.getX(), pc.getY(), paint);
                    }
                    last = pc;
                }
            }
            if (last != null) {
                paint.setPathEffect(null);
                paint.setStrokeWidth(1);
                tempCanvas.drawCircle(last.getX(), last.getY(), 5, paint);
            }
        }
        flightRoutesBitmap = blank;
        flightRoutesBitmapIsBlank = false;
        lastFlightRouteUpdateTimeDegrees = clocknowdegrees;
        showToast("Loaded " + flightRouteCache.getCachedRoutes().size() + " flight routes",Toast.LENGTH_LONG);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hiddenPlaceToggleButton.setEnabled(true);
            }
        });
    }

    /**
     * With no routes loaded, it only starts a load and explains why. Otherwise entering replay
     * unchecks many toggles and disables the listed controls, while leaving replay enables them
     * again. Entering replay also sets the clock to the earliest timestamp among the longest
     * routes, or to now when none is earlier.
     */
    private void setFlightReplayMode(boolean replayMode) {
        if (replayMode && flightRouteCache.isEmpty()) {
            ensureFlightCacheLoaded();
            String txt = "You can enable Flight Replay Mode once the flight route data has loaded";
            showToast(txt, Toast.LENGTH_LONG);
        } else {
            View[] toHide = new View[]{setTimeButton, nowButton, flightRoutesToggleButton, compassLockToggleButton, plus30DButton, minus30DButton, liveFlightsToggleButton, locationDataDisplayToggleButton,
                    citiesToggleButton,mapToggleButton,starsToggleButton,shadowCheckToggleButton,sunrisesetToggleButton,weatherToggleButton,
                    earthToggleButton
            };
            ToggleButton[] toUncheck = new ToggleButton[] { flightRoutesToggleButton, compassLockToggleButton, liveFlightsToggleButton, locationDataDisplayToggleButton,citiesToggleButton,
                    mapToggleButton,starsToggleButton,shadowCheckToggleButton,sunrisesetToggleButton,weatherToggleButton,
                    earthToggleButton,
                    pauseToggleButton
            };
            if (replayMode) setChecked(toUncheck, false);
            this.setEnabled(toHide, !replayMode);
            Collection<FlightRoute> flightRoutes= flightRouteCache.getLongestNRoutes(MAX_FLIGHTS_TRACKING);

            Date earliest = Calendar.getInstance().getTime();
            for (FlightRoute flightRoute : flightRoutes) {
                List<RoutePosition> positions = flightRoute.getRoutePositions();
                for (RoutePosition routePosition : positions) {
                    Date d = routePosition.getTimeDate();
                    if (d!=null && d.before(earliest)) {
                        earliest = d;
                    }
                }
            }
            if (replayMode) {
                clock.setDate(earliest);
                DateFormat df = DateFormat.getDateTimeInstance();
                String txt = "Setting to " + df.format(earliest);
                showToast(txt, Toast.LENGTH_LONG);
            }
            this.flightReplayMode = replayMode;
        }
    }
    private void setEnabled(View[] views,boolean b ) {
        for (View v : views) {
            v.setEnabled(b);
        }
    }
    private void setVisibility(View[] views,int vis) {
        for (View v : views) {
            v.setVisibility(vis);
        }
    }
    private void setChecked(ToggleButton[] views,boolean b) {
        for (ToggleButton v : views) {
            v.setChecked(b);
        }
    }
    public boolean isFlightReplayMode() {
        return flightReplayMode;
    }
    /**
     * Shows the distance from the current location to a city in two ways, adds a line on the
     * Google Map and adds a line to the disc. Without a location it only asks the user to choose
     * one.
     */
    private void doDistanceCalc(City city) {
        Location location = gpsTracker.getLocation();
        if (location == null) {
            showToast("First select your own location", Toast.LENGTH_LONG);
        } else {
            Location cityLoc = new Location("me");
            cityLoc.setLatitude(90 - city.getLat());
            cityLoc.setLongitude(90 - city.getLon());
            // Spherical distances in three units come from DistanceCalculator, for the second half
            // of the dialog.
            double km = DistanceCalculator.distance(location, cityLoc, DistanceCalculator.Unit.Kilometers);
            double nm = DistanceCalculator.distance(location, cityLoc, DistanceCalculator.Unit.NauticalMiles);
            double miles = DistanceCalculator.distance(location, cityLoc, DistanceCalculator.Unit.Miles);
            PointPolar me = new PointPolar(location.getLongitude(), 90 - location.getLatitude());
            PointPolar cityPP = new PointPolar(cityLoc.getLongitude(), 90 - cityLoc.getLatitude());
            double dlat = me.getRadius() - cityPP.getRadius();
            double dlon = me.getDegrees() - cityPP.getDegrees();
            Log.d(LOG_TXT, "DLat " + (intnf.format(dlat)) + " DLon " + intnf.format(dlon));
            // Flat distance is degrees × 60 in NM, then × 1.1515 for miles and × 1.609344 for km;
            // 100 NM gives 115.15 miles and about 185.3 km.
            double distFlatNM = me.distanceFrom(cityPP) * 60;
            double distFlatMiles = distFlatNM * 1.1515;
            double distFlatKM = distFlatMiles * 1.609344;
            String txt = "Distance to " + city + "\n\n";
            txt += "On the flat Earth it is:\n\n";
            txt += intnf.format(distFlatKM) + " Kilometers\n";
            txt += intnf.format(distFlatMiles) + " Miles\n";
            txt += intnf.format(distFlatNM) + " Nautical Miles\n\n";
            txt += "If Earth became an oblate spheroid it would be:\n\n";
            txt += intnf.formatTS(km) + " Kilometers\n" +
                    intnf.format(miles) + " miles\n" +
                    intnf.format(nm) + " Nautical Miles";
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Distance");
            alertDialog.setMessage(txt);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            final LatLng cityLatLng = new LatLng(90 - city.getLat(), 90 - city.getLon());
            final LatLng meLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no map object the map line is skipped. Otherwise the new line replaces
                    // the list of distance polylines held in the map state.
                    if (googleMapState == null || googleMap == null) return;
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.geodesic(true);
                    polylineOptions.width(5);
                    polylineOptions.add(meLatLng);
                    polylineOptions.add(cityLatLng);
                    final Polyline distline = googleMap.addPolyline(polylineOptions);
                    ArrayList<Polyline> lines = new ArrayList<>();
                    lines.add(distline);
                    googleMapState.setDistancePolylines(lines);
                }
            });
            // The disc copy is stored in polar form and redrawn every frame by drawDistanceLines.
            distanceLines.add(new PolarLine(me,cityPP,distFlatNM));
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // These two timers can be cancelled directly, because none of their tasks schedules
        // further work on its own timer.
        loadTimer.cancel();
        googleMapUpdateTimer.cancel();
        // The clock's and the drawing loop's timers are cancelled from their own threads, between
        // tasks, so no running task reschedules on a cancelled timer. The drawing loop's last task
        // recycles the bitmaps once the frame it may be drawing is done.
        clock.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                clock.timer.cancel();
            }
        }, 0);
        earthTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                earthTimer.cancel();
                // Nothing to recycle before loadBitmaps has made them
                if (!bitmapsLoaded) return;
                febitmap.recycle();
                starsBitmap.recycle();
                febufferbitmap1.recycle();
                febufferbitmap2.recycle();
                northLockedEarth.recycle();
                flightRoutesBitmap.recycle();
                flightRoutesBufferBitmap.recycle();
                compassbitmap.recycle();
                sunBitmapForAE.recycle();
                sunBitmapForMap.recycle();
                moonBitmapForAE.recycle();
                moonBitmapForMap.recycle();
                northLockedFlightRoutesBitmap.recycle();
                rotatedStars.recycle();
                moonBufferBitmap.recycle();
            }
        }, 0);
    }

}
