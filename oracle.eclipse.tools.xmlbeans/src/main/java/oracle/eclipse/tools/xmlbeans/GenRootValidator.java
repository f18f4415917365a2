package oracle.eclipse.tools.xmlbeans;

import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.builder.BuilderPathPrefs;
import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Validation algorithms for a gen root, to guard against bad
 * values getting in to the preferences and confusing everybody.
 */
public class GenRootValidator
{
  /**
   * Shared success status returned by every validate overload. Its message is the builder name, so
   * callers should test its severity, not its message.
   */
  public static IStatus OK_STATUS =
      new Status(IStatus.OK, XMLBeansBuilderPlugin.PLUGIN_ID, 0,
                 XMLBeansBuilderPlugin.getResourceString(
                     "builder-name"), null);

  /**
   * Validate a gen root, assuming we don't know what our project is.
   * Useful to keep the user from selecting too much stuff when opening
   * a dialog. If the project isn't selected, things like the gen root != project
   * root won't be caught.
   */
  public static IStatus validate(String root, String otherRoot)
  {
    return validate(root, otherRoot, true, null);
  }

  /**
   * With requireRelative true, absolute roots are rejected. With false, an absolute root passes
   * only if it lies under the project, or if the project is null.
   */
  private static IStatus validate(String root, String otherRoot, boolean requireRelative, IProject project)
  {
    IPath otherPath = null;

    if (root == null || root.trim().length() == 0)
    {
      return getStatus(XMLBeansBuilderPlugin.getResourceString("invalid-gen-root"));
    }

    IPath path = Path.fromOSString(root);

    String toTest = null;
    // Figure out if the workspace whines about this path. To do this, we must
    // use full paths (Eclipse's getFullPath() on the project includes the project root in the path)
    if (project != null)
    {
      // The workspace validates full paths whose first segment is a project. For example, project
      // /demo with root "gen" is tested as "/demo/gen".
      toTest = project.getFullPath().toPortableString()+'/'+root;
    }
    else
    {
      // If we don't know the project, just invent a name
      toTest = "/fakeproject/"+root;
    }

    IStatus status = ResourcesPlugin.getWorkspace().validatePath(toTest, IResource.FOLDER);

    // Only ERROR stops here. Warnings and info fall through to the remaining checks.
    if (status.getSeverity() == IStatus.ERROR)
    {
      return status;
    }

    if (otherRoot != null && otherRoot.trim().length() > 0)
    {
      otherPath = Path.fromOSString(otherRoot);

      // The check runs in both directions, and equal paths count as a prefix. So "gen", "gen/bin"
      // and "gen" against "gen" are all rejected.
      if (path.isPrefixOf(otherPath) || otherPath.isPrefixOf(path))
      {
        return getStatus(XMLBeansBuilderPlugin.getResourceString("gen-root-overlaps-with-bin-root"));
      }
    }

    if (requireRelative)
    {
      if (path.isAbsolute())
      {
        return getStatus(XMLBeansBuilderPlugin.getResourceString("absolute-gen-root"));
      }
    }
    else
    {
      if (path.isAbsolute() && project != null &&
          !project.getFullPath().isPrefixOf(path))
      {
        return getStatus(XMLBeansBuilderPlugin.getResourceString("path-not-in-project"));
      }
    }

    return OK_STATUS;
  }

