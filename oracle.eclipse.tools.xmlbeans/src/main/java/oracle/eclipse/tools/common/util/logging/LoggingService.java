/*
 * Every public method funnels into log, which settles the bundle and the message and writes one
 * Status to that bundle's platform log. Plug-in overloads use the plug-in's bundle, and id
 * overloads look the bundle up by id. Exceptions and errors log at ERROR, and debug messages at
 * INFO.
 */
package oracle.eclipse.tools.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Writes to the log of a plug-in. A null plug-in (one that has stopped) logs under this bundle.
 */
public final class LoggingService
{
  public static void logException(Plugin plugin, Throwable t)
  {
    logException(plugin, t, null);
  }

  public static void logException(Plugin plugin, Throwable t, String message)
  {
    log(plugin == null ? null : plugin.getBundle(), IStatus.ERROR, message, t);
  }

  public static void logException(String pluginId, Throwable t)
  {
    logException(pluginId, t, null);
  }

  public static void logException(String pluginId, Throwable t, String message)
  {
    // An id with no installed bundle gives null here, so the entry goes to this class's own bundle
    // log.
    log(Platform.getBundle(pluginId), IStatus.ERROR, message, t);
  }

  public static void logError(Plugin plugin, String message)
  {
    log(plugin == null ? null : plugin.getBundle(), IStatus.ERROR, message, null);
  }

  /**
   * Logs only while the plug-in is debugging.
   */
  public static void logDebug(Plugin plugin, String message)
  {
    if (plugin != null && plugin.isDebugging())
      log(plugin.getBundle(), IStatus.INFO, message, null);
  }

  private static void log(Bundle bundle, int severity, String message, Throwable t)
  {
    if (bundle == null)
      bundle = FrameworkUtil.getBundle(LoggingService.class);
    // Without a message, the throwable's message is used. When that is null too, String.valueOf
    // gives the throwable's toString, or "null" when there is no throwable.
    if (message == null)
      message = (t == null || t.getMessage() == null) ? String.valueOf(t) : t.getMessage();
    Platform.getLog(bundle).log(new Status(severity, bundle.getSymbolicName(), message, t));
  }
}
