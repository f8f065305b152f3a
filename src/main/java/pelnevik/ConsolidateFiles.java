/*
 * Merges each sample's library files into one position-sorted file, then turns each merged file
 * into a per-position average of absolute insert sizes over the spans its read pairs cover. main
 * runs the stages in order: consolidateLibraryFiles writes into full_libraries, and
 * createAdjustedInsertSizeRegion then reads that same directory. Input lines are
 * whitespace-separated position, mate position and insert size; output lines are tab-separated.
 */
package pelnevik;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;

import util.NormalizedPairedRead;

public class ConsolidateFiles 
{
	
	public static void consolidateLibraryFiles(String normalizedLibraryFilePath, String outputPath) throws IOException
	{
		File normalizedLibraryDirectory = new File(normalizedLibraryFilePath);
		File[] normalizedLibraryFiles = normalizedLibraryDirectory.listFiles();
		
		TreeMap<Integer,NormalizedPairedRead> consolidatedFile;
		TreeSet<String> sampleNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		
		for(File normalizedLibraryFile : normalizedLibraryFiles)
		{
			sampleNames.add(normalizedLibraryFile.getName().split("\\x2E")[0]);
		}
		
		consolidatedFile = new TreeMap<Integer,NormalizedPairedRead>();
		for(String sampleName: sampleNames)
		{
			System.out.println("Consolidating: "+sampleName);
			// The map is reused across samples, so clearing it here keeps records from the
			// previous sample out of this one.
			consolidatedFile.clear();
			
			for(File libraryFile: normalizedLibraryFiles)
			{
				// Groups files by the name part before the first dot, ignoring case, so "s1.a.txt"
				// and "S1.b.txt" both feed one sample, named as the first of them listed.
				if(libraryFile.getName().split("\\x2E")[0].equalsIgnoreCase(sampleName))
				{
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(libraryFile)));
					
					String line;
					while((line = br.readLine())!=null)
					{
						// Keyed by the first field, so a later line with the same position, from
						// this or another file of the sample, replaces the earlier record, and the
						// last file read wins.
						consolidatedFile.put(Integer.parseInt(line.split("\\s+")[0]),
								new NormalizedPairedRead(Integer.parseInt(line.split("\\s+")[0]),
														 Integer.parseInt(line.split("\\s+")[1]),
														 Float.parseFloat(line.split("\\s+")[2])));
					}
					br.close();
				}
			}
			// For sample S1 this writes S1.full_libraries.txt, whose prefix before the first dot
			// is again S1 when the next stage names its output.
			BufferedWriter output = new BufferedWriter(new FileWriter(outputPath + File.separator  + sampleName+".full_libraries.txt"));
			for(Integer pos : consolidatedFile.keySet())
			{
				NormalizedPairedRead tempRead = consolidatedFile.get(pos);
				output.write(Integer.toString(tempRead.pos()) + "\t" + Integer.toString(tempRead.matePos()) + "\t" + Float.toString(tempRead.normalizedInsertSize()));
				output.newLine();
			}
			output.close();
		}
	}
	
	/**
	 * Writes every index from zero to the furthest span end, with no region trim.
	 */
	public static void createAdjustedInsertSize(String normalizedFilePath, String outputPath, int minReads) throws IOException
	{
		int pos;
		int matePos;
		int temp;
		
		float[] adjustedInsertSize;
		short[] numOfReads;
		
		File fileDirectory = new File(normalizedFilePath);
		File[] normalizedFiles = fileDirectory.listFiles();
		int maxPos=0;
		
		for(File normalizedFile: normalizedFiles)
		{
			System.out.println("adjusting: "+ normalizedFile.getName());
			// New arrays per file, so each index must stay below 250,000,000 or the span loop
			// throws ArrayIndexOutOfBoundsException.
			adjustedInsertSize = new float[250000000];
			numOfReads = new short[250000000];
			Arrays.fill(adjustedInsertSize, 0);
			Arrays.fill(numOfReads, (short)0);
			maxPos=0;
			
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(normalizedFile)));
			
			String line;
			while((line = br.readLine())!=null)
			{
				String[] splitLine = line.split("\\s+");
			
				pos = Integer.parseInt(splitLine[0]);
				matePos = Integer.parseInt(splitLine[1]);
			
				// Turns the pair into an inclusive index span: pos 100, mate 300 becomes 99..298,
				// while reversed pos 300, mate 100 becomes 100..299.
				if (matePos<pos)
				{
					temp = pos;
					pos=matePos;
					matePos=temp-1;
				}
				else
				{
					pos--;
					matePos-=2;
				}
				
				// maxPos is raised before the negative check, so a skipped span still extends the
				// output range.
				if(matePos>maxPos)
				{
					maxPos=matePos;
				}
				// A span starting below zero is dropped whole, not clipped.
				if(pos<0)
				{
					continue;
				}
				
				for(int index=pos; index<=matePos; index++)
				{
					// Each covered index adds the absolute insert size and counts one more pair,
					// so overlapping pairs average together.
					adjustedInsertSize[index]+=Math.abs(Float.parseFloat(splitLine[2]));
					numOfReads[index]++;
				}
			}
			br.close();
			
			BufferedWriter outputAdjusted = new BufferedWriter(new FileWriter(outputPath + File.separator  + normalizedFile.getName().split("\\x2E")[0] + "_adjusted_insert.txt"));
			// Each output line is index-ordered from zero, up to and including maxPos.
			for(int index=0; index<=maxPos; index++)
			{
				// An uncovered index gives 0/0, which is NaN in float division; with minReads 3,
				// two covers of 200 and 300 print NaN and 2, while three covers of 200, 300 and
				// 400 print 300.0 and 3.
				outputAdjusted.write(Float.toString((numOfReads[index]>=minReads)?
												    adjustedInsertSize[index]/numOfReads[index]:Float.NaN)+"\t"+
												    Integer.toString(numOfReads[index]));
		    	outputAdjusted.newLine();
			}
			outputAdjusted.close();
		}
	}
	
	/**
	 * Accumulates spans as createAdjustedInsertSize does, but output starts at index start and may
	 * be cut near stop.
	 */
	public static void createAdjustedInsertSizeRegion(String normalizedFilePath, String outputPath, int minReads, int start, int stop) throws IOException
	{
		int pos;
		int matePos;
		int temp;
		
		float[] adjustedInsertSize;
		short[] numOfReads;
		
		File fileDirectory = new File(normalizedFilePath);
		File[] normalizedFiles = fileDirectory.listFiles();
		int maxPos=0;
		
		for(File normalizedFile: normalizedFiles)
		{
			System.out.println("adjusting: "+ normalizedFile.getName());
			adjustedInsertSize = new float[250000000];
			numOfReads = new short[250000000];
			Arrays.fill(adjustedInsertSize, 0);
			Arrays.fill(numOfReads, (short)0);
			maxPos=0;
			
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(normalizedFile)));
			
			String line;
			while((line = br.readLine())!=null)
			{
				String[] splitLine = line.split("\\s+");
			
				pos = Integer.parseInt(splitLine[0]);
				matePos = Integer.parseInt(splitLine[1]);
			
				if (matePos<pos)
				{
					temp = pos;
					pos=matePos;
					matePos=temp-1;
				}
				else
				{
					pos--;
					matePos-=2;
				}
				
				if(matePos>maxPos)
				{
					maxPos=matePos;
				}
				if(pos<0)
				{
					continue;
				}
				
				for(int index=pos; index<=matePos; index++)
				{
					adjustedInsertSize[index]+=Math.abs(Float.parseFloat(splitLine[2]));
					numOfReads[index]++;
				}
			}
			br.close();
			
			// Output is trimmed only when coverage runs more than 500 past stop, and then ends at
			// stop+100.
			if (maxPos > stop+500)
			{
				// With stop 1000, a furthest span end of 1400 is kept, while 2000 is cut to 1100.
				maxPos = stop+100;
			}
			BufferedWriter outputAdjusted = new BufferedWriter(new FileWriter(outputPath + File.separator  + normalizedFile.getName().split("\\x2E")[0] + "_adjusted_insert.txt"));
			// Lines carry no position column, so line n counts for index start+n-1; a start above
			// maxPos gives an empty file.
			for(int index=start; index<=maxPos; index++)
			{
				outputAdjusted.write(Float.toString((numOfReads[index]>=minReads)?
												    adjustedInsertSize[index]/numOfReads[index]:Float.NaN)+"\t"+
												    Integer.toString(numOfReads[index]));
		    	outputAdjusted.newLine();
			}
			outputAdjusted.close();
		}
	}
	
	
	
	public static void instructions()
	{
		System.out.println("Consolidates the normalized libraries.");
		System.out.println("Takes the path of the directory that contains the processes library files as input");
		System.out.println();
		System.out.println("Version: 0.1.1");
		System.out.println();
		System.out.println("The program requires 4 options at runtime:");
		System.out.println("1: the path of the directory that contains the processed library files");
		System.out.println("2: the output path");
		System.out.println("3: the start coordinate");
		System.out.println("4: the stop coordinate");
		System.out.println();
	}
	
	/**
	 * start and stop only shape the second stage's output; a non-numeric one throws
	 * NumberFormatException, which is not caught.
	 */
	public static void main(String[] args) throws NumberFormatException, IOException
	{
		String inputRoot;
		String outputRoot;
		String normalizedLibraryFilePath;
		String normalizedFilePath;
		String outputPath;
		
		int start;
		int stop;
		
		if(Arrays.asList(args).contains("--help")||Arrays.asList(args).contains("-h"))
		{
			instructions();
			return;
		}
		
		if(args.length<4)
		{
			System.out.println("ERROR: Requires 4 options");
			System.out.println();
			instructions();
			return;
		}
		
		try
		{
			inputRoot = args[0];
			outputRoot = args[1];
			start = Integer.parseInt(args[2]);
			stop = Integer.parseInt(args[3]);
	
			// Input is read from processed_libraries under the first argument; both stages write
			// under the second.
			normalizedLibraryFilePath = inputRoot + File.separator + "processed_libraries"+ File.separator;
			outputPath = outputRoot + File.separator + "full_libraries" + File.separator;
			
			File outputFile = new File(outputPath);
			outputFile.mkdirs();
			
			consolidateLibraryFiles(normalizedLibraryFilePath, outputPath);
			
			normalizedFilePath = outputRoot + File.separator + "full_libraries" + File.separator;
			outputPath = outputRoot + File.separator + "final_adjusted_inserts" + File.separator;
			
			outputFile = new File(outputPath);
			outputFile.mkdirs();
			// With minReads 0 the threshold masks nothing, so only uncovered indices come out NaN.
			int minReads=0;
			createAdjustedInsertSizeRegion(normalizedFilePath, outputPath, minReads, start, stop);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			// Four options were checked above, so this comes from a data line with too few
			// fields or a position outside the arrays.
			System.out.println("ERROR: " + e.getMessage());
			throw e;
		}
	
	}
	

}
