/*
 * Drives a class path upgrade from two hooks: check(javaProject, entry) picks entries, and
 * execute(javaProject, classpath, index) rewrites one slot of an array. The project-level check is
 * true when any raw entry qualifies. Execute works on a copy of the raw class path and sets it
 * back once, only if at least one entry was rewritten.
 */
package oracle.eclipse.tools.common.upgrade;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Upgrades the raw class path entries that check(javaProject, entry) picks, in .classpath.
 */
public abstract class AbstractClasspathUpgradeParticipant extends AbstractProjectUpgradeParticipant
{
  public boolean check(IProject project) throws CoreException
  {
    // Projects without the Java nature are rejected before JavaCore.create, so they never qualify.
    if (!project.hasNature(JavaCore.NATURE_ID))
      return false;
    IJavaProject javaProject = JavaCore.create(project);
    for (IClasspathEntry entry : javaProject.getRawClasspath())
      if (check(javaProject, entry))
        return true;
    return false;
  }

  protected void prepare(IProject project, Set<Action> actions)
  {
    actions.add(new Action(Action.Type.EDIT, project.getFile(".classpath")));
  }

  public void execute(IProject project, IProgressMonitor monitor) throws CoreException
  {
    IJavaProject javaProject = JavaCore.create(project);
    // The array is cloned so that writes by execute go to this copy, not to the array
    // getRawClasspath returned. Changes reach the project only through setRawClasspath.
    IClasspathEntry[] classpath = javaProject.getRawClasspath().clone();
    boolean changed = false;
    for (int i = 0; i < classpath.length; i++)
    {
      if (check(javaProject, classpath[i]))
      {
        execute(javaProject, classpath, i);
        changed = true;
      }
    }
    if (changed)
      javaProject.setRawClasspath(classpath, monitor);
  }

  protected abstract boolean check(IJavaProject javaProject, IClasspathEntry entry) throws CoreException;

  protected abstract void execute(IJavaProject javaProject, IClasspathEntry[] classpath, int index)
      throws CoreException;
}
