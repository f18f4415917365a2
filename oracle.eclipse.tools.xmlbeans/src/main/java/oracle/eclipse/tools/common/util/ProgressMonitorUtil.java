/*
 * Each helper forwards to the monitor only when it is not null, so callers may pass null and skip
 * the progress reporting.
 */
package oracle.eclipse.tools.common.util;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Progress monitor calls that do nothing for a null monitor.
 */
public final class ProgressMonitorUtil
{
  public static void beginTask(IProgressMonitor monitor, String name, int totalWork)
  {
    if (monitor != null)
      monitor.beginTask(name, totalWork);
  }

  public static void worked(IProgressMonitor monitor, int work)
  {
    if (monitor != null)
      monitor.worked(work);
  }

  public static void done(IProgressMonitor monitor)
  {
    if (monitor != null)
      monitor.done();
  }
}
