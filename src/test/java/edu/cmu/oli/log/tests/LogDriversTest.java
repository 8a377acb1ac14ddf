/*
 * Runs each log driver's main method with the log path given through the oli.log.file system
 * property and standard output captured. It then checks what the driver printed and the three
 * lines that were logged: one session record and two action records. A good write prints "LAST
 * EXCEPTION: null". A directory used as the log file makes the buffered driver print false and a
 * FileNotFoundException.
 */
package edu.cmu.oli.log.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the three log drivers as their commands do and checks what each logger wrote.
 */
public class LogDriversTest {

	/**
	 * Expected tail of every action line, closing tag included; it is checked with endsWith, so
	 * the attributes before it may differ from line to line.
	 */
	private static final String BLOB = ">MzQ1Njc4OTo7Mj0+</action_log>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final PrintStream stdout = System.out;

	/**
	 * Runs after every test, even when run throws part way, so a failing driver never leaves
	 * System.out redirected or the log property set for the next test.
	 */
	@After
	public void restore() {
		System.setOut(stdout);
		System.clearProperty("oli.log.file");
	}

	/**
	 * The property is set before main runs because the drivers read the log path from it; main is
	 * static, so invoke gets a null target, and the array is cast to Object so it goes in as the
	 * single String[] argument instead of being spread as varargs.
	 */
	private String run(String[] driverArgs, Class driver, File logFile) throws Exception {
		System.setProperty("oli.log.file", logFile.getPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		driver.getMethod("main", String[].class).invoke(null, (Object) driverArgs);
		System.setOut(stdout);
		return out.toString();
	}

	private static void assertSessionWithTwoActions(List<String> lines, String source) {
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("<session_log treatment_id=\"treatmentid\""));
		for (String line : lines.subList(1, 3)) {
			assertTrue(line, line.contains("source_id=\"" + source + "\""));
			assertTrue(line, line.endsWith(BLOB));
		}
	}

	@Test
	public void diskDriverAppendsOneSessionAndTwoActions() throws Exception {
		File log = new File(tmp.getRoot(), "disk.log");
		assertEquals("LAST EXCEPTION: null\n", run(new String[0], TestDiskDriver.class, log));
		assertSessionWithTwoActions(Files.readAllLines(log.toPath()), "TEST_DISK_DRIVER");
	}

	@Test
	public void streamDriverWritesTheRecordsToStandardOutput() throws Exception {
		String out = run(new String[0], TestStreamDriver.class, new File(tmp.getRoot(), "none.log"));
		List<String> lines = List.of(out.split("\n"));
		assertSessionWithTwoActions(lines.subList(0, 3), "TEST_STREAM_DRIVER");
		assertEquals(List.of("RETURNED: true", "LAST EXCEPTION: null"), lines.subList(3, 5));
	}

	@Test
	public void bufferedDriverWritesOnFlush() throws Exception {
		File log = new File(tmp.getRoot(), "buffered.log");
		assertEquals("RETURNED: true\nLAST EXCEPTION: null\n", run(new String[0], TestBufferedDriver.class, log));
		assertSessionWithTwoActions(Files.readAllLines(log.toPath()), "TEST_BUFFER_DRIVER");
	}

	@Test
	public void failingWriteReturnsFalseAndKeepsTheException() throws Exception {
		// The temporary folder itself is passed as the log file; opening a directory for writing
		// fails, and the driver reports this in its output instead of throwing.
		String out = run(new String[0], TestBufferedDriver.class, tmp.getRoot());
		assertTrue(out, out.startsWith("RETURNED: false\nLAST EXCEPTION: java.io.FileNotFoundException: "));
	}
}
