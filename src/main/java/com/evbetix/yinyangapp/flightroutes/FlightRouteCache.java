/*
 * Crawls arrival lists and per-flight track logs from a flight-tracking website and keeps them in
 * memory. One timer chain takes airports from airportQueue, scrapes each airport's arrivals page
 * into Arrival objects and puts them on arrivalQueue. Two arrival chains scrape each Arrival's
 * track log, store the resulting FlightRoute, and push the flight's origin airport to the front of
 * airportQueue, so the crawl spreads outward along routes. The worker and request paths update the
 * queues and the processing and failed sets under the one lock object sync, and the chains stay
 * idle until setActive(true). Routes read back from CSV by the first load call seed the cache and
 * queue both ends of each loaded route.
 */
package com.evbetix.yinyangapp.flightroutes;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

/**
 * Creating an instance starts its timers at once; the worker tasks keep rescheduling themselves
 * but fetch nothing until active is set.
 */
public class FlightRouteCache {

	/**
	 * Delay between runs of each worker chain, measured from the end of the previous run; each run
	 * handles at most one item, and the arrival chains first fire at half this, 500 ms.
	 */
	public static final int INTERVAL_MS = 1000;

	static final String	LOG_STR		= "FlightRouteCache";
	/**
	 * Sent by callURL as the User-Agent header of every request.
	 */
	static final String	HTTP_USER_AGENT	= "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.102 Safari/537.36";

	/**
	 * ICAO codes queued by loadDefaultAirports to start a crawl when no stored routes were loaded.
	 */
	static final String [] DEFAULT_AIRPORTS = new String [] {
		"HKJK", "EGLL", "SBGR",
		"SCEL",	"SVMI",
		"YSSY", "FAOR",	"RJTT",
		"LFPG",  "VTBS", "WSSS",
		"OMDB", "VHHH", "EDDF",
		"RKSI", "LTBA", "RCTP" ,
		"EGKK", "WMKK", "LEMD",
		"RJAA", "KJFK", "ZSPD",
		"OMAA", "KMIA", "LTAI",
		};
	
    /**
     * Scraped and loaded routes keyed by their Arrival; loaded routes use synthetic Arrivals whose
     * ident is LOADED plus a counter or a file name.
     */
    private ConcurrentHashMap<Arrival, FlightRoute> flightRouteCache;
    /**
     * Arrival lists per scraped airport; once an airport has a key here, updateAirportState and
     * requestArrivals do not fetch it again until clear.
     */
    private ConcurrentHashMap<Airport, List<Arrival>> arrivalsByAirport;
    /**
     * Arrivals waiting for a track-log fetch, taken in Arrival's natural order rather than
     * insertion order; duplicates are allowed and are dropped by updateArrivalState when taken.
     */
    private PriorityBlockingQueue<Arrival> arrivalQueue;
    /**
     * Airports waiting to be scraped; a plain LinkedList, so the worker and request paths touch it
     * only inside synchronized (sync). requestArrivals adds at the front, while loads and seeds
     * add at the back.
     */
    private LinkedList<Airport> airportQueue;

    /**
     * Arrivals claimed by a worker whose route is not yet stored; an arrival whose fetch throws or
     * finds no table on either day stays here, so later copies of it are skipped.
     */
    private Set<Arrival> arrivalsProcessing;
    /**
     * Arrivals whose bookkeeping after the fetch threw; only read by the status log and clear.
     */
    private Set<Arrival> arrivalsFailed;
    /**
     * Airports being scraped; an airport whose fetch throws is added to airportsFailed but stays
     * here, so it is not fetched again.
     */
    private Set<Airport> airportsProcessing;
    /**
     * Only read by the status log and clear.
     */
    private Set<Airport> airportsFailed;
    
    /**
     * Each Timer runs its tasks on its own thread, so the airport chain, which shares airportTimer
     * with the status log, and the arrival chains fetch in parallel.
     */
    private Timer airportTimer;
    private Timer arrivalTimer;
    private Timer arrivalTimer2;
    private Timer loadTimer;
    
    /**
     * Formats dates as eight-digit yyyyMMdd strings, for the day in the track-log URL and the date
     * passed to FlightRoute.
     */
    private SimpleDateFormat sdf; 
    /**
     * Single lock for queue and set bookkeeping; network fetches run outside it, so workers do not
     * block one another while a page downloads.
     */
    private Object sync;
    private FlightRouteCSV flightRouteCSV;
    /**
     * When true, fetchFlightRoute also writes each scraped route through flightRouteCSV.
     */
    private boolean logCSV;

	/**
	 * Set by the first call to loadFlightRoutes, loadFromDirectory or loadFromInputStream; later
	 * calls to any of them return without loading.
	 */
	private boolean loadHasBeenRequested;

	// Processes one queued airport or arrival per run, then reschedules itself
	private class ProcessTimerTask extends TimerTask {
    	
