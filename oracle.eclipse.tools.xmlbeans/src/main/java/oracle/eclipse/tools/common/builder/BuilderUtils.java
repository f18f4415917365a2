/*
 * Static helpers that read and edit a project's build spec and a list of raw Java class path
 * entries. hasBuilder and replaceBuilder work on the ICommand array taken from the project
 * description, and replaceBuilder writes the description back only when some command matched.
 * modifyEntry applies a BuildPathInfo to a mutable entry list: it removes entries that match the
 * old path and kind, then appends one made by createEntry for the new path.
 */
package oracle.eclipse.tools.common.builder;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

public final class BuilderUtils
{
  /**
   * A class path change: the entry of the given kind at oldPath goes, one at newPath comes. Either
   * path may be null.
   */
  public static final class BuildPathInfo
  {
    private final IPath fNewPath;
    private final IPath fOldPath;
    private final int fKind;
    private final boolean fExported;

    public BuildPathInfo(IPath newPath, IPath oldPath, int kind)
    {
      this(newPath, oldPath, kind, false);
    }

    public BuildPathInfo(IPath newPath, IPath oldPath, int kind, boolean exported)
    {
      fNewPath = newPath;
      fOldPath = oldPath;
      fKind = kind;
      fExported = exported;
    }

    public IPath getNewPath()
    {
      return fNewPath;
    }

    public IPath getOldPath()
    {
      return fOldPath;
    }

    public int getKind()
    {
      return fKind;
    }

    /**
     * The kind picks the factory. A source entry ignores fExported, and any kind other than source
     * or library, such as CPE_PROJECT, becomes a container entry. modifyEntry calls this only when
     * the new path is not null.
     */
    IClasspathEntry createEntry()
    {
      switch (fKind)
      {
        case IClasspathEntry.CPE_SOURCE:
          return JavaCore.newSourceEntry(fNewPath);
        case IClasspathEntry.CPE_LIBRARY:
          return JavaCore.newLibraryEntry(fNewPath, null, null, fExported);
        default:
          return JavaCore.newContainerEntry(fNewPath, fExported);
      }
    }
  }

  public static boolean hasBuilder(IProject project, String builderId) throws CoreException
  {
    // Builder ids are compared exactly, against a build spec read fresh from the description on
    // each call.
    for (ICommand command : project.getDescription().getBuildSpec())
      if (command.getBuilderName().equals(builderId))
        return true;
    return false;
  }

  /**
   * Renames the builder in the build spec, keeping its place and arguments.
   */
  public static void replaceBuilder(IProject project, String oldBuilderId, String newBuilderId) throws CoreException
  {
    IProjectDescription description = project.getDescription();
    ICommand[] commands = description.getBuildSpec();
    boolean changed = false;
    for (ICommand command : commands)
    {
      if (command.getBuilderName().equals(oldBuilderId))
      {
        // Every command with the old id is renamed, not just the first. Its arguments and position
        // stay because the command object is edited in place.
        command.setBuilderName(newBuilderId);
        changed = true;
      }
    }
    if (changed)
    {
      // The renamed commands reach the project only when the spec and the description are set
      // back. Nothing is written when no command matched.
      description.setBuildSpec(commands);
      project.setDescription(description, null);
    }
  }

  /**
   * Removes the old path's entry of that kind and adds one for the new path if none is there.
   *
   * @return true when the list changed
   */
  public static boolean modifyEntry(List<IClasspathEntry> classpath, BuildPathInfo info)
  {
    boolean changed = false;
    // When the old and new paths are equal, nothing is removed, so an unchanged entry keeps its
    // place and attributes. For example, with old = new = /p/src and that entry present, removal
    // is skipped, the second loop finds the entry and the method returns false.
    if (info.getOldPath() != null && !info.getOldPath().equals(info.getNewPath()))
    {
      for (Iterator<IClasspathEntry> iterator = classpath.iterator(); iterator.hasNext();)
      {
        IClasspathEntry entry = iterator.next();
        // Each matching entry is removed through the iterator, so the list is not changed behind
        // the loop.
        if (entry.getEntryKind() == info.getKind() && entry.getPath().equals(info.getOldPath()))
        {
          iterator.remove();
          changed = true;
        }
      }
    }
    if (info.getNewPath() != null)
    {
      // An entry of the same kind with the new path counts as a duplicate: nothing is added, and
      // the result reflects only the removal. With old /p/a, new /p/b and both present, /p/a goes,
      // /p/b is found, and the method returns true.
      for (IClasspathEntry entry : classpath)
        if (entry.getEntryKind() == info.getKind() && entry.getPath().equals(info.getNewPath()))
          return changed;
      // The new entry goes at the end of the list, not where the old one stood.
      classpath.add(info.createEntry());
      changed = true;
    }
    return changed;
  }
}
