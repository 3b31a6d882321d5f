/*
 * Produces a fixed XML description of a menu bar widget. The description has an object element
 * naming the client class to create, its position, width and showRoot flag, and a nested menuitem
 * tree as the data provider. toXML reads no state and rebuilds the string on each call, so every
 * call returns identical text. The publisher maps it under its own topic key, as it does the
 * charts.
 */
package com.dortaria.diffusion.demos.publishers.fuseboard;

import com.dortaria.fuseboard.controls.FuseboardComponent;

public class FuseboardMenu implements FuseboardComponent {	
	
	/**
	 * Package-private, so FuseboardPublisher, in the same package, creates it.
	 */
	FuseboardMenu() {
		
	}
	
	@Override
	public String toXML() {
		StringBuilder xmlString = new StringBuilder();

		xmlString.append( "<object>" );
		xmlString.append( "<xfuse>" );
		xmlString.append( "<new>com.dortaria.fuseboard.controls.DiffusionMenuBar</new>" );
		xmlString.append( "<vars>" );
		xmlString.append( "<x>0</x>" );
		xmlString.append( "<y>0</y>" );
		xmlString.append( "<width>450</width>" );
		xmlString.append( "<showRoot type=\"Boolean\">false</showRoot>" );
		// The widget items' data values equal the publisher's component keys, such as PieChart,
		// Gauge or WebDataGrid. The report items, and the items with no data attribute, match no
		// key there.
		xmlString.append( "<dataProvider>" );		
		xmlString.append( "<menuitem label=\"Item 1\">" );
		xmlString.append( "</menuitem>" );
		xmlString.append( "<menuitem label=\"Item 2\">" );
		xmlString.append( "<menuitem label=\"Sub item 1\" data=\"CallReport\" type=\"report\"  />" );
		xmlString.append( "<menuitem label=\"Sub item 2\" enabled=\"false\" data=\"CommissionGridWidget\" type=\"report\"  />" );
		xmlString.append( "</menuitem>" );
		xmlString.append( "<menuitem label=\"Web Site Stats\">" );
		xmlString.append( "<menuitem label=\"Last Month\" data=\"WebPieChart\" type=\"widget\" />" );
		xmlString.append( "<menuitem label=\"Data Grid\" data=\"WebDataGrid\" type=\"widget\" />" );
		xmlString.append( "<menuitem label=\"Line Chart\" data=\"WebLineChart\" type=\"widget\" />" );
		xmlString.append( "<menuitem label=\"Top 5 for last month\" data=\"WebPieTop5\" type=\"widget\" />" );
		xmlString.append( "</menuitem>" );
		xmlString.append( "<menuitem label=\"Item 4\">" );
		xmlString.append( "<menuitem label=\"Sub Item 1\" type=\"widget\" enabled=\"false\" />" );
		xmlString.append( "<menuitem label=\"Subitem 2\" data=\"PieChart\" type=\"widget\" />" );
		xmlString.append( "</menuitem>" );
		xmlString.append( "<menuitem label=\"Charts\">" );
		xmlString.append( "<menuitem label=\"Column Chart\" type=\"widget\" enabled=\"false\" />" );		
		xmlString.append( "<menuitem label=\"Pie Chart\" data=\"PieChart\" type=\"widget\" />" );
		xmlString.append( "<menuitem label=\"Line Chart\" data=\"LineChart\" type=\"widget\" />" );
		xmlString.append( "<menuitem label=\"Bar Chart\" data=\"BarChart\" type=\"widget\" />" );
		xmlString.append( "<menuitem label=\"Area Chart\" data=\"AreaChart\" type=\"widget\" />" );		
		xmlString.append( "<menuitem label=\"Gauge\" data=\"Gauge\" type=\"widget\" />" );
		xmlString.append( "</menuitem>" );
		xmlString.append( "</dataProvider>" );
		xmlString.append( "</vars>" );
		xmlString.append( "</xfuse>" );
		xmlString.append( "</object>" );

		return xmlString.toString();
	}
	
	
}
