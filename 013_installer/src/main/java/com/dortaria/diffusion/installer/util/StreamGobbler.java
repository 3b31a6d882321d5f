package com.dortaria.diffusion.installer.util;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.swing.SwingUtilities;

/**
 * This class acts as 'middle-man' by accepting input and printing it to a {@link ConsoleTextArea}
 * Streams are input through a thread to a piped output stream which refers to the piped input
 * stream which is read by a the <code>ConsoleTextArea</code>.
 */
public class StreamGobbler extends Thread {
    private PipedInputStream theInputStream;
    private PipedOutputStream theOutputStream;
	private ConsoleTextArea theConsole;
	private Color theColour;

	/**
	 * Constructor - Creates an output stream pointing to an input stream
	 * @param console the text area which will display the output document
	 * @param colour  the document colour
	 * @throws IOException on io errors
	 */
	public StreamGobbler(ConsoleTextArea console, Color colour) throws IOException {
		this.theConsole = console;
		theColour = colour;
		theInputStream = new PipedInputStream();
		// This connects the pipe, so bytes written to the output stream become readable from the
		// input stream.
		theOutputStream = new PipedOutputStream(theInputStream);
	}

	/**
	 * @return a print stream via which this gobbler may be fed
	 */
	public PrintStream getPrintStream() {
		try {
			// Autoflush is on, so each println reaches the pipe at once. Every call wraps the same
			// pipe.
			return new PrintStream(theOutputStream, true, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new AssertionError("Unable to find UTF-8 encoding!");
		}
	}

	@Override
	public void run() {
	    try {
            InputStreamReader isr = new InputStreamReader(theInputStream, "UTF-8");
    	    BufferedReader br = new BufferedReader(isr);
    	    String line = null;
    	    // readLine blocks until a line arrives and gives null once the writing end is closed,
    	    // which ends the thread. Piped streams must be written and read on different threads.
    	    while ((line = br.readLine()) != null) {
                // readLine strips the line terminator, so a newline is added back. The text area
                // is changed on the event thread.
                final String text = line + "\n";
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        theConsole.append(text, theColour);
                    }
                });
    	    }
	    } catch(IOException e) {
	        // ignore
	    }
	}

}
