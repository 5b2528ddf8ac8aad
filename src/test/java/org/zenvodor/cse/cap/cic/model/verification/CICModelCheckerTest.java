/*
 * Builds small CIC models in a JUnit temporary folder, either from string templates or by copying
 * src/test/resources/model. It drives CICModelChecker through main, its SDF checks, its FSM checks
 * and its Spin run. Assertions look at the files the translator writes, at text printed to
 * standard output, and at which checker exception each broken model throws. Files in the folder
 * are overwritten as a test goes on, so later calls see only the latest model. The Spin tests need
 * an executable spin on PATH, which spinFolder exposes as spin.exe.
 */
package org.zenvodor.cse.cap.cic.model.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the checker's parts in the order that main joins them, on models in a temporary folder.
 */
class CICModelCheckerTest {
	/** A and B in a cycle: A's output rate is the format argument, every other rate is 1. */
	private static final String CYCLE_TASKS = "<task name='A' taskType='Computational'><port name='out' direction='output' rate='%d'/><port name='in' direction='input' rate='1'/></task>"
			+ "<task name='B' taskType='Computational'><port name='in' direction='input' rate='1'/><port name='out' direction='output' rate='1'/></task>";
	/**
	 * A's out port to B's in port, with no initial tokens.
	 */
	private static final String A_TO_B = "<channel srcTask='A' srcPort='out' dstTask='B' dstPort='in'/>";
	/**
	 * B back to A; the format argument is the initial token count, which decides between deadlock
	 * and progress in the cycle tests.
	 */
	private static final String B_TO_A = "<channel srcTask='B' srcPort='out' dstTask='A' dstPort='in' initialTokens='%d'/>";
	/**
	 * The two %s are the source and destination state names; the single condition reads the input
	 * go.
	 */
	private static final String GO_TRANSITION = "<transition src_state='%s' dst_state='%s'><condition_list>"
			+ "<condition type='Input' inport_name='go' comparator='0' value='1'/></condition_list></transition>";

	/**
	 * A new folder for each test method, removed afterward by JUnit.
	 */
	@TempDir
	Path dir;

	/**
	 * Copies the algorithm file and Ctrl.xml, the FSM of the control task Ctrl. It returns the
	 * prefix dir/app, from which the checker finds app_algorithm.xml.
	 */
	private String shippedModel() throws IOException {
		for (String name : new String[] {"app_algorithm.xml", "Ctrl.xml"}) {
			Files.copy(Path.of("src/test/resources/model", name), dir.resolve(name));
		}
		return dir.resolve("app").toString();
	}

	private String model(String tasks, String channels) throws IOException {
		// There is no modes element, so the translator gives such a model the single mode Default;
		// the channels element is written even when empty.
		Files.writeString(dir.resolve("app_algorithm.xml"), "<CIC_Algorithm><tasks>" + tasks + "</tasks><channels>" + channels + "</channels></CIC_Algorithm>");
		return dir.resolve("app").toString();
	}

	private void writeFSM(String taskName, String states, String transitions) throws IOException {
		// The file is named after the task, which is how the tests expect the checker to find each
		// control task's FSM.
		Files.writeString(dir.resolve(taskName + ".xml"), "<CIC_FSM><fsm><state_list>" + states + "</state_list><transition_list>" + transitions + "</transition_list></fsm></CIC_FSM>");
	}

	/**
	 * Exceptions from either call reach assertThrows in the caller unwrapped.
	 */
	private void checkSDF(String prefix) throws Exception {
		CICModelChecker checker = new CICModelChecker(prefix);
		checker.getSDFFileList();
		checker.checkSDFModel();
	}

	/** A folder holding spin.exe, a link to the spin on PATH. */
	private String spinFolder() throws IOException {
		Path folder = Files.createDirectories(dir.resolve("spin"));
		// Only the first executable spin found is linked; with none, the folder stays empty and
		// the Spin-based assertions fail.
		for (String entry : System.getenv("PATH").split(File.pathSeparator)) {
			if (Files.isExecutable(Path.of(entry, "spin"))) {
				Files.createSymbolicLink(folder.resolve("spin.exe"), Path.of(entry, "spin"));
				break;
			}
		}
		return folder.toString();
	}