    	/**
    	 * True for the airport chain and false for an arrival chain; also picks the timer the
    	 * successor task goes on.
    	 */
    	private boolean airportMode;
    	
    	private ProcessTimerTask(boolean airportMode) {
    		this.airportMode = airportMode;
    	}
    	
    	/**
    	 * Each run handles at most one item and then schedules a fresh task of the same mode
    	 * INTERVAL_MS later, so the chain keeps going while inactive and picks up work within
    	 * about a second of setActive(true). Successors go on airportTimer or arrivalTimer, so the
    	 * chain started on arrivalTimer2 continues on arrivalTimer after its first run.
    	 */
    	@Override
    	public void run() {

    		if (active) {
    			
        		Airport airport = null;
        		Arrival arrival = null;
    	    	
    			if (!airportMode) {
    				
    				// A null result means the queue was empty or the item was already handled, and
    				// the process step then does nothing.
    				arrival = updateArrivalState(arrival);
    				processArrival(arrival);

    				
    			}
    			else {

    				airport = updateAirportState(airport);
    				processAirport(airport);

    			}
   			
    		}
			(airportMode ? airportTimer : arrivalTimer).schedule(new ProcessTimerTask(airportMode), INTERVAL_MS);
    	}

    	/**
    	 * Takes the next arrival and claims it by adding it to arrivalsProcessing, all under sync,
    	 * so the two arrival chains cannot claim the same arrival. Returns null for an empty queue
    	 * or for an arrival already claimed or cached.
    	 */
    	private Arrival updateArrivalState(Arrival arrival) {
			synchronized (sync) {
				if (!arrivalQueue.isEmpty()) {
					
					try {
						// Does not block: every add to and clear of arrivalQueue runs under sync,
						// so the queue cannot empty between the isEmpty check and this take.
						arrival = arrivalQueue.take();
					} catch (InterruptedException e) {
						
					}
    				
    				// getCachedArrivals copies the whole key set on each call; an arrival equal to
    				// a cached key is dropped here.
    				if (!arrivalsProcessing.contains(arrival) && 
    						!getCachedArrivals().contains(arrival)) {
    					arrivalsProcessing.add(arrival);
    				}
    				else {
    					
    					Log.d(LOG_STR, "Not reprocessing " + arrival);
    					
    					arrival = null;
    					
    				}
    				
    			}
    			
			}
			return arrival;
		}

		/**
		 * Same claim step for airports: the head is dropped if it is being scraped or already has
		 * an arrivals list, which stops the duplicate entries that loaded routes queue from being
		 * fetched twice.
		 */
		private Airport updateAirportState(Airport airport) {
    		
			synchronized (sync) {
    			
				if (!airportQueue.isEmpty()) {

					airport  = airportQueue.removeFirst();
    				
    				if (!airportsProcessing.contains(airport) && 
    						!arrivalsByAirport.containsKey(airport)) {

    					// Entering sync again while holding it is allowed, since Java monitors are
    					// reentrant.
    					synchronized (sync) {
							airportsProcessing.add(airport);	
						}
    					
    				}
    				else {
    					
    					Log.d(LOG_STR, "Not reprocessing " + airport);
    					
    					airport = null;
    					
    				}
    				
    			}
			}
			return airport;
		}

		/**
		 * Scrapes the airport outside the lock, then in one synchronized step stores its arrivals,
		 * releases the claim and queues each arrival for a track-log fetch; a null airport is a
		 * no-op.
		 */
		private void processAirport(Airport airport) {
			if (airport != null) {
				
				try {
	    			List<Arrival> arrivals = fetchArrivals(airport);
					synchronized (sync) {
						
		    			arrivalsByAirport.put(airport, arrivals);
		    			
		    			Log.d(LOG_STR, "Loaded " + arrivals.size() + " arrivals for " + airport);
		    			
		    			airportsProcessing.remove(airport);

		    			arrivalQueue.addAll(arrivals);
		    			
		    		}
	
				} catch (Exception e) {
					
					Log.d(LOG_STR, e.getMessage());
					
					synchronized (sync) {
						// The airport is not removed from airportsProcessing here, so
						// updateAirportState skips it from then on.
						airportsFailed.add(airport);
					}
					
				}
    			
			}
		}

