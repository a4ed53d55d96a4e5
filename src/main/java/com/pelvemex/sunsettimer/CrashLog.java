package com.pelvemex.sunsettimer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Captures an uncaught crash to a file on private storage, so the report can be read back
 * on a later launch.
 */
final class CrashLog
{
  private static final String TAG = "CrashLog";

  private static final String FILE = "last_crash.txt";

  // Upper bound on the length of the stored report.
  private static final int MAX_CHARS = 20_000;

  private CrashLog() {}

  /** Installs the crash handler, chaining to the previously installed one. */
  static void install( Context context )
  {
    // The application context keeps the handler from holding an activity beyond its lifetime.
    final Context appContext = context.getApplicationContext();
    // The handler is captured before being replaced, so the platform's handling still runs after
    // the report is saved.
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler( ( thread, throwable ) -> {
      try
      {
        save( appContext, thread, throwable );
      } catch (Throwable ignored)
      {
        // Never prevent the original crash from propagating.
      }
      if (previous != null)
        previous.uncaughtException( thread, throwable );
    } );
  }

  private static void save( Context context, Thread thread, Throwable throwable ) throws IOException
  {
    StringWriter trace = new StringWriter();
    throwable.printStackTrace( new PrintWriter( trace ) );
    long now = System.currentTimeMillis();
    // First line is the crash time, second the thread, then the stack trace itself.
    String report = now + "\n" + thread.getName() + "\n" + trace;
    if (report.length() > MAX_CHARS)
      report = report.substring( 0, MAX_CHARS );
    // This overwrites any earlier file, so only the most recent crash is kept.
    try (FileOutputStream out = new FileOutputStream( new File( context.getFilesDir(), FILE ) ))
    {
      out.write( report.getBytes( StandardCharsets.UTF_8 ) );
    }
    // Also record the crash in the alarm history.
    AlarmHistory.crashed( context, now );
  }

  /** The last captured crash, or null when there has been none (or it has been cleared). */
  static Report last( Context context )
  {
    File file = new File( context.getFilesDir(), FILE );
    if (!file.exists())
      return null;
    try (FileInputStream in = new FileInputStream( file ))
    {
      // A char takes at most 4 UTF-8 bytes, so 4 * MAX_CHARS bytes fits a full report.
      byte[] bytes = new byte[ (int) Math.min( file.length(), 4 * MAX_CHARS ) ];
      int read = in.read( bytes );
      // read is -1 for an empty file, and the clamp turns that into an empty string.
      String report = new String( bytes, 0, Math.max( 0, read ), StandardCharsets.UTF_8 );
      return Report.parse( report );
    } catch (IOException | RuntimeException e)
    {
      // Discard an unreadable report.
      Log.w( TAG, "Unreadable crash report", e );
      // An unreadable report is deleted so it is not retried on every launch.
      clear( context );
      return null;
    }
  }

  /** Discards the stored report. */
  static void clear( Context context )
  {
    File file = new File( context.getFilesDir(), FILE );
    if (file.exists() && !file.delete())
      Log.w( TAG, "Could not delete the crash report" );
  }

  /** A saved crash. */
  static final class Report
  {
    final long at;
    final String thread;
    final String trace;

    Report( long at, String thread, String trace )
    {
      this.at = at;
      this.thread = thread;
      this.trace = trace;
    }

    static Report parse( String blob )
    {
      // The limit of 3 keeps every newline of the stack trace inside the third part.
      String[] parts = blob.split( "\n", 3 );
      // With fewer than three lines, the whole blob is kept as the trace, with time 0 and no
      // thread name.
      if (parts.length < 3)
        return new Report( 0, "", blob );
      long at = 0;
      try
      {
        // A bad time field leaves at as 0 but keeps the thread and trace.
        at = Long.parseLong( parts[ 0 ].trim() );
      } catch (NumberFormatException ignored)
      {
      }
      return new Report( at, parts[ 1 ], parts[ 2 ] );
    }

    /** The first line of the stack trace. */
    String headline()
    {
      int end = trace.indexOf( '\n' );
      return end >= 0 ? trace.substring( 0, end ) : trace;
    }
  }
}