	@Test
	void mainTranslatesAndChecksTheShippedModel() throws Exception {
		String prefix = shippedModel();
		String spin = spinFolder();
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Standard output is captured to read the checker's messages, and the finally block
		// restores the old stream even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			// The arguments are the model prefix, the LTL property handed to Spin and the Spin
			// folder.
			CICModelChecker.main(new String[] {prefix, "[] (state != Busy || Input_go == 1)", spin});
		} finally {
			System.setOut(original);
		}
		Path converted = dir.resolve("convertedSDF3xml");
		// The shipped model's in port has rate 1 in mode Slow and 2 in mode Fast, so these two
		// lines check the per-mode rate override.
		assertTrue(Files.readString(converted.resolve("app_Slow.xml")).contains("<port name=\"in\" type=\"in\" rate=\"1\""));
		assertTrue(Files.readString(converted.resolve("app_Fast.xml")).contains("<port name=\"in\" type=\"in\" rate=\"2\""));
		String information = Files.readString(converted.resolve("information.xml"));
		assertTrue(information.contains("file_name=\"app_Slow.xml\"") && information.contains("file_name=\"app_Fast.xml\""));
		for (String mode : new String[] {"Slow", "Fast"}) {
			assertTrue(out.toString().contains("app_" + mode + ".xml is consistent."));
			assertTrue(out.toString().contains("app_" + mode + ".xml is deadlock-free."));
		}
		assertTrue(out.toString().contains("Ctrl can reach all states."));
		assertTrue(out.toString().contains("SAFE\nFSM Checking End"));