		/**
		 * Fetches today's track log and falls back to the previous day when today's page has no
		 * table body, then stores the route and asks for the origin airport's arrivals.
		 */
		private void processArrival(Arrival arrival) {
			if (arrival != null) {
				
				try {
					
					Calendar cal = Calendar.getInstance();
					
					FlightRoute flightroute;
					try {
						flightroute = fetchFlightRoute(arrival, cal.getTime());
						
						if (flightroute == null) {
							// Calendar.add rolls back across month and year ends, so the first day
							// of a month becomes the last day of the month before.
							cal.add(Calendar.DAY_OF_YEAR, -1);
							flightroute = fetchFlightRoute(arrival, cal.getTime());
							if (flightroute == null) {
								// No route on either day: the arrival keeps its claim in
								// arrivalsProcessing and is not recorded as failed.
								return;
							}
						}
						
					}
					catch (Exception e) {

						// Fetch and parse errors are only logged; the arrival keeps its claim, so
						// it is not retried.
						Log.d(LOG_STR, e.getMessage());
						return;
						
					}

					// fetchFlightRoute has already put this route into the cache; storing it again
					// under sync keeps the store and the claim release in one step.
					synchronized (sync) {
	
						flightRouteCache.put(arrival, flightroute);
						
		    			Log.d(LOG_STR, "Loaded flight route for " + arrival);
		    			
		    			arrivalsProcessing.remove(arrival);
		    			
						// Queues the origin airport at the front of airportQueue unless its
						// arrivals are already stored, so the crawl follows flights back to where
						// they came from. Scraped arrivals carry either an origin code parsed from
						// the arrivals page or UNKNOWN.
						requestArrivals(new Airport(arrival.getOriginICAOCode()), Calendar.getInstance().getTime());
						
		    		}
		    		
				} catch (Exception e) {
					
					
					Log.d(LOG_STR, e.getMessage());
					
					
					// Only errors from the bookkeeping above reach this handler, since fetch
					// errors return earlier.
					synchronized (sync) {
						arrivalsFailed.add(arrival);
					}
					
					
				}
    			
			}
		}
    	
    }
    
    /**
     * True once any of the three load methods has been called, even if that load then failed.
     */
    public boolean hasLoadBeenRequested() {
		return loadHasBeenRequested;
	}

	/**
	 * Empties each map, set and queue in place under sync; active and loadHasBeenRequested are
	 * left unchanged, so a load cannot run again after a clear.
	 */
	public void clear() {
		synchronized (sync) {
			flightRouteCache.clear();
			arrivalsByAirport.clear();
		    
		    arrivalsProcessing.clear();
		    arrivalsFailed.clear();
		    
		    airportsProcessing.clear();
		    airportsFailed.clear();
		    
		    arrivalQueue.clear();
		    airportQueue.clear();
			
		}
	}

	/**
	 * True when no route is stored, whether scraped or loaded; queued or claimed items are not
	 * counted.
	 */
	public boolean isEmpty() {
		return flightRouteCache.isEmpty();
	}



	public boolean isLogCSV() {
		return logCSV;
	}

	public void setLogCSV(boolean logCSV) {
		this.logCSV = logCSV;
	}

	/**
	 * Appends each default airport to airportQueue, built with zero and empty placeholder fields;
	 * fetchArrivals reads only its ICAO code.
	 */
	private void loadDefaultAirports() {
		for (String airportICAO : DEFAULT_AIRPORTS) {
			Airport airport = new Airport(0, "", "", "", "", airportICAO, 0.0, 0.0, 0.0, 0.0, "", "");
			airportQueue.add(airport);
		}
	}
    
	private boolean active;
	
    public boolean isActive() {
		return active;
	}

	/**
	 * Checked at the start of every worker run and status tick; turning it off stops new fetches
	 * but lets a fetch already under way finish.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Replaces every collection with a new empty one; the constructor calls this before starting
	 * the timers, so the first task runs never see null fields.
	 */
	private void resetCache() {
		synchronized (sync) {
			
		    flightRouteCache = new ConcurrentHashMap<Arrival, FlightRoute>();
		    arrivalsByAirport = new ConcurrentHashMap<Airport, List<Arrival>>();
		    
		    arrivalQueue = new PriorityBlockingQueue<Arrival>();
		    airportQueue = new LinkedList<Airport>();
		    
		    arrivalsProcessing = new HashSet<Arrival>();
		    airportsProcessing = new HashSet<Airport>();
		    
		    arrivalsFailed = new HashSet<Arrival>();
		    airportsFailed = new HashSet<Airport>();
			
		}
	}

