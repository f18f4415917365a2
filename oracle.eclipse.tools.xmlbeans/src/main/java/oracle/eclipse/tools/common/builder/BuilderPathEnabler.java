/*
 * Installs and uninstalls a builder on a project. addBuilder adds the build command once, either
 * last or just before the Java builder, then applies the class path entries, creates the folders
 * and calls the subclass hook. removeBuilder drops every command with the builder id, turns each
 * source, library and container entry into a change item and calls the removal hook. Subclasses
 * supply the id, the placement and the three kinds of path changes as BuildPathInfo items, which
 * modifyClasspath applies to a copy of the raw class path and writes back only when something
 * changed.
 */
package oracle.eclipse.tools.common.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Adds a builder to a Java project, with the source, library and container entries it needs on
 * the class path and the folders it writes to, and takes them away again.
 */
public abstract class BuilderPathEnabler
{
  protected static final BuilderUtils.BuildPathInfo[] EMPTY_BUILD_PATHS = new BuilderUtils.BuildPathInfo[0];

  public void addBuilder(IProject project, IBuilderPrefs prefs, IProgressMonitor monitor) throws CoreException
  {
    IProjectDescription description = project.getDescription();
    List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(description.getBuildSpec()));
    // The command is added only when it is missing, but the class path update, the folder creation
    // and the hook below run on every call.
    if (!BuilderUtils.hasBuilder(project, getBuilderID()))
    {
      ICommand command = description.newCommand();
      command.setBuilderName(getBuilderID());
      // Defaults to the end of the build spec. When the builder must come first, it takes the
      // index of the first Java builder: with a spec of the Java builder followed by one other
      // builder, the index is 0. Without a Java builder it stays at the end.
      int index = commands.size();
      if (beforeJavaBuilder())
        for (int i = 0; i < commands.size(); i++)
          if (commands.get(i).getBuilderName().equals(JavaCore.BUILDER_ID))
          {
            index = i;
            break;
          }
      commands.add(index, command);
      description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
      project.setDescription(description, monitor);
    }
    updateBuilder(project, null, prefs, monitor);
    createDirs(project, prefs);
    builderAdded(project, prefs);
  }

  public void removeBuilder(IProject project, IBuilderPrefs prefs, IProgressMonitor monitor) throws CoreException
  {
    IProjectDescription description = project.getDescription();
    List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(description.getBuildSpec()));
    // Removes every command with this id, not just the first, and writes the description only if
    // at least one was found.
    if (commands.removeIf(command -> command.getBuilderName().equals(getBuilderID())))
    {
      description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
      project.setDescription(description, monitor);
    }
    // prefs must be a BuilderPathPrefs, or this cast throws a ClassCastException.
    BuilderPathPrefs pathPrefs = (BuilderPathPrefs) prefs;
    List<BuilderUtils.BuildPathInfo> removals = new ArrayList<BuilderUtils.BuildPathInfo>();
    // The entries computed for the current prefs, with no old prefs, are each rebuilt with null as
    // the first argument and the same new path and kind before the list is applied.
    for (BuilderUtils.BuildPathInfo[] infos : new BuilderUtils.BuildPathInfo[][] {
        getSourcePaths(project, pathPrefs, null), getLibraryPaths(project, pathPrefs, null),
        getContainerPaths(project, pathPrefs, null) })
      for (BuilderUtils.BuildPathInfo info : infos)
        removals.add(new BuilderUtils.BuildPathInfo(null, info.getNewPath(), info.getKind()));
    modifyClasspath(project, removals, monitor);
    builderRemoved(project, prefs);
  }

  /**
   * Applies the builder's class path entries for newPrefs, replacing those of oldPrefs (null when
   * the builder is first added).
   */
  public void updateBuilder(IProject project, IBuilderPrefs oldPrefs, IBuilderPrefs newPrefs,
                            IProgressMonitor monitor) throws CoreException
  {
    // Casting null is allowed, and addBuilder passes null as oldPrefs.
    BuilderPathPrefs oldPathPrefs = (BuilderPathPrefs) oldPrefs;
    BuilderPathPrefs newPathPrefs = (BuilderPathPrefs) newPrefs;
    List<BuilderUtils.BuildPathInfo> changes = new ArrayList<BuilderUtils.BuildPathInfo>();
    // Changes are applied in order: source, then library, then container.
    changes.addAll(Arrays.asList(getSourcePaths(project, newPathPrefs, oldPathPrefs)));
    changes.addAll(Arrays.asList(getLibraryPaths(project, newPathPrefs, oldPathPrefs)));
    changes.addAll(Arrays.asList(getContainerPaths(project, newPathPrefs, oldPathPrefs)));
    modifyClasspath(project, changes, monitor);
  }

  private void modifyClasspath(IProject project, List<BuilderUtils.BuildPathInfo> changes,
                               IProgressMonitor monitor) throws CoreException
  {
    IJavaProject javaProject = JavaCore.create(project);
    // Works on a copy of the raw class path; modifyEntry edits the list and reports whether it
    // changed anything.
    List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>(Arrays.asList(javaProject.getRawClasspath()));
    boolean changed = false;
    for (BuilderUtils.BuildPathInfo info : changes)
      changed |= BuilderUtils.modifyEntry(classpath, info);
    // The raw class path is written back only when at least one entry changed.
    if (changed)
      javaProject.setRawClasspath(classpath.toArray(new IClasspathEntry[classpath.size()]), monitor);
  }

  /**
   * Called after the builder and its entries were removed; subclasses take away what else they
   * set up.
   */
  protected void builderRemoved(IProject project, IBuilderPrefs prefs) throws CoreException
  {
  }

  protected abstract void builderAdded(IProject project, IBuilderPrefs prefs) throws CoreException;

  public abstract boolean createDirs(IProject project, IBuilderPrefs prefs) throws CoreException;

  protected abstract String getBuilderID();

  /**
   * True places the command before the first Java builder, and false appends it.
   */
  protected abstract boolean beforeJavaBuilder();

  protected abstract BuilderUtils.BuildPathInfo[] getSourcePaths(IProject project, BuilderPathPrefs newPrefs,
                                                                 BuilderPathPrefs oldPrefs);

  protected abstract BuilderUtils.BuildPathInfo[] getLibraryPaths(IProject project, BuilderPathPrefs newPrefs,
                                                                  BuilderPathPrefs oldPrefs);

  protected abstract BuilderUtils.BuildPathInfo[] getContainerPaths(IProject project, BuilderPathPrefs newPrefs,
                                                                    BuilderPathPrefs oldPrefs);
}
