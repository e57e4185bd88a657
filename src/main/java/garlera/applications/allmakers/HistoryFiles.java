/*
 * Reads and edits the lines that begin with "HistoryFile" in the config file whose path comes from
 * SystemHelper's activity, reading the whole file as UTF-8 in one pass. getHistoryEntries parses
 * the file again on every call into one static Vector and returns that same object, so a Vector a
 * caller got earlier changes when the list is reloaded. removeHistory rewrites the file in place
 * and keeps each matching line only up to its "=". The two methods split lines differently:
 * removal splits on "\r\n", while loading splits on the system line separator and then cuts off
 * any "\r".
 */
package garlera.applications.allmakers;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public abstract class HistoryFiles {
	
	/**
	 * All callers share this one Vector, and each load clears it before refilling it.
	 */
	static private Vector historyEntries = new Vector(); 
	
	public static final byte[] pngSignature = new byte[]{ (byte)-119, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10};

	
	/**
	 * Rewrites the config file, cutting each matching HistoryFile line back to its key and "=".
	 * Passing "DELETE_ALL" as dateiName matches every HistoryFile line. Returns false on any
	 * exception, or at a matching line without "=".
	 */
	static public boolean removeHistory(String dateiName, String optPath) {
		File historyFile = new File(SystemHelper.getActivity().getConfigFilePath());
		String filePath = historyFile.getAbsolutePath();

		try {

			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					historyFile), "UTF-8");
			// The buffer is sized by the file's byte length, and for UTF-8 that is never less than
			// the number of chars.
			char[] inputBuffer = new char[(int) historyFile.length()];

			int charCount = isr.read(inputBuffer);

			isr.close();

			// Lines are split on CRLF only, so a file that uses bare "\n" breaks comes back as a
			// single line.
			String[] lines = new String(inputBuffer, 0, charCount).split("\r\n");

			String content = "";

			for (String line : lines) {

				// contains matches anywhere in the line, so dateiName "a.doc" also hits a line
				// that holds "data.doc". When dateiName does not match, a null optPath throws
				// inside contains, and the method ends in its false return.
				if (line.startsWith("HistoryFile")
						&& (line.contains(dateiName) || line.contains(optPath) || dateiName
								.equals("DELETE_ALL"))) {

					// For example, "HistoryFile2=/docs/a.doc" becomes "HistoryFile2=": the key
					// stays and the value is emptied.
					int footPrint = line.indexOf("=") + 1;

					if (footPrint != 0) {
						line = line.substring(0, footPrint);
					} else {
						// This return comes before anything is written, so the file is left as it
						// was.
						return false;
					}

				}
				// Every line gets CRLF appended, the last one included, so the rewritten file ends
				// with a line break.
				content = content + line + "\r\n";

			}

			Log.d("HistroyFragment", content);

			// FileWriter truncates the same file and writes it again, char by char, in the
			// platform default charset.
			FileWriter tempOut = new FileWriter(filePath);

			int oneChar;

			for (int count = 0; count < content.length(); ++count) {
				oneChar = content.charAt(count);
				tempOut.write(oneChar);
			}
			tempOut.close();

			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	static public Vector getHistoryEntries(){
		// The file is reloaded before returning, so each call reflects what is on disk now.
		loadHistoryEntries();		
		
			return historyEntries;
			
	}
	
		static private void loadHistoryEntries(){
			
			// Every failure the catches handle happens before any line is added, so in those cases
			// the list comes back empty.
			historyEntries.clear();
		
			File historyFile = new File(SystemHelper.getActivity().getConfigFilePath());
			
			try {			
							
				InputStreamReader isr = new InputStreamReader(new FileInputStream(historyFile),"UTF-8");
				char[] inputBuffer = new char[(int)historyFile.length()];
			
				int charCount = isr.read(inputBuffer);
				isr.close();
				
				// On Android the separator is "\n", so lines written with CRLF keep a trailing
				// "\r", which the check below removes.
				String[] lines = new String(inputBuffer, 0, charCount).split(System.getProperty("line.separator"));
												
				for(String line : lines){
					
					if (line.startsWith("HistoryFile")) {
						
						Log.d("HistroyFragment", line);

						// The line is cut at its first "\r", so "HistoryFile1=x\r" is stored as
						// "HistoryFile1=x".
						int footprint = line.indexOf("\r"); 
												
						if(footprint != -1){
							historyEntries.add(line.substring(0, footprint));
						} else {
							historyEntries.add(line);
						}
						
					}
				}
				
				
				} catch (UnsupportedEncodingException e) {
					
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
						
		}
}