    /**
     * Builds all state, then starts the airport task after 1000 ms, the two arrival tasks after
     * 500 ms and a status log every 10000 ms on airportTimer; active starts false, so nothing is
     * fetched yet.
     */
    public FlightRouteCache() {
    	
    	sdf = new SimpleDateFormat("yyyyMMdd");
    	sync = new Object();
    	logCSV = false;

    	loadHasBeenRequested = false;
    	
    	active = false;
    	
    	resetCache();
    	
    	flightRouteCSV = new FlightRouteCSV();
    	
    	airportTimer = new Timer();
		arrivalTimer = new Timer();
		arrivalTimer2 = new Timer();
		loadTimer = new Timer();
		
		airportTimer.schedule(new ProcessTimerTask(true), INTERVAL_MS);
		arrivalTimer.schedule(new ProcessTimerTask(false), INTERVAL_MS/2);
		arrivalTimer2.schedule(new ProcessTimerTask(false), INTERVAL_MS/2);
		
		// Fixed-rate status task, skipped while inactive; it reads the sizes under sync so the
		// counts come from one moment.
		airportTimer.scheduleAtFixedRate(new TimerTask() {

			
			@Override
			public void run() {
				
				if (active) {
					synchronized (sync) {
						
	    	    		Log.d(LOG_STR, (active ? "ACTIVE" : "INACTIVE") + " route cache holds " + arrivalsByAirport.size() + " airports recent arrivals, " + 
	    	    				flightRouteCache.size() + " flight routes, " + 
	    	    				arrivalsProcessing.size() + " arrivals processing "+ 
	    	    				airportsProcessing.size() + " airports processing, " +
	    	    				airportQueue.size() + " airports in queue, " +
	    	    				arrivalQueue.size() + " arrivals in queue");
	    	    		
	    	    		Log.d(LOG_STR, "Failed: " + airportsFailed.size() + " airports " + arrivalsFailed.size() + " arrivals");
	    	    		
	    	    	}
					
				}
			}
		}, INTERVAL_MS, 10000);
    	
    }
    
	
	/**
	 * Returns a copy of the cached keys, so callers can iterate it while workers keep adding
	 * routes.
	 */
	public Set<Arrival> getCachedArrivals() {
		return new HashSet<Arrival>(flightRouteCache.keySet());
	}
	
	
	/**
	 * Returns the live values view of the map, not a copy, so it also shows routes added after the
	 * call.
	 */
	public Collection<FlightRoute> getCachedRoutes() {
		return flightRouteCache.values();
	}

	/**
	 * Reads the routes from the zip through flightRouteCSV, files each under a synthetic Arrival
	 * LOADED0, LOADED1 and so on, and queues both its origin and destination airports. When a load
	 * was already requested it does nothing and does not close the stream.
	 */
	public void loadFlightRoutes(ZipInputStream zipInputStream, String filesdir) throws IOException {
		
		if (!loadHasBeenRequested) {
			loadHasBeenRequested = true;
			
		
			
		    ArrayList<FlightRoute> routes = flightRouteCSV.loadFlightRoutes(zipInputStream, filesdir);
		    
		   
		
		    int i = 0;
		    for (FlightRoute route : routes) {
		    	// The counter only keeps the synthetic idents distinct, so two loaded routes with
		    	// the same endpoints are both filed.
		    	Arrival arrival = new Arrival("LOADED" + i, route.getOriginICAO(), route.getDestinationICAO());
		    	synchronized (sync) {
					flightRouteCache.put(arrival, route);
					airportQueue.add(new Airport(arrival.getOriginICAOCode()));
					airportQueue.add(new Airport(arrival.getDestinationICAO()));
					i++;
				}
		    }
		    
		    Log.d(LOG_STR, "Loaded " + routes.size() + " new routes");
		    
		    // Closed only after a successful read; an IOException from flightRouteCSV propagates
		    // with the load flag already set.
		    zipInputStream.close();
		}
	}
	
	/**
	 * Copies the routes, sorts them by FlightRoute's natural order and keeps the first n. For
	 * example, n = 3 with 10 routes returns 3, n = 0 or an empty cache returns an empty list, and
	 * an n larger than the cache returns every route.
	 */
	public List<FlightRoute> getLongestNRoutes(int n) {
		
		ArrayList<FlightRoute> routes = new ArrayList<FlightRoute>(getCachedRoutes());
		Collections.sort(routes);
		
		List<FlightRoute> result = new ArrayList<FlightRoute>();
		Iterator<FlightRoute> it = routes.iterator();
		
		while (it.hasNext() && result.size() < n) {
			result.add(it.next());
		}
		
		return result;
	}

