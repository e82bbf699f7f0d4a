/*
 * Measures milliseconds since construction with the monotonic nanosecond clock, truncating
 * remainders.
 */
package com.valrezo.tools;

public class ElapsedTimer {
	long startNanos;

	public ElapsedTimer() {
		startNanos = System.nanoTime();
	}

	public long elapsedMillis() {
		return(System.nanoTime() - startNanos)/1000000;
	}
}
