/*
 * Holds a builder's settings in one preference node and its own source path list in the project
 * file .settings/<node>.sourcepaths, one path per line. Paths under the project are stored
 * relative to it and read back as workspace-full paths, so callers see full paths. load reads the
 * flag, the paths and the subclass data. save writes the paths file and the subclass data, flushes
 * the node, and returns false instead of throwing. Without a project, path values stay exactly as
 * stored and the paths file is neither read nor written.
 */
package oracle.eclipse.tools.common.builder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Builder preferences kept in a preference node, plus the builder's own source paths, kept in a
 * file of the project. Paths are stored relative to the project and read back as workspace-full
 * paths; without a project (default scope) they stay relative.
 */
public abstract class BuilderPathPrefs implements IBuilderPrefs
{
  public static final String DEFAULT_OUTPUT_PREF = "default_output";
  public static final String USE_JAVA_SRC_PATHS_PREF = "use_java_src_paths";

  /**
   * Null when the object is built from a scope alone.
   */
  protected IProject fProject;
  protected IEclipsePreferences fPrefsNode;
  protected ScopedPreferenceStore fPrefsStore;
  private final String fNodeName;
  /**
   * The loaded source entries, handed out for callers to change and written out by save.
   */
  private final List<IClasspathEntry> fSourcePaths = new ArrayList<IClasspathEntry>();
  private boolean fUseJavaSrcPaths;

  protected BuilderPathPrefs(String nodeName, IScopeContext scopeContext)
  {
    fNodeName = nodeName;
    fPrefsNode = scopeContext.getNode(nodeName);
    fPrefsStore = new ScopedPreferenceStore(scopeContext, nodeName);
    // Read here as well as in load, so useJavaSrcPaths has a value before load is called, with
    // true when unset; the source paths stay empty until load.
    fUseJavaSrcPaths = fPrefsNode.getBoolean(USE_JAVA_SRC_PATHS_PREF, true);
  }

  protected BuilderPathPrefs(IProject project, String nodeName)
  {
    this(nodeName, new ProjectScope(project));
    fProject = project;
  }

  public IEclipsePreferences getPrefsNode()
  {
    return fPrefsNode;
  }

  public IProject getProject()
  {
    return fProject;
  }

  public IJavaProject getJavaProject()
  {
    return JavaCore.create(fProject);
  }

  /**
   * Reads the node's settings and the source paths; they stay as read if the node is removed.
   */
  public void load()
  {
    fUseJavaSrcPaths = fPrefsNode.getBoolean(USE_JAVA_SRC_PATHS_PREF, true);
    readSourcePaths();
    loadSubclassData();
  }

  /**
   * Writes the source paths file and the preference node.
   *
   * @return false when either could not be written (the failure is logged)
   */
  public boolean save()
  {
    try
    {
      // Without a project only the subclass data and the node are saved.
      if (fProject != null)
        writeSourcePaths();
      // The subclass result is the return value; the node is flushed after it either way, and an
      // exception from either step gives false.
      boolean saved = saveSubclassData();
      fPrefsNode.flush();
      return saved;
    }
    catch (CoreException | BackingStoreException e)
    {
      LoggingService.logException(FrameworkUtil.getBundle(getClass()).getSymbolicName(), e);
      return false;
    }
  }

