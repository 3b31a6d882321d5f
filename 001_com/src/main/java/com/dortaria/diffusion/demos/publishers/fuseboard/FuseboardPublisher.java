/*
 * Serves dashboard widgets as XML, one topic per widget, and pushes periodic updates for two of
 * them. initialLoad reads web site statistics from a CSV resource into theWebSites. It then builds
 * the menu, chart and gauge objects and maps each one in theComponents under its topic name. The
 * web-site widgets receive the loaded list, so the CSV must be read before they are built. A
 * subscriber that has not loaded a topic gets that component's full XML. After start, run is
 * scheduled in the background and publishes update XML for the pie chart and gauge; stopping
 * cancels the schedule.
 */
package com.dortaria.diffusion.demos.publishers.fuseboard;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.buffers.Buffers;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.fuseboard.controls.FuseboardComponent;
import com.dortaria.fuseboard.exceptions.ChartException;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Fuseboard publisher
 */
public final class FuseboardPublisher extends Publisher implements RunnableTask {

	private static final String TOPIC = "Fuseboard";
	private static final String PIE_CHART = "PieChart";
	private static final String LINE_CHART = "LineChart";
	private static final String AREA_CHART = "AreaChart";
	private static final String BAR_CHART = "BarChart";
	private static final String COLUMN_CHART = "ColumnChart";
	private static final String GAUGE = "Gauge";
	private static final String WEB_PIE_CHART = "WebPieChart";
	private static final String WEB_DATA_GRID = "WebDataGrid";
	private static final String WEB_LINE_CHART = "WebLineChart";
	private static final String WEB_PIE_CHART_TOP_5 = "WebPieTop5";

	/**
	 * Built by buildSites from the CSV header, with one WebSite per column after the first, in
	 * column order. addStats looks sites up by that column position.
	 */
	private ArrayList<WebSite> theWebSites;

	private FuseboardMenu theMenu;
	private PieChart thePieChart;
	private LineChart theLineChart;
	private BarChart theBarChart;
	private AreaChart theAreaChart;
	private Gauge theGauge;

	/**
	 * Holds the handle from publisherStarted so publisherStopped can cancel the schedule. Null
	 * until started.
	 */
	private ScheduledFuture<?> theFuture = null;

	/**
	 * In milliseconds, and passed as both timing arguments of the background schedule.
	 */
	private static final int DELAY = 2000;

	/**
	 * Keyed by topic name. subscription looks up components by the subscribed topic's name, so a
	 * key must equal its topic name to be served.
	 */
	private HashMap<String, FuseboardComponent> theComponents = new HashMap<String, FuseboardComponent>();

	@Override
  protected void initialLoad() throws APIException {
		// Initialise the data source from a resource
		LineNumberReader lineReader = null;
		try {
			// The first line is the header naming the sites, and each later line is one date row
			// of statistics.
			lineReader = Utils.createResourceReader( "MMSR.csv", "UTF-8" );
			String nextLine = lineReader.readLine();
			buildSites( nextLine );
			while ( ( nextLine = lineReader.readLine() ) != null ) {
				addStats( nextLine );
			}
		} catch( IOException iox ) {
			// A read failure is printed and loading carries on, so the web-site widgets get
			// whatever list existed by then, which is null if buildSites never ran.
			iox.printStackTrace();
		} finally {
			if ( lineReader != null ) {
				try {
					lineReader.close();
				} catch ( IOException ignored ) {
				}
			}
		}

		//get an instance of menu
		theMenu = new FuseboardMenu();
		theComponents.put( TOPIC, theMenu );
		
		//get an instance of pie chart
		thePieChart = new PieChart();
		theComponents.put( PIE_CHART, thePieChart );
		
		//get an instance of Bar chart
		theBarChart = new BarChart();
		theComponents.put( BAR_CHART, theBarChart );
		
		//get an instance of Line chart
		theLineChart = new LineChart();
		theComponents.put( LINE_CHART, theLineChart );
		
		//get an instance of Area chart
		theAreaChart = new AreaChart();
		theComponents.put( AREA_CHART, theAreaChart );

		//get an instance of Gauge
		theGauge = new Gauge();
		theComponents.put( GAUGE, theGauge );

		theComponents.put( WEB_PIE_CHART, new WebPieChart( theWebSites ) );
		theComponents.put( WEB_DATA_GRID, new WebDataGrid( theWebSites ) );
		theComponents.put( WEB_LINE_CHART, new WebSiteLineChart( theWebSites ) );
		theComponents.put( WEB_PIE_CHART_TOP_5, new WebTop5PieChart( theWebSites ) );
		
		// COLUMN_CHART is registered as a topic but has no entry in theComponents.
		this.addTopics( new TopicSet( PIE_CHART, LINE_CHART, AREA_CHART, BAR_CHART, COLUMN_CHART, GAUGE, WEB_PIE_CHART, WEB_DATA_GRID, WEB_LINE_CHART, WEB_PIE_CHART_TOP_5 ) );
		
		// Sets a pool named "Large", created with 100000, as the default for load messages. Here
		// those messages carry whole component XML documents.
		Buffers.setDefaultLoadMessagePool(Buffers.createPool("Large", 100000));
		
	}	
	
