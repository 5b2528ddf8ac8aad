/*
 * Stand-in for the SDF3 dataflow library's reader: builds an SDFGraph from an SDF3 file with jdom2.
 */
package model.app.handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.app.SDFGraph;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class SDF3ReadHandler {
	/**
	 * A channel's rates are those of the ports it names; without initialTokens it holds none.
	 */
	public SDFGraph makeSDFGraph(String path) throws JDOMException, IOException {
		SAXBuilder saxBuilder = new SAXBuilder();
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element sdfElement = saxBuilder.build(new File(path)).getRootElement().getChild("applicationGraph").getChild("sdf");
		List<String> actorNames = new ArrayList<String>();
		HashMap<String, Integer> portRates = new HashMap<String, Integer>();
		for (Element actorElement : sdfElement.getChildren("actor")) {
			String actorName = actorElement.getAttributeValue("name");
			actorNames.add(actorName);
			for (Element portElement : actorElement.getChildren("port")) {
				portRates.put(actorName + "/" + portElement.getAttributeValue("name"), Integer.parseInt(portElement.getAttributeValue("rate")));
			}
		}
		List<int[]> channels = new ArrayList<int[]>();
		for (Element channelElement : sdfElement.getChildren("channel")) {
			String srcActor = channelElement.getAttributeValue("srcActor");
			String dstActor = channelElement.getAttributeValue("dstActor");
			channels.add(new int[] {
					actorNames.indexOf(srcActor), portRates.get(srcActor + "/" + channelElement.getAttributeValue("srcPort")),
					actorNames.indexOf(dstActor), portRates.get(dstActor + "/" + channelElement.getAttributeValue("dstPort")),
					Integer.parseInt(channelElement.getAttributeValue("initialTokens", "0")) });
		}
		return new SDFGraph(actorNames.size(), channels);
	}
}
