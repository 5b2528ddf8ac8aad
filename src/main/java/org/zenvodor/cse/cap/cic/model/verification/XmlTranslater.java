/*
 * Turns an FSM XML file into a Promela model. translateXmltoPromela records every state, the
 * initial state and each transition, and builds the transition's guard from its condition
 * elements. It also collects the values that each condition variable may take. output then writes
 * mtype declarations, byte variables and one active process to fsmpath+FSMFileName. The tables are
 * static, so all instances and the static print methods share whatever the latest translation
 * left. In the generated process, each state picks condition values nondeterministically, then
 * follows a matching transition or stays put.
 */
package org.zenvodor.cse.cap.cic.model.verification;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class XmlTranslater {
	public class ConditionTypeException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public ConditionTypeException()
		{
		}
		
		public ConditionTypeException(String message)
		{
			super(message);
		}

	}

	/**
	 * One transition: source and destination state names, plus the Promela guard joined from its
	 * conditions, which stays null when it has none.
	 */
	public class TransitionStruct
	{
		String srcState;
		String dstState;
		String transitionCondition;
	}

	/**
	 * Each translation starts TransitionList, ConditionValue and StateCondition afresh, so one
	 * Promela file holds one FSM alone.
	 */
	static List<TransitionStruct> TransitionList = new ArrayList<TransitionStruct>();
	static HashMap<String,HashSet<String>> ConditionValue = new HashMap<>();
	static HashMap<String,HashSet<String>> StateCondition = new HashMap<>();
	/**
	 * The state with initial_state="true", which the process enters from beginning.
	 */
	static String InitialState;

	/**
	 * Maps the XML type to the prefix used in variable names. "Input" stays as it is, "Task
	 * Status" becomes "Task", and any other type aborts the translation.
	 */
	public String getConditionType(String conditionType) throws ConditionTypeException {
		String type;
		if(conditionType.equals("Input")) type = "Input";
		else if(conditionType.equals("Task Status")) type = "Task";
		else {
			throw new ConditionTypeException("A Transition contains condition type which does not support.");
		}
		return type;
	}
	/**
	 * Reads the compared value from "value" for Input conditions and from "status" for Task ones.
	 */
	public String getConditionValue(String conditionType, Element conditionElement) throws ConditionTypeException {
		String value;
		if(conditionType.equals("Input")) value = conditionElement.getAttributeValue("value");
		else if(conditionType.equals("Task")) value = conditionElement.getAttributeValue("status");
		else {
			throw new ConditionTypeException("A Transition contains condition type which does not support.");
		}
		return value;
	}
	/**
	 * Builds the Promela variable name, e.g. inport_name "mode" gives "Input_mode" and taskName
	 * "T1" gives "Task_T1". printDeclareVariablePart sorts variables by this prefix.
	 */
	public String getConditionName(String conditionType, Element conditionElement) throws ConditionTypeException {
		String name;
		if(conditionType.equals("Input")) name =conditionElement.getAttributeValue("inport_name");
		else if(conditionType.equals("Task")) name = conditionElement.getAttributeValue("taskName");
		else {
			throw new ConditionTypeException("A Transition contains condition type which does not support.");
		}
		name = conditionType + "_" + name;
		return name;
	}
	/**
	 * An Input variable gains only the value it is compared with. A Task variable always gets
	 * Stop, Suspend and Start, whatever value was compared, so the process can pick each status.
	 */
	public void setConditionValueList(String conditionName, String conditionType, String conditionValue) {
		if(conditionType.equals("Input"))
		{
			HashSet<String> conditionvaluelist = new HashSet<String>();
			if(ConditionValue.containsKey(conditionName)) {
				conditionvaluelist = ConditionValue.get(conditionName);
			}
			conditionvaluelist.add(conditionValue);
			ConditionValue.put(conditionName, conditionvaluelist);
		}
		if(conditionType.equals("Task"))
		{
			HashSet<String> conditionvaluelist = new HashSet<String>();
			if(ConditionValue.containsKey(conditionName)) {
				conditionvaluelist = ConditionValue.get(conditionName);
			}
			conditionvaluelist.add("Stop");
			conditionvaluelist.add("Suspend");
			conditionvaluelist.add("Start");
			ConditionValue.put(conditionName, conditionvaluelist);
		}
	}

	public void translateXmltoPromela(File fsmFile, String fsmpath, String FSMFileName) throws IOException, ConditionTypeException {

		SAXBuilder saxBuilder = new SAXBuilder();
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The comparator attribute is an index into this array, e.g. "0" gives " == " and "5"
		// gives " != ".
		String MeanOfComparator[] = {" == "," <= "," >= "," < "," > "," != "};

		try{
			TransitionList = new ArrayList<TransitionStruct>();
			ConditionValue = new HashMap<>();
			StateCondition = new HashMap<>();
			Document document = saxBuilder.build(fsmFile);
			Element rootNode = document.getRootElement();
			List<Element> fsmElements = rootNode.getChildren("fsm");
			for (Element fsmElement: fsmElements){
				Element stateListElement = fsmElement.getChild("state_list");
				List<Element> stateElements = stateListElement.getChildren("state");
				for (Element stateElement: stateElements) {
					String stateName = stateElement.getAttributeValue("name");
					// Every state gets an entry, even one without conditions, so each becomes an
					// mtype name and a label in the output.
					StateCondition.put(stateName, new HashSet<String>());
					// When several states are marked initial, the last one read is kept.
					if ("true".equals(stateElement.getAttributeValue("initial_state"))) InitialState = stateName;
				}
				Element transitionListElement = fsmElement.getChild("transition_list");
				List<Element> transitionElements = transitionListElement.getChildren("transition");
				for (Element transitionElement: transitionElements) {
					TransitionStruct tmptransition = new TransitionStruct();
					tmptransition.srcState = transitionElement.getAttributeValue("src_state");
					tmptransition.dstState = transitionElement.getAttributeValue("dst_state");
					tmptransition.transitionCondition = null;
					Element conditionListElement = transitionElement.getChild("condition_list");
					List<Element> conditionElements = conditionListElement.getChildren("condition");
					for (Element conditionElement: conditionElements) {
						String conditionType = conditionElement.getAttributeValue("type");
						String conditionComparator = conditionElement.getAttributeValue("comparator");
						conditionType = getConditionType(conditionType);
						String conditionValue = getConditionValue(conditionType,conditionElement);
						String conditionName = getConditionName(conditionType,conditionElement);
						// Creates an empty set first; setConditionValueList then fills it.
						if(ConditionValue.containsKey(conditionName) ==false) {
							ConditionValue.put(conditionName, new HashSet<String>());
						}
						setConditionValueList(conditionName,conditionType,conditionValue);
						HashSet<String> conditionlist = new HashSet<String>();
						// The source state's set gathers every condition name read on any of its
						// outgoing transitions. Being a set, it holds each name once.
						if(StateCondition.containsKey(tmptransition.srcState)) {
							conditionlist = StateCondition.get(tmptransition.srcState);
						}
						conditionlist.add(conditionName);
						StateCondition.put(tmptransition.srcState, conditionlist);


						if(tmptransition.transitionCondition == null) {
							// Example: an Input condition with inport_name "mode", value "3" and
							// comparator "0" gives "Input_mode == 3". A further condition on the
							// same transition is appended with " && ".
							tmptransition.transitionCondition =conditionName + MeanOfComparator[Integer.parseInt(conditionComparator)] +conditionValue;
						}else {
							tmptransition.transitionCondition += " && " +conditionName + MeanOfComparator[Integer.parseInt(conditionComparator)] +conditionValue;
						}
					}
					TransitionList.add(tmptransition);
				}
			}
		}

		catch (JDOMException e)
		{
			// A parse error is only printed; output below still writes whatever the tables hold.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		output(fsmpath,FSMFileName);
	}

	/**
	 * Needs at least one state, because next() is called before hasNext(). Declares the state
	 * names first, then the task statuses, then one mtype for each Input variable whose values are
	 * all non-numeric.
	 */
	public static void printMtypePart(PrintWriter output) {

		Iterator<String> statenames = StateCondition.keySet().iterator();
		output.print("mtype = {");

		for(;;) {
			String name = statenames.next();
			output.print(name);

			if(!statenames.hasNext()) {
				output.println("};");
				break;
			}
			else {
				output.print(", ");
			}
		}

		output.println("mtype = {Stop, Suspend, Start};");

		for(String conditionname : ConditionValue.keySet() ){
			HashSet<String> conditionvalue = ConditionValue.get(conditionname);
			if(conditionvalue.size()==0) continue;

			int ch=-1;
			String mtypeText="mtype = {";
			// ch is -1 before any value, 0 after each name and 1 at the first number, which ends
			// the scan. A line is printed only when every value is a name. Example: {On, Off}
			// prints "mtype = {On, Off};" in set order, while {On, 3} prints nothing.
			for(String value:conditionvalue) {
				try
				{
					Integer.parseInt(value);
					ch = 1;
					break;
				} catch (NumberFormatException e) {
					if(ch!=-1) mtypeText+=", ";
					mtypeText += value;
					ch = 0;
				}
			}
			// A set whose text reads Stop, Start, Suspend in that order is skipped, so those names
			// are not declared again after the fixed status line.
			if(ch==0 && mtypeText.equals("mtype = {Stop, Start, Suspend")==false) output.println(mtypeText+"};");
		}
	}

	public static void printDeclareVariablePart(PrintWriter output) {
		output.println("");
		// state is set to the current state's mtype name on entering each state, in printMainFunctionPart.
		output.println("byte state;");
		output.println("");
		output.println("//output");
		for(String conditionname : ConditionValue.keySet() ){
			// Every condition name starts with "Input_" or "Task_", both at least five characters
			// long, so these substrings stay in range.
			if(conditionname.substring(0, 5).equals("Input")) {
				output.println("byte "+ conditionname + ";");
			}
		}output.println("");
		output.println("//Task");
		for(String conditionname : ConditionValue.keySet() ){
			if(conditionname.substring(0, 4).equals("Task")) {
				output.println("byte "+ conditionname + ";");
			}
		}output.println("");
	}
	/**
	 * Writes a single process. A beginning label jumps to the initial state, and then comes one
	 * labelled block per state.
	 */
	public static void printMainFunctionPart(PrintWriter output) {
		output.println("active proctype process() {");
		output.println("beginning : ");
		output.println("\tgoto " + InitialState.toLowerCase() + ";");

		for(String statename : StateCondition.keySet()) {
			// Labels use the lowercased state name. The goto targets below are
			// lowercased the same way so they match.
			output.println(statename.toLowerCase()+":");
			output.println("\tstate = " +statename+";");
			HashSet<String> conditionlist = StateCondition.get(statename);
			// For each condition read in this state, an if with one branch per known value lets
			// Spin choose any of them, e.g. ":: Task_T1 = Stop;".
			for(String condition : conditionlist) {
				HashSet<String> conditionvalue = ConditionValue.get(condition);
				if(conditionvalue.size()==0) continue;
				output.println("\tif");
				for(String value : conditionvalue) {
					output.println("\t:: " + condition + " = " + value + ";");
				}
				output.println("\tfi;");
				output.println("");
			}
			output.println("\tif");
			// Each guard is the joined condition string, so a transition is taken only when all
			// its conditions hold for the values just picked. When several guards hold, Spin may
			// take any of them.
			for(int j=0 ; j<TransitionList.size() ;j++) {
				if(TransitionList.get(j).srcState.equals(statename)){
					output.println("\t:: (" + TransitionList.get(j).transitionCondition + ") -> goto " + TransitionList.get(j).dstState.toLowerCase() + ";");
				}
			}
			// When no guard holds, control jumps back to this state's label and values are picked
			// again.
			output.println("\t:: else -> goto " + statename.toLowerCase() + ";");
			output.println("\tfi;");
		}
		output.println("goto beginning;"); 
		output.println("}");

	}

	/**
	 * FileWriter without append replaces the file, so nothing from an earlier model is kept. The
	 * mtype names and variables are written before the process that uses them.
	 */
	public static void output (String fsmpath,String FSMFileName) throws IOException
	{
		try (PrintWriter output = new PrintWriter(new FileWriter(fsmpath+FSMFileName))) {
			printMtypePart(output);
			printDeclareVariablePart(output);
			printMainFunctionPart(output);
		}
	}

}
