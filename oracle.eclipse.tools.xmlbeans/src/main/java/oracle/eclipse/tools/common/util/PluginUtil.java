package oracle.eclipse.tools.common.util;

import java.io.File;
import java.io.IOException;

import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class PluginUtil
{
  /**
   * @return the file-system location of the installed bundle (its jar or folder), or null when the
   *         bundle is not installed
   */
  public static IPath getPluginLocation(String bundleId)
  {
    Bundle bundle = Platform.getBundle(bundleId);
    if (bundle == null)
      return null;
    try
    {
      File file = FileLocator.getBundleFile(bundle);
      return new Path(file.getAbsolutePath());
    }
    catch (IOException ioe)
    {
      LoggingService.logException(bundleId, ioe);
      return null;
    }
  }
}
