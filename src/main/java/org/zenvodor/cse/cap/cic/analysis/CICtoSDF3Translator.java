/*
 * Parses a CIC algorithm XML once with JDOM and keeps its root and its mode names.
 * generateSDF3Files then builds one SDF3 document per mode from the non-control tasks and the
 * channels. generateInformationfile writes an index of those files and fills an SDF3GraphInfo.
 * Both methods read only what the constructor left, and they return without output if parsing
 * failed. Only generateSDF3Files creates the output folder, so it has to run before
 * generateInformationfile; otherwise the index write just prints an IOException.
 */
package org.zenvodor.cse.cap.cic.analysis;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Translates a CIC task graph into one SDF3 graph for each mode, written with an information.xml
 * that lists them into convertedSDF3xml beside the algorithm XML.
 */
public class CICtoSDF3Translator {
	/**
	 * Last path element of the prefix, used as the sdf and graph name and at the front of every
	 * file name.
	 */
	private String mGraphName;
	private File mOutputFolder;
	/**
	 * Root of the algorithm file; stays null when the read fails, which both generators test
	 * first.
	 */
	private Element mAlgorithmElement;
	/**
	 * Mode names in document order; generateInformationfile hands this same list, not a copy, to
	 * SDF3GraphInfo.
	 */
	private ArrayList<String> mModeList = new ArrayList<String>();