   /**
    * Validate a proposed genRoot value to make sure it's OK.
    *
    * @param root - A String representing the proposed genRoot. May be
    *               relative (w.r.t. to the current project root) or
    *               absolute. An absolute path must still lie inside the
    *               project.
    *
    * @param otherRoot - The root of the output files (.class, .java, etc.).
    *                    This mainly is here to ensure that the genRoot and
    *                    outputDir don't overlap.
    *
    * @param src - true if we're checking the .java root, false if
    *              we're checking the .class root.
    *
    * @param javaProject - The Java Project we're testing.
    *
    * @param prefs - An XMLBeansPrefs bundle, may be null. Its gen root and
    *                gen-class root are not treated as overlapping Java paths.
    *
    * @return OK_STATUS if the string is a valid specification for a genRoot,
    *         or an error status with an appropriate message if it's not.
    */
  public static IStatus validate(String root, String otherRoot, boolean src,
                                 IJavaProject javaProject, XMLBeansPrefs prefs)
  {
    IProject project = javaProject.getProject();

    // The string checks run first, so the classpath checks below only see a root that the
    // workspace accepts.
    IStatus status = validate(root, otherRoot, false, project);

    if (status.getSeverity() == IStatus.ERROR)
    {
      return status;
    }

    IPath projectRoot = project.getFullPath();

    // For example, project /demo plus root "gen" gives /demo/gen.
    IPath path = projectRoot.append(root);

    return validate(path, src, javaProject, prefs);
  }

  /**
   * When src is true, only the Java-path overlap is checked. A JavaModelException is logged and
   * the method still returns OK_STATUS.
   */
  public static IStatus validate(IPath path, boolean src,
                                 IJavaProject javaProject, XMLBeansPrefs prefs)
  {
    try
    {
      IClasspathEntry[] classpath = javaProject.getRawClasspath();

      if (isOnJavaPath(classpath, path, prefs))
      {
        return getStatus(XMLBeansBuilderPlugin.getResourceString("path-overlaps-with-java-paths"));
      }

      if (!src)
      {
        List<IPath> outputPaths = getOutputPaths(javaProject.getOutputLocation(), classpath);

        for (IPath outputPath : outputPaths)
        {
          // Only an exact match with an output folder is rejected. A folder nested inside one
          // passes here.
          if (outputPath.equals(path))
          {
            return getStatus(XMLBeansBuilderPlugin.getResourceString("path-overlaps-with-output"));
          }
        }
      }
    }
    catch (JavaModelException jme)
    {
      LoggingService.logException(XMLBeansBuilderPlugin.getDefault(),
                                jme);
    }

    return OK_STATUS;
  }

  /**
   * A null message maps to OK_STATUS, not to an error.
   */
  private static IStatus getStatus(String msg)
  {
    if (msg == null)
    {
      return OK_STATUS;
    }

    return new Status(IStatus.ERROR, XMLBeansBuilderPlugin.PLUGIN_ID, 0, msg, null);
  }

  /**
   * True when the path lies on, or contains, a source or library entry. Entries equal to the gen
   * root or gen-class root in prefs are skipped.
   */
  private static boolean isOnJavaPath(
      IClasspathEntry[] classpath, IPath path, XMLBeansPrefs prefs)
  {
    // Only check the source and library entries, skipping the gen-root
    // and gen-class root.

    for (IClasspathEntry entry : classpath)
    {
      if ((entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) ||
          (entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY))
      {
        if (( prefs == null ) ||
            ( (!entry.getPath().equals(prefs.getGenRoot())) &&
                (!entry.getPath().equals(prefs.getGenClassRoot())) ) )
        {
          if (BuilderPathPrefs.isOnClasspath(entry, path, true))
          {
            return true;
          }
          // Also reject a path that contains a classpath entry.
          if (path.isPrefixOf(entry.getPath()))
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * The project default output comes first, then each source entry's own output. The list may hold
   * duplicates.
   */
  private static List<IPath> getOutputPaths(IPath outputPath,
          IClasspathEntry[] classpath)
  {
    List<IPath> outputDirs = new ArrayList<IPath>();

    if (outputPath != null)
    {
      outputDirs.add(outputPath);
    }

    for (IClasspathEntry entry : classpath)
    {
      if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE)
      {
        IPath output = entry.getOutputLocation();

        if (output != null)
        {
          outputDirs.add(output);
        }
      }
    }

    return outputDirs;
  }
}
