/*
 * Tests ConsolidateFiles by running its static entry points against files in a JUnit temporary
 * folder, then comparing the text files it writes and the text it prints. Output is captured
 * before each test and restored after it. The helpers write whitespace-separated input rows, read
 * result lines back, and build long expected outputs from repeat counts.
 */
package pelnevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConsolidateFilesTest 
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Kept so restoreOutput can put the real console back for later tests.
	 */
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	
	@Before
	public void captureOutput()
	{
		// Autoflush pushes each println into the buffer before assertions read it.
		System.setOut(new PrintStream(printed, true));
	}
	
	@After
	public void restoreOutput()
	{
		System.setOut(stdout);
	}
	
	private static void write(File dir, String name, String... lines) throws IOException
	{
		// Creates nested folders such as processed_libraries that tmp.newFolder does not make.
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), Arrays.asList(lines));
	}
	
	private static List<String> read(File dir, String name) throws IOException
	{
		return Files.readAllLines(new File(dir, name).toPath());
	}
	
	/** Expected lines given as pairs of a repeat count and a line. */
	private static List<String> runs(Object... countsAndLines)
	{
		List<String> lines = new ArrayList<String>();
		for(int i=0; i<countsAndLines.length; i+=2)
		{
			// Arguments must alternate Integer then String, so runs(2, "a", 1, "b") yields a, a,
			// b.
			lines.addAll(Collections.nCopies((Integer)countsAndLines[i], (String)countsAndLines[i+1]));
		}
		return lines;
	}
	
	@Test
	public void helpPrintsInstructionsAndWritesNothing() throws IOException
	{
		File out = new File(tmp.getRoot(), "out");
		ConsolidateFiles.main(new String[] {tmp.getRoot().getPath(), out.getPath(), "0", "100", "--help"});
		
		assertTrue(printed.toString().contains("Version: 0.1.1"));
		// Help must return before any output folder is created.
		assertFalse(out.exists());
	}
	
	@Test
	public void threeArgumentsPrintErrorAndCreateNoOutput() throws IOException
	{
		File out = new File(tmp.getRoot(), "out");
		ConsolidateFiles.main(new String[] {tmp.getRoot().getPath(), out.getPath(), "0"});
		
		assertTrue(printed.toString().startsWith("ERROR: Requires 4 options"));
		assertTrue(printed.toString().contains("The program requires 4 options at runtime:"));
		assertFalse(out.exists());
	}
	
	@Test
	public void mainConsolidatesSamplesThenAdjustsInsertSizes() throws IOException
	{
		File in = tmp.newFolder("in");
		File libraries = new File(in, "processed_libraries");
		write(libraries, "s1.libA.txt", "10 50 40", "30 70 -40.5");
		write(libraries, "s1.libB.txt", "5 20 15", "50 10 -40");
		write(libraries, "s2.libA.txt", "3 8 5");
		File out = new File(tmp.getRoot(), "out");
		
		ConsolidateFiles.main(new String[] {in.getPath(), out.getPath(), "0", "100"});
		
		File full = new File(out, "full_libraries");
		// The libA and libB rows of s1 end up merged and sorted by their first column.
		assertEquals(Arrays.asList("5\t20\t15.0", "10\t50\t40.0", "30\t70\t-40.5", "50\t10\t-40.0"),
				read(full, "s1.full_libraries.txt"));
		assertEquals(Arrays.asList("3\t8\t5.0"), read(full, "s2.full_libraries.txt"));
		
		File adjusted = new File(out, "final_adjusted_inserts");
		// 31.666666 with count 3 is the mean of 15, 40 and 40, and 40.25 averages 40 and 40.5, so
		// negative sizes count by magnitude and rows like 50 10 still add coverage.
		assertEquals(runs(4, "NaN\t0", 5, "15.0\t1", 1, "27.5\t2", 9, "31.666666\t3", 10, "40.0\t2",
						  20, "40.166668\t3", 1, "40.25\t2", 19, "40.5\t1"),
				read(adjusted, "s1_adjusted_insert.txt"));
		assertEquals(runs(2, "NaN\t0", 5, "5.0\t1"), read(adjusted, "s2_adjusted_insert.txt"));
	}
	
	@Test
	public void regionEndsAtStopPlus100WhenCoverageRunsFarPastStop() throws IOException
	{
		File in = tmp.newFolder("in");
		write(in, "s1.full_libraries.txt", "1 1000 9");
		File out = tmp.newFolder("out");
		
		ConsolidateFiles.createAdjustedInsertSizeRegion(in.getPath(), out.getPath(), 0, 50, 100);
		
		// Rows 0 through 150, that is stop 50 plus 100, give 151 lines each.
		assertEquals(runs(151, "9.0\t1"), read(out, "s1_adjusted_insert.txt"));
	}
	
	@Test
	public void wholeRangeStartsAtZeroAndHidesMeansBelowMinReads() throws IOException
	{
		File in = tmp.newFolder("in");
		write(in, "s1.full_libraries.txt", "1 3 2", "10 50 40", "50 10 -40");
		File out = tmp.newFolder("out");
		
		ConsolidateFiles.createAdjustedInsertSize(in.getPath(), out.getPath(), 2);
		
		// With a minimum of 2 reads, one-read positions print NaN but keep their count of 1.
		assertEquals(runs(2, "NaN\t1", 7, "NaN\t0", 1, "NaN\t1", 39, "40.0\t2", 1, "NaN\t1"),
				read(out, "s1_adjusted_insert.txt"));
	}
}