	/**
	 * Returns the stored route or null; on a miss the arrival is queued for a track-log fetch, and
	 * the caller must ask again later for the result.
	 */
	public FlightRoute requestFlightRoute(Arrival arrival, Date departureDate) {
		FlightRoute flightRoute = null;
    	if (flightRouteCache.containsKey(arrival)) {
    		flightRoute = flightRouteCache.get(arrival);
    	}
    	else {
			synchronized (sync) {
				arrivalQueue.add(arrival);
			}

    	}
		return flightRoute;
	}
	
	
	
	
	/**
	 * Same loading as loadFlightRoutes but from the CSV files in a directory; an IOException is
	 * only logged, and the load flag stays set.
	 */
	public void loadFromDirectory(File dir) {
		if (!loadHasBeenRequested) {
			loadHasBeenRequested = true;
			
		    try {
		
				List<FlightRoute> routes = flightRouteCSV.loadFlightRoutes(dir);
			
			    int i = 0;
			    for (FlightRoute route : routes) {
			    	Arrival arrival = new Arrival("LOADED" + i, route.getOriginICAO(), route.getDestinationICAO());
			    	synchronized (sync) {
						flightRouteCache.put(arrival, route);
						airportQueue.add(new Airport(arrival.getOriginICAOCode()));
						airportQueue.add(new Airport(arrival.getDestinationICAO()));
						i++;
					}
			    }
			    
			    Log.d(LOG_STR, "Loaded " + routes.size() + " new routes");
			    
			    
			    
		    }
		    catch (IOException ioe) {
		    	Log.d(LOG_STR, "Failed to load cache: " + ioe.toString());
		    } 
			
		}
		
	}


	
	/**
	 * Returns the stored arrivals list or null; on a miss the airport goes to the front of
	 * airportQueue, ahead of seeded and loaded airports, and the caller must ask again.
	 */
	public List<Arrival> requestArrivals(Airport airport, Date date) {
		
		List<Arrival> arrivals = null;
		
    	if (arrivalsByAirport.containsKey(airport)) {

    		arrivals = arrivalsByAirport.get(airport);
    	}
    	else {
    		
    		synchronized (sync) {
    			airportQueue.addFirst(airport);
    		}
    		
    	}

		return arrivals;
	}
	
	
	
	
    /**
     * Parses HTML leniently with JTidy into a DOM; warnings and errors are suppressed, and the
     * tidied output goes to a no-op stream because only the returned Document is used.
     */
    private Document stringToDoc (String htmlStr) {
    	
		Tidy tidy = new Tidy();
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		tidy.setShowErrors(0);

		Document doc = tidy.parseDOM(
				new StringBufferInputStream(htmlStr),
				new OutputStream() {
					@Override
					public void write(int b) throws IOException {}
				});
		        
		return doc;
    }
	
	
	/**
	 * Builds the track-log URL from the flight ident, the day as yyyyMMdd, a path segment taken
	 * from the flight's own page and both airport codes, then turns the second table of the page
	 * into RoutePositions. This costs two page fetches. Returns null when that table has no body,
	 * and puts the route into flightRouteCache itself.
	 */
	private FlightRoute fetchFlightRoute(Arrival arrival, Date flightDate) throws Exception {
		
		String datestr = sdf.format(flightDate);
		
		String magic = getMagicString(arrival);
		
		String url = "http://flightaware.com/live/flight/" +
				arrival.getIdent() + "/history/" + 
				datestr + "/" + 
				magic + "/" +
				arrival.getOriginICAOCode() + "/" + 
				arrival.getDestinationICAO() + "/tracklog";

		String page = callURL(url);
		Document doc = stringToDoc(page);
		
		NodeList tables = doc.getElementsByTagName("table");
		
		// item(1) is null when the page has fewer than two tables, and the next line then throws;
		// processArrival catches that.
		Node tableNode = tables.item(1);
		// Walks three first-child levels from the table down to the node whose children are the
		// rows.
		Node tableBody = tableNode.getFirstChild().getFirstChild().getFirstChild();
		
		FlightRoute flightRoute = null;
		if (tableBody != null) {

			NodeList rows = tableBody.getChildNodes();

			ArrayList<RoutePosition> routePositions = new ArrayList<RoutePosition>();
			// Parsing starts at the fifth row, so a table body with four or fewer rows gives a
			// route with no positions.
			for (int row = 4; row < rows.getLength(); row++) {
				
				ArrayList<String> rowStrings = new ArrayList<String>();
				
				Node rowNode = rows.item(row);
				NodeList tdNodes = rowNode.getChildNodes();
				for (int col = 0; col < tdNodes.getLength(); col++) {
					Node cellNode = tdNodes.item(col);

					NodeList cellNodeList = cellNode.getChildNodes();
					for (int cnl = 0; cnl < cellNodeList.getLength(); cnl++) {
						
						Node cell = cellNodeList.item(cnl);
						
						// Each child of a cell adds its href if it has one and then its text. A
						// leaf adds its value unless it is the bracket fragment " (" or ")". An
						// element adds its first child's text and href, an optional second child's
						// text, and any grandchild text with the first child's href.
						Node href = cell.getAttributes().getNamedItem("href");
			    		if (href != null) {
			    			rowStrings.add(href.getNodeValue());
			    		}
			    		
			    		if (!cell.hasChildNodes()) {
			    			String val = cell.getNodeValue();
			    			if (!val.equals(" (") && !val.equals(")")) {
			    				rowStrings.add(val);
			    			}
			    			
			    		}
			    		else {
			    			if (!cell.getFirstChild().hasChildNodes()) {
			    				Node firstChild = cell.getFirstChild();
			    				String val = firstChild.getNodeValue();
			    				rowStrings.add(val);
			    				Node href2 = firstChild.getAttributes().getNamedItem("href");
			    	    		if (href2 != null) {
			    	    			rowStrings.add(href2.getNodeValue());
			    	    		}
			    				if (cell.getChildNodes().getLength() > 1) {

			    					Node secondChild = cell.getChildNodes().item(1);
			    					String secondValue = secondChild.getNodeValue();
			    					
			    					rowStrings.add(secondValue);
			    					
			    				} 
			    			}
			
			    			Node cellinner = cell.getFirstChild().getFirstChild();
			    			if (cellinner != null) {
			    				String cellvalstr = cellinner.getNodeValue();
			    				rowStrings.add(cellvalstr);
			    				Node cellHref = cell.getFirstChild().getAttributes().getNamedItem("href");
			    				if (cellHref != null) {
			    					rowStrings.add(cellHref.getNodeValue());
			    				}
			    			}
			    		}
					} 
				}

				int count = rowStrings.size();
				// Only rows that flatten to exactly 12 or 15 strings are read as positions: index
				// 0 is the time, indexes 1 and 2 are parsed as floats, and index 3 is the course.
				if (count == 15 || count == 12) {

					Integer course = null;
					try {
						// The degree sign is stripped first, so "270°" becomes 270; an unparsable
						// course leaves null instead of dropping the row.
						course = Integer.parseInt(rowStrings.get(3).replaceAll("\u00b0", ""));
					} catch (Exception e) {
						// no course
					}

					try {
						// Appends the departure time zone from the arrivals page to the row's time
						// text.
						String timestr = rowStrings.get(0) + " " + arrival.getDepartureTimeZone();
						RoutePosition rp = new RoutePosition(
								Float.parseFloat(rowStrings.get(1)),
								Float.parseFloat(rowStrings.get(2)),
								course,
								timestr,
								new Date().getTime());
						routePositions.add(rp);
					}
					catch (Exception ex) {

						// A row whose float columns do not parse is logged and skipped, and the
						// rest of the route is kept.
						Log.d(LOG_STR, "Route row fail: " + ex.getMessage());

					}
					

				}
			}
			
			// The route is stamped with today's date as yyyyMMdd, not with the day that was
			// fetched.
			flightRoute = new FlightRoute(arrival.getDestinationICAO(), arrival.getOriginICAOCode(), routePositions, arrival.getDepartureTimeZone(), sdf.format(Calendar.getInstance().getTime()));

			flightRouteCache.put(arrival, flightRoute);

			if (isLogCSV()) {
				flightRouteCSV.writeToCSV(flightRoute);
			}

			
			
		}

		
		return flightRoute;
	}


	
	/**
	 * Plain map read that queues nothing, unlike requestArrivals.
	 */
	private List<Arrival> getArrivals(Airport airport) {
		return arrivalsByAirport.get(airport);
	}
	
	
	/**
	 * Scrapes an airport's arrivals page into Arrival objects whose destination is that airport.
	 * Throws FlightRouteException before any parsing when the page text lacks the arrivals table
	 * marker.
	 */
	private List<Arrival> fetchArrivals(Airport airport) throws Exception {
		
		String latestArrivalsURL = "http://flightaware.com/live/airport/" + airport.getICAOcode() + "/arrivals";
		String page = callURL(latestArrivalsURL);
		
		// If the marker is absent, indexOf gives -1 and the check below throws; the 8 added to the
		// end index is the length of "</table>".
		int tabletextstart = page.indexOf("<table class=\"prettyTable fullWidth\"");
		int tabletextend = page.indexOf("</table>", tabletextstart) + 8;
		
		if (tabletextstart < 0 || tabletextend < 0) {

			throw new FlightRouteException();
		}

		Document doc = stringToDoc(page);
		NodeList tables = doc.getElementsByTagName("table");
		
		List<Arrival> arrivals = new ArrayList<Arrival>();
		
		
		for (int i = 0; i < tables.getLength(); i++) {

			Node tableNode = tables.item(i);
			
			NamedNodeMap nnm = tableNode.getAttributes();
			int attlen = nnm.getLength();
			// Only tables without attributes are walked, and for each the rows sit at child 2 of
			// child 0 of its first child.
			if (attlen == 0) {
				
				Node tdNode = tableNode.getFirstChild();
				Node innerTableNode = tdNode.getChildNodes().item(0);
				
				Node innerTableNode2 = innerTableNode.getChildNodes().item(2);
				
				NodeList rows = innerTableNode2.getChildNodes();
				
				
				
				
				// Row 0 is skipped, and each later row is flattened with the same cell rules as
				// the track-log parser.
				for (int row = 1; row < rows.getLength(); row++) {
				
					ArrayList<String> rowStrings = new ArrayList<String>();
					
					Node rowNode = rows.item(row);
					NodeList tdNodes = rowNode.getChildNodes();
					for (int col = 0; col < tdNodes.getLength(); col++) {
						Node cellNode = tdNodes.item(col);
	
						NodeList cellNodeList = cellNode.getChildNodes();
						for (int cnl = 0; cnl < cellNodeList.getLength(); cnl++) {
							
							Node cell = cellNodeList.item(cnl);
							
							Node href = cell.getAttributes().getNamedItem("href");
				    		if (href != null) {
				    			rowStrings.add(href.getNodeValue());
				    		}
				    		
				    		if (!cell.hasChildNodes()) {
				    			String val = cell.getNodeValue();
				    			if (!val.equals(" (") && !val.equals(")")) {
				    				rowStrings.add(val);
				    			}
				    			
				    		}
				    		else {
				    			if (!cell.getFirstChild().hasChildNodes()) {
				    				Node firstChild = cell.getFirstChild();
				    				String val = firstChild.getNodeValue();
				    				rowStrings.add(val);
				    				Node href2 = firstChild.getAttributes().getNamedItem("href");
				    	    		if (href2 != null) {
				    	    			rowStrings.add(href2.getNodeValue());
				    	    		}
				    				if (cell.getChildNodes().getLength() > 1) {
	
				    					Node secondChild = cell.getChildNodes().item(1);
				    					String secondValue = secondChild.getNodeValue();
				    					
				    					rowStrings.add(secondValue);
				    					
				    				} 
				    			}
				
				    			Node cellinner = cell.getFirstChild().getFirstChild();
				    			if (cellinner != null) {
				    				String cellvalstr = cellinner.getNodeValue();
				    				rowStrings.add(cellvalstr);
				    				Node cellHref = cell.getFirstChild().getAttributes().getNamedItem("href");
				    				if (cellHref != null) {
				    					rowStrings.add(cellHref.getNodeValue());
				    				}
				    			}
				    		}
						}

					}
	
					Arrival arrival = null;
					// Rows are told apart by how many strings they flatten to. With 9 or 8 strings
					// the origin code stays UNKNOWN, and 8 reuses the departure zone as the
					// arrival zone. Any other count reads an origin code and shifts the time
					// fields up by two.
					if (rowStrings.size() == 9) {
						
						String ident = rowStrings.get(0);
						String type = rowStrings.get(2);
						String origin = rowStrings.get(4);
						String originICAOCode = "UNKNOWN";
						String departuretime = rowStrings.get(5);
						String departureTimezone = rowStrings.get(6);
						String arrivaltime = rowStrings.get(7);
						String arrivalTimezone = rowStrings.get(8);
						String identUrl = rowStrings.get(1);
						String destinationICAO = airport.getICAOcode();
						arrival = new Arrival(ident, type, origin, originICAOCode, 
								identUrl, destinationICAO, 
								departuretime, departureTimezone,
								arrivaltime, arrivalTimezone);
						
						arrivals.add(arrival);
					
					}
					else if (rowStrings.size() == 8) {
						
						String ident = rowStrings.get(0);
						String type = rowStrings.get(2);
						String origin = rowStrings.get(4);
						String originICAOCode = "UNKNOWN";
						String departuretime = rowStrings.get(5);
						String departureTimezone = rowStrings.get(6);
						String arrivaltime = rowStrings.get(7);
						String arrivalTimezone = departureTimezone;
						String identUrl = rowStrings.get(1);
						String destinationICAO = airport.getICAOcode();
						arrival = new Arrival(ident, type, origin, originICAOCode, 
								identUrl, destinationICAO, 
								departuretime, departureTimezone,
								arrivaltime, arrivalTimezone);
						
						arrivals.add(arrival);
					
					}
					else {
						
						// For example, "Name / XXXX" loses its spaces and splits into two parts,
						// so XXXX becomes the origin code, while text without a slash is used
						// whole. A row with fewer than 10 strings throws here and ends the whole
						// fetch, and processAirport then records the airport as failed.
						String [] originCodes = rowStrings.get(6).replaceAll(" ", "").split("/");
						
						String ident = rowStrings.get(0);
						String type = rowStrings.get(2);
						String origin = rowStrings.get(4);
						String originICAOCode = originCodes.length > 1 ? originCodes[1] : originCodes[0];
						String departuretime = rowStrings.get(7);
						String departureTimezone = rowStrings.get(8);
						String arrivaltime = rowStrings.get(9);
						// With 10 or 11 strings the departure zone doubles as the arrival zone.
						String arrivalTimezone = rowStrings.size() > 11 ?  rowStrings.get(10) : departureTimezone;
						String identUrl = rowStrings.get(1);
						String destinationICAO = airport.getICAOcode();
						arrival = new Arrival(ident, type, origin, originICAOCode, 
																	identUrl, destinationICAO, 
																	departuretime, departureTimezone,
																	arrivaltime, arrivalTimezone);
						
						arrivals.add(arrival);
					}


		    		
				}
				
			}
		}
		
		return arrivals;
		
	}

    
	/**
	 * Fetches the flight's own page and takes a path segment from the first link whose href
	 * contains the ident; when no link matches, header is null and split throws.
	 */
	public String getMagicString (Arrival arrival) throws Exception {
		
		String identurl = "http://flightaware.com" + arrival.getIdentURL();
		String page = callURL(identurl);
		Document doc = stringToDoc(page);
		
		String header = hrefScan(doc, arrival);

		// the magic string is the third path segment from the end of the flight link
		String [] parts = header.split("/"); 
		// For example, "/a/b/c/d/e" splits into six parts with an empty first one, so index 6 - 3
		// = 3 gives "c"; a link with fewer than three parts throws.
		String magic = parts[parts.length - 3];
		
		return magic;
	}

