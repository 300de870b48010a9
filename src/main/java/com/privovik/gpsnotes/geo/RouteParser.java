/*
 * Downloads an XML route document from the URL given at construction and flattens it into
 * coordinates. ParseRoute walks only direct children, matching names case-insensitively, down
 * root, route, leg, step, then start_location or end_location, and reads their lat and lng
 * children into LatLng points. Points are added in document order unless an equal one is already
 * listed.
 */
package com.privovik.gpsnotes.geo;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RouteParser {
    private URL feed;
    /**
     * Shared between calls and not cleared on entry, then replaced by a new list at each leg. The
     * returned list therefore holds only the last leg's points, or an earlier call's list when no
     * leg is parsed.
     */
    List<LatLng> points;
    
	/**
	 * A malformed address fails here as an unchecked exception; no connection is opened until
	 * ParseRoute.
	 */
	public RouteParser(String feedUrl) {
	    try {
	        this.feed = new URL(feedUrl);
	    } catch (MalformedURLException e) {
	        throw new RuntimeException(e);
	    }
	}

	private InputStream getFeedStream() throws IOException {
        return feed.openConnection().getInputStream();
    }

    public Iterable<LatLng> ParseRoute(){
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Keep external entities and DTDs out of the downloaded document
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
        try
        {
        	DocumentBuilder builder = factory.newDocumentBuilder();
            // When the feature above was accepted, a feed with a DOCTYPE is rejected here, and
            // that exception ends in the catch like any other.
            Document dom = builder.parse(getFeedStream());
            Element root = dom.getDocumentElement();
            NodeList items = root.getChildNodes();
            for (int i = 0; i < items.getLength(); i++)
            {
                Node item = items.item(i);
                if (item.getNodeName().equalsIgnoreCase("route")) {
                	NodeList nlLeg = item.getChildNodes();
                	for (int j = 0; j < nlLeg.getLength(); j++) {
						if(nlLeg.item(j).getNodeName().equalsIgnoreCase("leg")){
							points = new ArrayList<LatLng>();
							NodeList nlStep = nlLeg.item(j).getChildNodes();
							for (int k = 0; k < nlStep.getLength(); k++) {
								if(nlStep.item(k).getNodeName().equalsIgnoreCase("step")){
									NodeList nlLocations = nlStep.item(k).getChildNodes();
									for (int m = 0; m < nlLocations.getLength(); m++) {
										if (nlLocations.item(m).getNodeName().equalsIgnoreCase("start_location")){
											NodeList nlSLocation = nlLocations.item(m).getChildNodes();
											double lat = 0d;
											// A missing lat or lng child leaves that coordinate at
											// 0.
											double lng = 0d;
											for (int l = 0; l < nlSLocation.getLength(); l++) {
												if (nlSLocation.item(l).getNodeName().equalsIgnoreCase("lat")){
													// An empty element has no first child, and
													// Double.valueOf rejects text that is not a number;
													// either aborts the whole parse, leaving points
													// partly filled.
													lat = Double.valueOf(nlSLocation.item(l).getFirstChild().getNodeValue());
												}else if (nlSLocation.item(l).getNodeName().equalsIgnoreCase("lng")) {
													lng = Double.valueOf(nlSLocation.item(l).getFirstChild().getNodeValue());
												}
											}
											LatLng newPoint = new LatLng(lat,lng);
											// This linear scan drops repeats, such as a point
											// shared by one step's end and the next step's start.
											if(!points.contains(newPoint))
												points.add(newPoint);										
										}else if (nlLocations.item(m).getNodeName().equalsIgnoreCase("end_location")) {
											NodeList nlELocation = nlLocations.item(m).getChildNodes();
											double lat = 0d;
											double lng = 0d;
											for (int l = 0; l < nlELocation.getLength(); l++) {
												if (nlELocation.item(l).getNodeName().equalsIgnoreCase("lat")){
													lat = Double.valueOf(nlELocation.item(l).getFirstChild().getNodeValue());
												}else if (nlELocation.item(l).getNodeName().equalsIgnoreCase("lng")) {
													lng = Double.valueOf(nlELocation.item(l).getFirstChild().getNodeValue());
												}
											}
											LatLng newPoint = new LatLng(lat, lng);
											if (!points.contains(newPoint))
												points.add(new LatLng(lat, lng));
										}
									}
								}
							}
						}
					}
                }
            }
        }
        catch (Exception ex)
        {
        	// Errors are only printed, so the caller gets whatever points held when parsing
        	// stopped, possibly null.
        	ex.printStackTrace();  
        }
        return points;            
    }
}
