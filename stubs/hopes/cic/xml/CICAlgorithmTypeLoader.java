/*
 * Stand-in for the CIC model's XML binding: reads the tasks of an algorithm file with jdom2.
 */
package hopes.cic.xml;

import hopes.cic.exception.CICXMLException;

import java.io.File;
import java.io.IOException;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class CICAlgorithmTypeLoader {
	/**
	 * A file that is missing or not well-formed throws, with the reason.
	 */
	public CICAlgorithmType loadResource(String path) throws CICXMLException {
		SAXBuilder saxBuilder = new SAXBuilder();
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			Element tasksElement = saxBuilder.build(new File(path)).getRootElement().getChild("tasks");
			CICAlgorithmType algorithm = new CICAlgorithmType();
			if (tasksElement != null) {
				for (Element taskElement : tasksElement.getChildren("task")) {
					algorithm.getTasks().getTask().add(new TaskType(taskElement.getAttributeValue("name"), taskElement.getAttributeValue("taskType")));
				}
			}
			return algorithm;
		} catch (JDOMException | IOException e) {
			throw new CICXMLException(e.getMessage(), e);
		}
	}
}