    /**
     * Debug dump of a DOM subtree to the log between two rule lines.
     */
    private void printNode(Node rootNode) {
    	Log.d(LOG_STR, "------------------------");
    	printNode(rootNode, " ");
    	Log.d(LOG_STR, "------------------------");
    }

	/**
	 * Logs the node name, value and attributes, then recurses into each child with three more
	 * spaces of indent.
	 */
	private void printNode(Node rootNode, String spacer) {
		String line = spacer + rootNode.getNodeName() + " -> " + rootNode.getNodeValue();
		NamedNodeMap nnm = rootNode.getAttributes();
		for (int i = 0; i < nnm.getLength(); i++) {
			line += " " + nnm.item(i).getNodeName() + " = " + nnm.item(i).getNodeValue();
		}
		Log.d(LOG_STR, line);
		
		NodeList children = rootNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			printNode(children.item(i), spacer + "   ");
		}
	}
	
    
    /**
     * Downloads a page as one string with the browser User-Agent and a 60 second read timeout,
     * decoding with the platform default charset one character at a time; any network error
     * propagates to the caller.
     */
    public static String callURL(String myURL) throws Exception {
        StringBuilder sb = new StringBuilder();
        URLConnection urlConn = null;
        InputStreamReader in = null;
        URL url = new URL(myURL);
       
        urlConn = url.openConnection();
        urlConn.setRequestProperty("User-Agent", HTTP_USER_AGENT);
        if (urlConn != null)
            urlConn.setReadTimeout(60 * 1000);
        if (urlConn != null && urlConn.getInputStream() != null) {
            in = new InputStreamReader(urlConn.getInputStream(),
                    Charset.defaultCharset());
            BufferedReader bufferedReader = new BufferedReader(in);
            if (bufferedReader != null) {
                int cp;
                while ((cp = bufferedReader.read()) != -1) {
                    sb.append((char) cp);
                }
                bufferedReader.close();
            }
        }
        in.close();
        return sb.toString();
    }

    /**
     * Depth-first, pre-order search for the first href attribute whose value contains the
     * arrival's ident; the node is checked before its children, and null means no match in the
     * subtree.
     */
    public String hrefScan(Node node, Arrival arrival) {
    	
    	String found = null;
    	
    	Node hrefAttribute = node.getAttributes().getNamedItem("href");
    	if (hrefAttribute != null) {
    		String hrefValue = hrefAttribute.getNodeValue();
    		if (hrefValue.contains(arrival.getIdent())) {
    			return hrefValue;
    		}
    		
    	}

    	for (int i = 0; i < node.getChildNodes().getLength(); i++) {
    		found = hrefScan(node.getChildNodes().item(i), arrival);
    		if (found != null) {
    			break;
    		}
    	}
    	
    	return found;
    }

    

    
    
    
    /**
     * Queues the first stored arrival for the EGLL airport for a track-log fetch, and does nothing
     * while that airport has no arrivals list.
     */
    public void requestTestFlightRoute() {
		Airport airport = new Airport(0, "", "", "", "", "EGLL", 0.0, 0.0, 0.0, 0.0, "", "");
		
		List<Arrival> arrivals = getArrivals(airport);
		
		if (arrivals != null) {
			Arrival arrival = arrivals.get(0);
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -1);
			requestFlightRoute(arrival, cal.getTime());
		}
		
	}
    
	/**
	 * Command-line entry: resumes from saved CSV routes in ./routes or seeds the default airports,
	 * then activates the workers. main returns at once, but the Timer threads are not daemons, so
	 * the process keeps crawling.
	 */
	public static void main(String[] args) throws Exception {
		
		FlightRouteCache frs = new FlightRouteCache();

		frs.setLogCSV(true);
		
		File dir = new File("routes");
		
		boolean loadedDir = dir.exists();
		
		if (loadedDir) {
			frs.loadFromDirectory(dir);
		} else {
			// writeToCSV writes into this folder
			dir.mkdirs();
		}
		
		// With no routes to start from, the crawl starts from the default airports
		if (frs.isEmpty()) {
			frs.loadDefaultAirports();
		}
		
		frs.setActive(true);

	}

	/**
	 * Loads one route from a stream under an Arrival whose ident is the file name, then queues
	 * both end airports; the flag is set first, so a failed load still blocks later loads.
	 */
	public void loadFromInputStream(String filename, InputStream inputStream) {
		if (!loadHasBeenRequested) {
			loadHasBeenRequested = true;

			try {
				FlightRoute route = flightRouteCSV.loadFlightRoute(filename, inputStream);
				Arrival arrival = new Arrival(filename, route.getOriginICAO(), route.getDestinationICAO());
				flightRouteCache.put(arrival, route);
				synchronized (sync) {
					airportQueue.add(new Airport(arrival.getOriginICAOCode()));
					airportQueue.add(new Airport(arrival.getDestinationICAO()));
				}
			} catch (Exception e) {
				Log.d(LOG_STR, "Load failure: " + e);
			}
		}
	}
}
