package oracle.eclipse.tools.common.util.jdt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

public final class ClasspathUtil
{
  /**
   * @return the file-system locations of the project's resolved class path: library jars and
   *         folders, the output folders of its source entries and the output of required projects
   */
  public static List<IPath> createClasspath(IJavaProject javaProject) throws JavaModelException
  {
    List<IPath> paths = new ArrayList<IPath>();
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

    for (IClasspathEntry entry : javaProject.getResolvedClasspath(true))
    {
      switch (entry.getEntryKind())
      {
        case IClasspathEntry.CPE_LIBRARY:
          addLocation(paths, root, entry.getPath());
          break;
        case IClasspathEntry.CPE_SOURCE:
          IPath output = entry.getOutputLocation();
          addLocation(paths, root, output != null ? output : javaProject.getOutputLocation());
          break;
        case IClasspathEntry.CPE_PROJECT:
          IProject required = root.getProject(entry.getPath().lastSegment());
          if (required.isAccessible() && JavaProjectUtil.isJavaProject(required))
            addLocation(paths, root, JavaCore.create(required).getOutputLocation());
          break;
        default:
          break;
      }
    }
    return paths;
  }

  /**
   * A workspace path is turned into its location; any other path is already a file-system path.
   */
  private static void addLocation(List<IPath> paths, IWorkspaceRoot root, IPath path)
  {
    IResource resource = root.findMember(path);
    IPath location = resource != null ? resource.getLocation() : path;
    if (location != null && !paths.contains(location))
      paths.add(location);
  }
}
