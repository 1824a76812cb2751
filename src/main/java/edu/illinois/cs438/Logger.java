/*
 * Keeps the port given at construction; run performs no work.
 */
package edu.illinois.cs438;

public class Logger implements Runnable {

	int loggerPort;
	
	public Logger(int loggerport)
	{
		loggerPort = loggerport;
	}
        	
	@Override
	public void run() {
		
	}

}