	/**
	 * For example, "/work/app" reads "/work/app_algorithm.xml" and names the graph "app". A read
	 * failure is only printed, and then nothing is written.
	 */
	public CICtoSDF3Translator(String cicXMLDirWithPrefix)
	{
		File file = new File(cicXMLDirWithPrefix + "_algorithm.xml");
		mGraphName = new File(cicXMLDirWithPrefix).getName();
		// With a bare prefix such as "app", getParent is null, and File(String, String) then
		// resolves convertedSDF3xml against the working directory.
		mOutputFolder = new File(file.getParent(), "convertedSDF3xml");
		SAXBuilder saxBuilder = new SAXBuilder();
		// External entities are turned off, so the parser neither fetches nor expands files that
		// the XML refers to.
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try 
		{
			mAlgorithmElement = saxBuilder.build(file).getRootElement();
			Element modesElement = mAlgorithmElement.getChild("modes");
			if (modesElement != null) 
			{
				for (Element modeElement : modesElement.getChildren("mode")) 
				{
					mModeList.add(modeElement.getAttributeValue("name"));
				}
			}
			// Without modes the model has one mode.
			if (mModeList.isEmpty()) mModeList.add("Default");
		}
		catch (JDOMException e) 
		{
			// The constructor never throws. After a failed read mModeList also stays empty,
			// because Default is added only after a successful parse.
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shared by both generators so each index entry names the file written for its mode: graph app
	 * and mode Fast give app_Fast.xml. Two modes with the same name map to one file, which is then
	 * written twice.
	 */
	private String getFileName(String mode)
	{
		return mGraphName + "_" + mode + ".xml";
	}

	/**
	 * Every task that is not a control task becomes an actor, and every channel an SDF3 channel.
	 * A port's rate attribute holds in every mode but one that a rate child names.
	 */
	public void generateSDF3Files()
	{
		if (mAlgorithmElement == null) return;
		mOutputFolder.mkdirs();
		for (String mode : mModeList) 
		{
			// A fresh sdf element per mode, so actors, ports and channel numbering start over in
			// each file.
			Element sdfElement = new Element("sdf").setAttribute("name", mGraphName).setAttribute("type", mGraphName);
			for (Element taskElement : mAlgorithmElement.getChild("tasks").getChildren("task")) 
			{
				// Control tasks get no actor; for a task without taskType, getAttributeValue gives
				// null and equals then throws.
				if (taskElement.getAttributeValue("taskType").equals("Control")) continue;
				String taskName = taskElement.getAttributeValue("name");
				Element actorElement = new Element("actor").setAttribute("name", taskName).setAttribute("type", taskName);
				for (Element portElement : taskElement.getChildren("port")) 
				{
					// The rate attribute is the default, and a rate child whose mode matches
					// replaces it; with several matches the last one wins. For a port with rate 1
					// and a child for mode Fast with value 2, Slow gets 1 and Fast gets 2.
					String rate = portElement.getAttributeValue("rate");
					for (Element rateElement : portElement.getChildren("rate")) 
					{
						if (mode.equals(rateElement.getAttributeValue("mode"))) rate = rateElement.getAttributeValue("value");
					}
					// Any direction text other than input is written as out.
					String type = portElement.getAttributeValue("direction").equals("input") ? "in" : "out";
					actorElement.addContent(new Element("port").setAttribute("name", portElement.getAttributeValue("name"))
							.setAttribute("type", type).setAttribute("rate", rate));
				}
				sdfElement.addContent(actorElement);
			}
			Element channelsElement = mAlgorithmElement.getChild("channels");
			if (channelsElement != null) 
			{
				for (Element channelElement : channelsElement.getChildren("channel")) 
				{
					// Channels are numbered ch0, ch1 and so on by counting the channel elements
					// already in this sdf element; actors don't affect the count.
					Element sdfChannelElement = new Element("channel").setAttribute("name", "ch" + sdfElement.getChildren("channel").size())
							.setAttribute("srcActor", channelElement.getAttributeValue("srcTask"))
							.setAttribute("srcPort", channelElement.getAttributeValue("srcPort"))
							.setAttribute("dstActor", channelElement.getAttributeValue("dstTask"))
							.setAttribute("dstPort", channelElement.getAttributeValue("dstPort"));
					// initialTokens is copied only when the CIC channel has one; otherwise the
					// SDF3 channel gets no such attribute.
					String initialTokens = channelElement.getAttributeValue("initialTokens");
					if (initialTokens != null) sdfChannelElement.setAttribute("initialTokens", initialTokens);
					sdfElement.addContent(sdfChannelElement);
				}
			}
			// Each mode's file wraps the sdf in applicationGraph, and that in an sdf3 root of type
			// sdf, version 1.0.
			Element graphElement = new Element("applicationGraph").setAttribute("name", mGraphName).addContent(sdfElement);
			write(new Element("sdf3").setAttribute("type", "sdf").setAttribute("version", "1.0").addContent(graphElement), getFileName(mode));
		}
	}

	/**
	 * Records the graph's name, modes and file names in graphInfo and writes them to
	 * information.xml, as CICModelChecker.getSDFFileList reads it.
	 */
	public void generateInformationfile(SDF3GraphInfo graphInfo)
	{
		if (mAlgorithmElement == null) return;
		graphInfo.mGraphName = mGraphName;
		graphInfo.mModeList = mModeList;
		// A new list filled in mode order, so entry i of mFileNameList belongs to entry i of
		// mModeList.
		graphInfo.mFileNameList = new ArrayList<String>();
		Element sdf3fileElement = new Element("sdf3file").setAttribute("name", mGraphName);
		for (String mode : mModeList) 
		{
			graphInfo.mFileNameList.add(getFileName(mode));
			sdf3fileElement.addContent(new Element("mode").setAttribute("name", mode).setAttribute("file_name", getFileName(mode)));
		}
		// The index nests one sdf3file named after the graph inside sdf3files. It holds one mode
		// element, with name and file_name, per mode.
		write(new Element("information").addContent(new Element("sdf3files").addContent(sdf3fileElement)), "information.xml");
	}

	/**
	 * Writes one pretty-printed document into mOutputFolder, replacing any file of that name;
	 * try-with-resources closes the writer either way. An IOException is printed and swallowed, so
	 * callers can't tell that a write failed.
	 */
	private void write(Element rootElement, String fileName)
	{
		try (FileWriter writer = new FileWriter(new File(mOutputFolder, fileName))) 
		{
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(rootElement), writer);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
}
