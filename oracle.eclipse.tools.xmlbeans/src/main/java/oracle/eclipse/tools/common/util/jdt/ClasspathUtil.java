package oracle.eclipse.tools.common.util.jdt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.JavaRuntime;

public final class ClasspathUtil
{
  /**
   * @return the file-system locations of the project's Java run-time class path: its output
   *         folders and libraries, and those of required projects with their exported entries
   */
  public static List<IPath> createClasspath(IJavaProject javaProject) throws JavaModelException
  {
    List<IPath> paths = new ArrayList<IPath>();
    try
    {
      for (String location : JavaRuntime.computeDefaultRuntimeClassPath(javaProject))
        paths.add(new Path(location));
    }
    catch (CoreException e)
    {
      throw new JavaModelException(e);
    }
    return paths;
  }
}
