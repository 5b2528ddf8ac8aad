/*
 * Checks a CIC application model in two stages. The constructor works out the parent folder and
 * the information file from a path prefix, calls CICtoSDF3Translator, and records the names of
 * Control tasks from the algorithm XML. getSDFFileList then fills the SDF file list from the
 * information file, and checkSDFModel tests each SDF graph for consistency and deadlock freedom.
 * checkFSMModel checks each Control task's FSM for exactly one initial state and for reachable
 * states. When an LTL formula and a Spin folder are given, it also writes a Promela model, appends
 * the LTL file and runs Spin. Each failure is reported by throwing one of the nested exception
 * types.
 */
package org.zenvodor.cse.cap.cic.model.verification;

import hopes.cic.exception.CICXMLException;
import hopes.cic.xml.CICAlgorithmType;
import hopes.cic.xml.CICAlgorithmTypeLoader;
import hopes.cic.xml.TaskType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import model.app.SDFGraph;
import model.app.handler.SDF3ReadHandler;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.zenvodor.cse.cap.cic.analysis.CICtoSDF3Translator;
import org.zenvodor.cse.cap.cic.analysis.SDF3GraphInfo;

public class CICModelChecker {
	/**
	 * Points at convertedSDF3xml/information.xml under the parent folder; getSDFFileList reads it
	 * and resolves every listed SDF file against its folder.
	 */
	private File mInfoFile;
	/**
	 * Absolute folder of the algorithm XML. Each Control task's FSM is read from folder/task.xml
	 * here, and the Promela, LTL and Spin output files are placed here too.
	 */
	private String mParentFolder;
	/**
	 * Filled only by getSDFFileList and never cleared. If that call is skipped, checkSDFModel has
	 * nothing to check, and each extra call appends the paths again.
	 */
	private ArrayList<String> mSdfFilePathList;
	private CICAlgorithmType mAlgorithm;
	/**
	 * Names of tasks whose type is exactly "Control"; it stays empty when the algorithm XML fails
	 * to load.
	 */
	private ArrayList<String> mControlTaskNameList;
	/**
	 * These fields reuse their class names. Where such a name is followed by a method call, Java
	 * resolves it to the field rather than the type. checkFSMModel creates all four objects afresh
	 * for each Control task.
	 */
	private XmlTranslater XmlTranslater;
	private cmdInvoker Invoker;
	private outputTranslator outputTranslator;
	private LTLAdder LTLAdder;
	/**
	 * Bare file names joined onto the parent folder. All Control tasks share these three names,
	 * and fsm.prom is rewritten for each task in turn.
	 */
	private String ResultFileOfSpinOutput = "output.txt";
	private String LTLFileName = "ltl.prom";
	private String FSMFileName = "fsm.prom";

	/**
	 * The nested exceptions are inner classes, so they are created from the checker's instance
	 * methods. Callers tell failures apart by type, while main shows only the message.
	 */
	public class DeadLockException extends Exception
	{
		private static final long serialVersionUID = 2731159333123829413L;

		public DeadLockException()
		{

		}
		
		public DeadLockException(String message)
		{
			super(message);
		}
	}

	public class InConsistentException extends Exception
	{
		private static final long serialVersionUID = 5290645604060941917L;

		public InConsistentException()
		{
		}

		public InConsistentException(String message)
		{
			super(message);
		}
	}

	public class NoInitialStateException extends Exception
	{
		private static final long serialVersionUID = 9141853944160638759L;

		public NoInitialStateException()
		{
		}

		public NoInitialStateException(String message)
		{
			super(message);
		}
	}

	public class MultipleInitialStateException extends Exception
	{
		private static final long serialVersionUID = 3410044993536863406L;

		public MultipleInitialStateException()
		{
		}

		public MultipleInitialStateException(String message)
		{
			super(message);
		}
	}

	public class UnreachableStateException extends Exception
	{
		private static final long serialVersionUID = 4482016261336859724L;

		public UnreachableStateException()
		{
		}

		public UnreachableStateException(String message)
		{
			super(message);
		}
	}

	public class PropertyViolatedException extends Exception
	{
		private static final long serialVersionUID = 4482016261336869720L;

		public PropertyViolatedException()
		{
		}
		
		public PropertyViolatedException(String message)
		{
			super(message);
		}
	}

	public class InvalidSpinPathException extends Exception
	{
		private static final long serialVersionUID = 4482016261336869710L;

		public InvalidSpinPathException()
		{
		}

		public InvalidSpinPathException(String message)
		{
			super(message);
		}
	}
	
