/*
 * Writes formatted log lines to Android Log, filtered against a static level. Each line is
 * prefixed with the caller's simple class name, method name and line number. Warnings are written
 * at error priority, the same as errors.
 */
package com.ralrivel.drm.internal;

import android.util.Log;

public final class Logger
{
  private static LogLevel level = LogLevel.WARN;
  
  private static String format(LogLevel messageLevel, String message)
  {
    String formatted = null;
    // A message passes when its level's ordinal is not above the configured level's ordinal.
    if (messageLevel.ordinal() <= level.ordinal())
    {
      // Frame index 3 is fixed, so adding a wrapper between a caller and format changes which
      // frame is reported.
      String line = Thread.currentThread().getStackTrace()[3].getClassName();
      
      line = line.substring(line.lastIndexOf(".") + 1) + "." + Thread.currentThread().getStackTrace()[3].getMethodName() + "():" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ", " + message;
      
      formatted = line;
    }
    return formatted;
  }
  
  public static void error(String message)
  {
    String line = format(LogLevel.ERROR, message);
    if (line != null) {
      Log.e("WVDRM:", line);
    }
  }
  
  public static void warn(String message)
  {
    String line = format(LogLevel.WARN, message);
    if (line != null) {
      Log.e("WVDRM:", line);
    }
  }
}