		// A prefix with no folder, run from the model's folder.
		Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), CICModelChecker.class.getName(), "app").directory(dir.toFile()).redirectErrorStream(true).start();
		// readAllBytes returns only when the child closes its output. redirectErrorStream adds its
		// errors to the same text, which becomes the failure message below.
		String bare = new String(run.getInputStream().readAllBytes());
		assertTrue(bare.contains("app_Fast.xml is deadlock-free.") && bare.contains("Ctrl can reach all states."), bare);
	}

	@Test
	void onlyControlTasksGetFSMChecks() throws Exception {
		CICModelChecker checker = new CICModelChecker(shippedModel());
		// Dst is computational, so this FSM without an initial state is never read.
		writeFSM("Dst", "<state name='S' initial_state='false'/>", "");
		// A null formula and Spin folder still run the FSM structure checks, as the next FSM test
		// shows with the same nulls.
		checker.checkFSMModel(null, null);
		assertFalse(checker.IsControlTaskEmpty());
		// A model of computational tasks only, so it has no control task.
		assertTrue(new CICModelChecker(model(String.format(CYCLE_TASKS, 1), "")).IsControlTaskEmpty());
		// A missing algorithm file gives an empty control task set, not an exception from the
		// constructor.
		assertTrue(new CICModelChecker(dir.resolve("missing").toString()).IsControlTaskEmpty());
	}

	@Test
	void sdfGraphsMustBeConsistentAndDeadlockFree() throws Exception {
		// A produces 2 and B consumes 1 on one channel, so the repetition counts are A 1 and B 2;
		// with no cycle, nothing can block.
		checkSDF(model(String.format(CYCLE_TASKS, 2), A_TO_B));
		// Adding B to A at rates 1 and 1 demands B = 2A from the first channel and A = B from the
		// second. Only zero satisfies both, so the graph is inconsistent.
		assertThrows(CICModelChecker.InConsistentException.class, () -> checkSDF(model(String.format(CYCLE_TASKS, 2), A_TO_B + String.format(B_TO_A, 0))));
		// All rates of 1 give A = B = 1, which is consistent, but with no token on either channel
		// neither actor can fire.
		assertThrows(CICModelChecker.DeadLockException.class, () -> checkSDF(model(String.format(CYCLE_TASKS, 1), A_TO_B + String.format(B_TO_A, 0))));
		// One initial token on B to A lets A fire first, which feeds B, so the iteration
		// completes.
		checkSDF(model(String.format(CYCLE_TASKS, 1), A_TO_B + String.format(B_TO_A, 1)));
	}

	@Test
	void fsmNeedsOneInitialStateThatReachesAllStates() throws Exception {
		CICModelChecker checker = new CICModelChecker(shippedModel());
		String states = "<state name='Idle' initial_state='%s'/><state name='Busy' initial_state='%s'/>";
		// Neither state is initial.
		writeFSM("Ctrl", String.format(states, false, false), "");
		assertThrows(CICModelChecker.NoInitialStateException.class, () -> checker.checkFSMModel(null, null));
		// Both states are initial.
		writeFSM("Ctrl", String.format(states, true, true), "");
		assertThrows(CICModelChecker.MultipleInitialStateException.class, () -> checker.checkFSMModel(null, null));
		// Idle is initial and the only transition leaves Busy, so Busy and Done can't be reached
		// from Idle.
		writeFSM("Ctrl", String.format(states, true, false) + "<state name='Done' initial_state='false'/>", String.format(GO_TRANSITION, "Busy", "Done"));
		Exception e = assertThrows(CICModelChecker.UnreachableStateException.class, () -> checker.checkFSMModel(null, null));
		// The regex accepts either order of the two names.
		assertTrue(e.getMessage().matches("Ctrl task's \\[(Busy, Done|Done, Busy)\\] are not reachable from the initial state\\."));
	}

	@Test
	void spinExploresEachControlTaskFromItsInitialState() throws Exception {
		String spin = spinFolder();
		CICModelChecker checker = new CICModelChecker(shippedModel());
		// The shipped Ctrl FSM reaches Busy, as main's message that Ctrl reaches all states shows,
		// so this property fails.
		assertThrows(CICModelChecker.PropertyViolatedException.class, () -> checker.checkFSMModel("[] (state != Busy)", spin));
		// An existing folder without spin.exe and a folder that doesn't exist give
		// InvalidSpinPathException with different messages.
		Exception e = assertThrows(CICModelChecker.InvalidSpinPathException.class, () -> checker.checkFSMModel("[] (state != Busy)", dir.toString()));
		assertEquals("The Spin Model checker does not exist in the directory. Please check the option.", e.getMessage());
		e = assertThrows(CICModelChecker.InvalidSpinPathException.class, () -> checker.checkFSMModel("[] (state != Busy)", dir.resolve("none").toString()));
		assertEquals("The directory of Spin Model checker does not exist. Please check the option.", e.getMessage());

		writeFSM("Ctrl2", "<state name='Off' initial_state='true'/><state name='On' initial_state='false'/>", String.format(GO_TRANSITION, "Off", "On"));
		// Ctrl keeps the Ctrl.xml copied by shippedModel above; Ctrl2 uses the FSM just written.
		String prefix = model("<task name='Ctrl' taskType='Control'/><task name='Ctrl2' taskType='Control'/>", "");
		new CICModelChecker(prefix).checkFSMModel("[] (Input_go <= 1)", spin);
		// The file left after the run must show Ctrl2's state Off as the label off: and no label
		// busy: from Ctrl.
		String promela = Files.readString(dir.resolve("fsm.prom"));
		assertTrue(promela.contains("off:") && !promela.contains("busy:"));

		// A step that fills the stderr pipe before it closes stdout.
		String folder = dir.toString() + File.separator;
		// seq 30000 writes about 169 KB to stderr, more than a pipe buffer usually holds. If
		// stderr were not read while the process runs, the child would block and the 20-second
		// timeout would end the test.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new cmdInvoker(folder, folder, "step.txt", null, null).invokeCommand("seq 30000 >&2; echo done", "step.txt"));
		// step.txt gets stdout first and then stderr, so it begins with done and then the first
		// number from seq.
		assertTrue(Files.readString(dir.resolve("step.txt")).startsWith("done\n1\n"));
		// An error that is neither an assertion nor an invalid end state still fails the check.
		Files.writeString(dir.resolve("cycle.txt"), "pan:1: acceptance cycle (at depth 2)\nState-vector 28 byte, depth reached 3, errors: 1\n");
		assertEquals(SpinResult.PROPERTYVIOLATED, new outputTranslator(folder, "cycle.txt").checkError());
	}
}
