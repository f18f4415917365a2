package oracle.eclipse.tools.common.util.jdt;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;

public final class JavaProjectUtil
{
  /**
   * @return true when the project is open and has the Java nature
   */
  public static boolean isJavaProject(IProject project)
  {
    try
    {
      return project.isOpen() && project.hasNature(JavaCore.NATURE_ID);
    }
    catch (CoreException ce)
    {
      return false;
    }
  }
}
