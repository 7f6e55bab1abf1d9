/*
 * Provides a validation helper that reports a failed check through the log instead of throwing.
 */
package ro.garnerio.android.commonlibrary;

import android.util.Log;

public class TraceAssert 
{
	//------------- CLASE INTERNE, auto explicative -------------
	public static class TraceAssertException extends Exception { 
		private static final long serialVersionUID = 1L;
		public TraceAssertException(String msg) { super(msg); }
	}
	
	
	//------------- VALIDARI -------------	
	public static boolean isNonEmptyString(String text)	{
		// Failures are thrown and caught in place, so the caller only sees false while the reason
		// is logged at info level with a stack trace.
		try {
			if (null == text)			{
				throw new TraceAssertException("String is null.");
			}
			
			if (text.length() == 0)		{
				throw new TraceAssertException("String is empty.");
			}
			
			return true;
		} catch (Exception e) {
			Log.i("TraceAssert", "Exception: " + e.getMessage());
			e.printStackTrace();
		}
		
		return false;
	}
}