  /**
   * Keeps the loaded source paths current when the stored ones change.
   */
  public void trackSourcePathUpdates()
  {
    // There is nothing to watch without a project.
    if (fProject == null)
      return;
    // Each call registers a new listener, which no field keeps, for every later change to the
    // workspace.
    ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener()
    {
      public void resourceChanged(IResourceChangeEvent event)
      {
        // Rereads the list when the delta touches the paths file, whether it was added, changed or
        // removed; a removed file leaves the list empty.
        if (event.getDelta() != null && event.getDelta().findMember(getSourcePathsFile().getFullPath()) != null)
          readSourcePaths();
      }
    }, IResourceChangeEvent.POST_CHANGE);
  }

  public IFile getSourcePathsFile()
  {
    // For node a.b the file is .settings/a.b.sourcepaths in the project; this needs a project.
    return fProject.getFile(".settings/" + fNodeName + ".sourcepaths");
  }

  /**
   * The builder's own source paths; the list may be changed, and save keeps it.
   */
  public List<IClasspathEntry> getSourcePaths()
  {
    return fSourcePaths;
  }

  public List<IClasspathEntry> getJavaSourcePaths() throws IllegalStateException
  {
    List<IClasspathEntry> paths = new ArrayList<IClasspathEntry>();
    // Without a project this throws, and a JavaModelException is also wrapped, so callers only see
    // IllegalStateException.
    if (fProject == null)
      throw new IllegalStateException("No project for the Java source paths");
    try
    {
      for (IClasspathEntry entry : getJavaProject().getRawClasspath())
        if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE)
          paths.add(entry);
    }
    catch (JavaModelException e)
    {
      throw new IllegalStateException(e);
    }
    return paths;
  }

  public boolean useJavaSrcPaths()
  {
    return fUseJavaSrcPaths;
  }

  public IPath getDefaultOutput()
  {
    return getPathFromPref(DEFAULT_OUTPUT_PREF, getOutputDefault());
  }

  public IPath getPathFromPref(String key, String defaultValue)
  {
    // Relative values are anchored at the project: in project p, gen becomes /p/gen, while an
    // absolute /q/gen is left as it is.
    IPath path = new Path(fPrefsNode.get(key, defaultValue));
    if (fProject != null && !path.isAbsolute())
      return fProject.getFullPath().append(path);
    return path;
  }

  public void setPrefFromPath(String key, IPath path)
  {
    // The reverse of getPathFromPref: in project p, /p/gen is stored as gen, and a path outside
    // the project is stored whole.
    if (fProject != null && fProject.getFullPath().isPrefixOf(path))
      path = path.removeFirstSegments(1);
    fPrefsNode.put(key, path.toPortableString());
  }

  /**
   * @return the project for a one-segment path, else the folder at the workspace-full path
   */
  public IContainer getContainerForPath(IPath path)
  {
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    // A one-segment full path can only name a project, and getFolder needs at least two segments.
    if (path.segmentCount() == 1)
      return root.getProject(path.segment(0));
    return root.getFolder(path);
  }

  public boolean isOnSourcePath(IResource resource)
  {
    // Checks the paths the subclass says are in use, and counts the entry's folder itself as well
    // as anything under it.
    for (IClasspathEntry entry : getSourcePathsInUse())
      if (isOnPath(entry.getPath(), resource.getFullPath()))
        return true;
    return false;
  }

  protected boolean isOnJavaBuildPath(IResource resource)
  {
    for (IClasspathEntry entry : getJavaSourcePaths())
      if (isOnPath(entry.getPath(), resource.getFullPath()))
        return true;
    return false;
  }

  public static boolean isOnPath(IPath root, IPath path)
  {
    // Compares whole segments, so /p/src contains /p/src/a but not /p/src2.
    return root.isPrefixOf(path);
  }

  /**
   * @param nested true when a path below the entry counts as on it, false when only the entry's
   *          own path does
   */
  public static boolean isOnClasspath(IClasspathEntry entry, IPath path, boolean nested)
  {
    // With nested false only an exact match counts: /p/src is on entry /p/src, but /p/src/a is
    // not.
    return nested ? isOnPath(entry.getPath(), path) : entry.getPath().equals(path);
  }

  public abstract List<IClasspathEntry> getSourcePathsInUse() throws IllegalStateException;

  protected abstract String getOutputDefault();

  public abstract void loadSubclassData();

  public abstract boolean saveSubclassData();

  private void readSourcePaths()
  {
    // Cleared first, so a missing file leaves the list empty; if reading fails partway, the lines
    // read before the failure stay.
    fSourcePaths.clear();
    if (fProject == null || !getSourcePathsFile().exists())
      return;
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(getSourcePathsFile().getContents(true), StandardCharsets.UTF_8)))
    {
      for (String line = reader.readLine(); line != null; line = reader.readLine())
        if (line.trim().length() > 0)
          fSourcePaths.add(JavaCore.newSourceEntry(getPathFromLine(line.trim())));
    }
    catch (CoreException | IOException e)
    {
      LoggingService.logException(FrameworkUtil.getBundle(getClass()).getSymbolicName(), e);
    }
  }

  private IPath getPathFromLine(String line)
  {
    IPath path = new Path(line);
    // Absolute lines are already workspace-full paths; relative lines get the project's path in
    // front.
    return path.isAbsolute() ? path : fProject.getFullPath().append(path);
  }

  private void writeSourcePaths() throws CoreException
  {
    StringBuilder content = new StringBuilder();
    for (IClasspathEntry entry : fSourcePaths)
    {
      IPath path = entry.getPath();
      // Paths under the project lose their first segment, the project name, so /p/src is written
      // as src.
      if (fProject.getFullPath().isPrefixOf(path))
        path = path.removeFirstSegments(1);
      content.append(path.toPortableString()).append('\n');
    }
    IFile file = getSourcePathsFile();
    ByteArrayInputStream in = new ByteArrayInputStream(content.toString().getBytes(StandardCharsets.UTF_8));
    // An existing file is overwritten with FORCE; otherwise the parent folder is created if needed
    // and then the file.
    if (file.exists())
      file.setContents(in, IResource.FORCE, null);
    else
    {
      // The parent is the .settings folder under the project, so the cast to IFolder holds.
      if (!file.getParent().exists())
        ((IFolder) file.getParent()).create(true, true, null);
      file.create(in, true, null);
    }
  }
}