	public CICModelChecker(String cicXMLDirWithPrefix)
	{
		// The argument is a path prefix, not a directory. For example, "/work/app" reads
		// "/work/app_algorithm.xml", and the parent folder is "/work". A bare "app" reads from the
		// working directory.
		File file = new File(cicXMLDirWithPrefix + "_algorithm.xml").getAbsoluteFile();
		// With prefix "/work/app" this is "/work/convertedSDF3xml/information.xml".
		String infoPath = file.getParent() + File.separator + "convertedSDF3xml" + File.separator + "information.xml";
		CICAlgorithmTypeLoader algorithmLoader = new CICAlgorithmTypeLoader();
		// The translator receives the prefix as given, not the absolute path built above.
		CICtoSDF3Translator translator = new CICtoSDF3Translator(cicXMLDirWithPrefix);
		mParentFolder = file.getParent();
		translator.generateSDF3Files();
		SDF3GraphInfo graphInfo = new SDF3GraphInfo(null, null, null);
		translator.generateInformationfile(graphInfo);
		mInfoFile = new File(infoPath);
		mSdfFilePathList = new ArrayList<String>();
		mControlTaskNameList = new ArrayList<String>();
		
		try 
		{
			// Loaded from the prefix as given, so a relative prefix resolves against the working
			// directory, as the absolute file above does.
			mAlgorithm = algorithmLoader.loadResource(cicXMLDirWithPrefix + "_algorithm.xml");
			for (TaskType task : mAlgorithm.getTasks().getTask()) 
			{
				// The match is exact and case-sensitive; only these tasks get FSM checks.
				if (task.getTaskType().equals("Control")) 
				{
					mControlTaskNameList.add(task.getName());
				}
			}

		}
		catch (CICXMLException e) 
		{
			// A load error is only printed. mAlgorithm stays null and the Control list stays
			// empty, so checkFSMModel then has nothing to check.
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects root, then sdf3files, then sdf3file, then mode elements. Each mode's file_name is
	 * resolved against the information file's folder, e.g. "a_0.xml" becomes
	 * "/work/convertedSDF3xml/a_0.xml".
	 */
	public void getSDFFileList() 
	{
		SAXBuilder saxBuilder = new SAXBuilder();
		// External general and parameter entities are switched off, so entity references are not
		// expanded from outside content. Every parse in this code uses the same two settings.
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try 
		{
			Document document = saxBuilder.build(mInfoFile);
			Element rootNode = document.getRootElement();
			Element sdf3filesElement = rootNode.getChild("sdf3files");
			List<Element> sdf3fileElements = sdf3filesElement.getChildren("sdf3file");
			for (Element sdf3file: sdf3fileElements) 
			{
				List<Element> modeElements = sdf3file.getChildren("mode");
				for (Element mode : modeElements) 
				{
					String sdfFilePath = mInfoFile.getParent() + File.separator + mode.getAttributeValue("file_name");
					mSdfFilePathList.add(sdfFilePath);					
				}	
			}				
		}
		catch (JDOMException e) 
		{
			// Parse errors are only printed; any paths added before the error stay in the list.
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}	

	/**
	 * Returns the one state whose initial_state attribute is "true"; any other value counts as not
	 * initial. MultipleInitialStateException is thrown as soon as a second such state appears, and
	 * NoInitialStateException when none does.
	 */
	private Element checkFSMInitalState(Element fsmElement, String controlTaskName) throws MultipleInitialStateException, NoInitialStateException
	{
		Element initialState = null;
		
		Element stateListElement = fsmElement.getChild("state_list");
		List<Element> stateElements = stateListElement.getChildren("state");
		for (Element stateElement: stateElements) 
		{
			String trueOrFalse = stateElement.getAttributeValue("initial_state");
			if(trueOrFalse.equals("true"))
			{
				if (initialState == null) 
				{
					initialState = stateElement;
				}
				else 
				{
					throw new MultipleInitialStateException(controlTaskName + " task has multiple initial states.");
				}
			}
		}
		
		if (initialState == null) 
		{
			throw new NoInitialStateException("Initial state is not set in " + controlTaskName + " task.");
		}
		
		return initialState;
	}
	
	/**
	 * Marks every state except the initial one as unreached, then walks outward from the initial
	 * state, striking off each destination it reaches. Any name left over is reported. An FSM with
	 * no transitions reports every state but the initial one.
	 */
	private void checkReachableState(String controlTaskName, Element fsmElement, Element initialState) throws UnreachableStateException
	{
		String bePlural;
		
		Element stateListElement = fsmElement.getChild("state_list");
		List<Element> stateElements = stateListElement.getChildren("state");
		String stateName = null;
		HashSet<String> unreachedSet = new HashSet<String>();
		for (Element stateElement: stateElements) 
		{
			stateName = stateElement.getAttributeValue("name");
			if (!(initialState.getAttributeValue("name").equals(stateName))) 
			{
				unreachedSet.add(stateName);
			}
		}
		
		Element transitionListElement = fsmElement.getChild("transition_list");
		List<Element> transitionElements = transitionListElement.getChildren("transition");
		HashSet<Element> transitionSet = new HashSet<Element>();
		HashSet<String> nextTargetSet = new HashSet<String>();
		HashSet<String> newNextTargetSet = new HashSet<String>();
		HashSet<String> reachedSet = new HashSet<String>();
		nextTargetSet.add(initialState.getAttributeValue("name"));
		reachedSet.add(initialState.getAttributeValue("name"));
		// transitionSet is a separate copy that the walk iterates. Removing matched transitions
		// from transitionElements therefore does not disturb that iteration.
		for (Element transitionElement: transitionElements) 
		{
			transitionSet.add(transitionElement);
		}
		
		// Breadth-first walk over the transitions, starting from the initial state
		while ((transitionSet.size() > 0) && nextTargetSet.size() > 0) 
		{
			// nextTargetSet holds the states first reached in the previous round. transitionSet
			// never shrinks, so the loop ends when a round reaches no new state, or at once when
			// there are no transitions.
			Iterator<String> iter = nextTargetSet.iterator();
				
			while (iter.hasNext()) 
			{
				String nextTarget = iter.next();
				for (Element transitionElement: transitionSet) 
				{
					if (nextTarget.equals(transitionElement.getAttributeValue("src_state"))) 
					{
						String dstState = transitionElement.getAttributeValue("dst_state");
						// Set.add returns false for a state already reached, which stops cycles
						// from being walked again. Example: states A (initial), B and C with
						// transitions A->B and B->A. Round one reaches B, round two finds A
						// already reached, round three starts empty, and C is reported.
						if (reachedSet.add(dstState)) 
						{
							newNextTargetSet.add(dstState);
						}
						unreachedSet.remove(dstState);
						// This removes the element from the parsed document's live child list; the
						// loop itself walks transitionSet.
						transitionElements.remove(transitionElement);
					}
				}
			}
			
			nextTargetSet.clear();
			nextTargetSet.addAll(newNextTargetSet);
			newNextTargetSet.clear();
		}
		
		
		if (unreachedSet.size() > 0) 
		{
			// Chooses "is" or "are" for the message; the names come from the set's toString, e.g.
			// "[C]".
			if (unreachedSet.size() == 1) 
			{
				bePlural = "is";
			}
			else 
			{
				bePlural = "are";
			}
			
			throw new UnreachableStateException(controlTaskName + " task's " + unreachedSet.toString() + " " + bePlural + " not reachable from the initial state.");
		}
		
		System.out.println(controlTaskName + " can reach all states.");
	}

	/**
	 * For each Control task, runs the structural checks on every fsm element of parent/task.xml,
	 * then the optional Spin run. The first exception thrown ends the whole loop, so later tasks
	 * go unchecked.
	 */
	public void checkFSMModel(String ltl, String SpinPath) throws NoInitialStateException, UnreachableStateException, MultipleInitialStateException, Exception
	{
		for (String controlTaskName : mControlTaskNameList) 
		{
			// The FSM file is named after the task, e.g. task "Ctrl" under "/work" reads
			// "/work/Ctrl.xml".
			File fsmFile = new File(mParentFolder+ File.separator + controlTaskName + ".xml");
			Element initialState = null;
			SAXBuilder saxBuilder = new SAXBuilder();
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			try 
			{
				Document document = saxBuilder.build(fsmFile);
				Element rootNode = document.getRootElement();
				List<Element> fsmElements = rootNode.getChildren("fsm");

				for (Element fsmElement: fsmElements)
				{
					initialState = checkFSMInitalState(fsmElement, controlTaskName);				
					checkReachableState(controlTaskName, fsmElement, initialState);
				}
			}
			catch (JDOMException e) 
			{
				// A parse failure is only printed; the Spin stage below still runs for this task
				// when its inputs are given.
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}


			String spinpath,fsmpath;
			File dir;
			File file;
			// With both arguments null, only the structural checks run for each task.
			if(ltl==null && SpinPath==null) continue;
			spinpath=SpinPath;
			// Forces a trailing separator so that "spin.exe" can be appended directly. For
			// example, "C:\spin" becomes "C:\spin\" on Windows, and "/opt/spin" becomes "/opt/spin/".
			if(spinpath.charAt(spinpath.length()-1)!=File.separatorChar)spinpath+=File.separatorChar;
			System.out.println(spinpath);
			// Ends with a separator because XmlTranslater and LTLAdder append file names to it
			// directly.
			fsmpath=mParentFolder+ File.separator;
			dir=new File(spinpath);
			file=new File(spinpath+"spin.exe");
			System.out.println("Additional FSM Checking Start");
			// The folder is checked before the executable, so each case gets its own message.
			if(!dir.isDirectory()) {
				System.out.println("directory X");
				throw new InvalidSpinPathException("The directory of Spin Model checker does not exist. Please check the option.");
			}
			if(!file.isFile()) {
				System.out.println("directory O file X");
				throw new InvalidSpinPathException("The Spin Model checker does not exist in the directory. Please check the option.");
			}
			// The invoker receives the Spin folder, the model folder and the three shared file
			// names.
			Invoker = new cmdInvoker(spinpath,fsmpath,ResultFileOfSpinOutput,LTLFileName,FSMFileName);
			XmlTranslater = new XmlTranslater();
			LTLAdder = new LTLAdder();
			// Order matters. The FSM Promela file is rewritten from scratch, then the LTL file
			// that LTLAdder reads is produced, then it is appended, and only then does Spin run on
			// the combined file.
			XmlTranslater.translateXmltoPromela(fsmFile, fsmpath, FSMFileName);
			Invoker.translateLTLtoPromela(ltl);
			LTLAdder.attachLTLtoPromelaFile(fsmpath,LTLFileName,FSMFileName);
			Invoker.verifybySpin();
			outputTranslator = new outputTranslator(fsmpath,ResultFileOfSpinOutput);
			// Only PROPERTYVIOLATED raises an exception; SAFE and DEADLOCK are printed, and the
			// loop moves on to the next task.
			SpinResult result = outputTranslator.checkError();
			System.out.println(result);
			System.out.println("FSM Checking End");
			if(result == SpinResult.PROPERTYVIOLATED) throw new PropertyViolatedException("Property violated.");
		}
	}

	/**
	 * For each path from getSDFFileList, consistency is tested before deadlock freedom, and the
	 * first failure stops the loop. The consistency message names the full path, the deadlock
	 * message only the file name.
	 */
	public void checkSDFModel() throws DeadLockException, InConsistentException, Exception 
	{
		for (String sdfFilePath : mSdfFilePathList) 
		{
			SDF3ReadHandler sdf3ReadHandler = new SDF3ReadHandler();
			SDFGraph sdf = sdf3ReadHandler.makeSDFGraph(sdfFilePath);
			File sdfFile = new File(sdfFilePath);
			
			if (!sdf.isConsistent()) 
			{
				throw new InConsistentException(sdfFilePath + " is not consistent.");
			}
			System.out.println(sdfFilePath + " is consistent.");
			
			if (!sdf.isDeadlockFree()) 
			{
				throw new DeadLockException(sdfFile.getName() + " is deadlocked.");
			}
			System.out.println(sdfFilePath + " is deadlock-free.");
			
		}	
	}

	/**
	 * Also true when the algorithm XML failed to load, since the list is filled only on success.
	 */
	public boolean IsControlTaskEmpty() {
		return mControlTaskNameList.isEmpty();
	}

	/**
	 * @param args = {cicXMLDirWithPrefix, ltl, SpinPath}
	 */
	public static void main(String[] args){
		if(args.length<1) {
			System.out.println("No input XML path for checking the CIC model.");
			return;
		}else {
			for( int i = 0; i<args.length; i++ ){
				System.out.println("argument string arg["+i+"] : " + args[i] );
			}
		}

		// getSDFFileList must run before checkSDFModel, which would otherwise see an empty list.
		CICModelChecker cicModelChecker = new CICModelChecker(args[0]);
		cicModelChecker.getSDFFileList();
		try 
		{
			cicModelChecker.checkSDFModel();
		}
		catch(Exception  e) 
		{
			System.out.println(e.getMessage());
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		// Kept apart from the SDF stage, so an SDF failure is shown and the FSM checks still run.
		// With fewer than three arguments, the Spin run is left out.
		try 
		{
			if(args.length >= 3) cicModelChecker.checkFSMModel(args[1], args[2]);
			else cicModelChecker.checkFSMModel(null,null);
		}
		catch(Exception  e) 
		{
			System.out.println(e.getMessage());		
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}	
	}
}
