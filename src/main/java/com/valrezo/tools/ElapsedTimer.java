package com.valrezo.tools;

public class ElapsedTimer {
	long t;

	public ElapsedTimer() {
		t = System.nanoTime();
	}

	/**
	 * Integer division truncates, so 1.9 ms reads as 1.
	 */
	public long elapsedMillis() {
		return(System.nanoTime() - t)/1000000;
	}
}
