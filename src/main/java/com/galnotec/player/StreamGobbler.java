/*
 * Thread that reads a stream line by line and prints each line to standard output until the stream
 * ends. An IOException stops the reading and prints its stack trace.
 */
package com.galnotec.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamGobbler extends Thread {
	InputStream stream;
	String name;
	
	public StreamGobbler(InputStream stream,String name) {
		this.stream=stream;
		this.name=name;
	}
	
	public void run() {
		try {
			InputStreamReader isr=new InputStreamReader(stream);
			BufferedReader br=new BufferedReader(isr);
			String line=null;
			while ( (line=br.readLine())!=null)
				System.out.println(line);
			
			} catch (IOException ioe) {
				ioe.printStackTrace();  
			}
	}
}
