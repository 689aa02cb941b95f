/*
 * Sends handled exceptions to two crash-reporting services when reportingEnabled is true;
 * out-of-memory errors are only printed.
 */
package com.caldelix.transparentv2.system;

import com.crittercism.app.Crittercism;
import com.splunk.mint.Mint;

public class CrashReporter {
	
	public static boolean reportingEnabled = true;

	public static void logException(Exception e){
	
		if (reportingEnabled){
			try {
				Mint.logException(e);
				Crittercism.logHandledException(e);
			}
			// failures of the reporting services are ignored
			catch (Exception ex){}
			finally{
				// Runs in finally so the trace prints even if a service throws.
				e.printStackTrace();
			}
		} 
		else
			e.printStackTrace();
	}

	public static void logOutOfMemory(OutOfMemoryError e){
		e.printStackTrace();
	}
}