	@Override
	protected void subscription(Client client, Topic topic, boolean loaded) throws APIException {
		
		if(!loaded) {
			// Topics with no mapped component, such as ColumnChart, get no load message.
			FuseboardComponent component = theComponents.get( topic.getName() );
			if(component != null) {
				
				TopicMessage message; 
				try {
					message = topic.createLoadMessage();
					// One field holds the whole widget XML.
					message.put( new String[]{ component.toXML() } );
					message.setEncoding( Encoding.COMPRESS );
					client.send( message );				
				} catch ( ChartException cx ) {
					// On either failure this client receives no load message for the topic.
					this.getLogger().warning( "Unable to generate Chart ", cx );
				} catch ( MessageException mx ) {
					this.getLogger().warning( "Unable to generate Chart ", mx );
				}
			}
			
			
		}
	}


	@Override
  protected void publisherStarted() throws APIException {
		// Register to schedule the delta tasks.
		theFuture = ThreadService.scheduleBackgroundTask( this, DELAY, DELAY, TimeUnit.MILLISECONDS, true );
	}

	@Override
  protected void publisherStopped() {
		// Cancel the scheduled task
		if ( theFuture != null ) {
			// Passing false lets a run already in progress finish instead of interrupting it.
			theFuture.cancel( false );
		}
	}

	/**
	 * Run the delta tasks.
	 */
	@Override
  public void run() {
		try {
			//update PieChart
			thePieChart.update();
			TopicMessage deltaMessage = getTopic( PIE_CHART ).createDeltaMessage();
			deltaMessage.put( new String[] {thePieChart.generateUpdateXML()} );
			publishMessage( deltaMessage );
			
			//update Gauge
			theGauge.update();
			deltaMessage = getTopic( GAUGE ).createDeltaMessage();
			deltaMessage.put( new String[] {theGauge.generateUpdateXML()} );
			publishMessage( deltaMessage );
		
		} catch ( Exception ex ) {
			this.getLogger().warning( "Unable to publish deltas ", ex );
		}
	}

	private void buildSites( String nextLine ) {
		theWebSites = new ArrayList<WebSite>();
		// StringTokenizer skips empty tokens, so an empty header cell creates no site. addStats
		// keeps empty cells, so the columns after such a cell would shift.
		StringTokenizer tok = new StringTokenizer( nextLine, "," );
		tok.nextToken(); // Ignore first label
		while ( tok.hasMoreTokens() ) {
			theWebSites.add( new WebSite( tok.nextToken() ) );
		}
	}

	private void addStats( String nextLine ) {
		// Limit -1 keeps trailing empty cells, so "d,1%,," splits into four tokens and the last
		// two sites get "0.0%".
		String[] tok = nextLine.split( ",", -1 );
		String dateString = tok[ 0 ];
		// Uses every token after the date. For "d,1%,2%,3%", three remain, so three sites get
		// stats.
		int count = tok.length - 1;
		for ( int i = 0; i < count; i++ ) {
			// Columns map to sites by position, so a row must not have more stat columns than the
			// header has sites, or get throws.
			WebSite site = theWebSites.get( i );
			String stat = tok[ i + 1 ];
			if ( stat.equals( "" ) )
				stat = "0.0%";
			site.addStats( dateString, stat );
		}
	}

}
