/*
 * Drives an Eclipse incremental builder through helpers that the subclass supplies. build does a
 * full traversal of the project when a full build is asked for or no delta is available, and
 * otherwise walks the delta. Both paths run preTraversal, then the visit, then postTraversal,
 * inside a monitor task that is closed even on failure. Each helper is created on first use and
 * cached in a field, and clearHelpers drops all of them except the preferences so they are rebuilt
 * on next use.
 */
package oracle.eclipse.tools.common.builder;

import java.util.Map;

import oracle.eclipse.tools.common.util.ProgressMonitorUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A project builder made of helpers: preferences, state, a cleaner, a full and an incremental
 * builder, each created lazily by the subclass. A null monitor is allowed everywhere.
 */
public abstract class AbstractBuilder extends IncrementalProjectBuilder
{
  private IBuilderPrefs fPrefs;
  private IBuilderState fState;
  private ICleaner fCleaner;
  private IFullBuilder fFullBuilder;
  private IIncrementalBuilder fIncrementalBuilder;

  @Override
  protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException
  {
    IProject project = getProject();
    // A project that is closed or does not exist is skipped; returning null requests no deltas of
    // other projects.
    if (!isAccessible(project))
      return null;
    // getDelta returns null when the builder has no earlier state, as on a first build, so that
    // case also falls back to a full build.
    IResourceDelta delta = kind == FULL_BUILD ? null : getDelta(project);
    if (delta == null)
      fullBuild(monitor);
    else
      incrementalBuild(delta, monitor);
    return null;
  }

  @Override
  protected void clean(IProgressMonitor monitor) throws CoreException
  {
    getCleaner().clean(monitor);
  }

  public void fullBuild(IProgressMonitor monitor) throws CoreException
  {
    IFullBuilder builder = getFullBuilder();
    // The builder supplies the task name and the total work, so its progress units match the work
    // it reports.
    ProgressMonitorUtil.beginTask(monitor, builder.getBeginResource(), builder.getProgressSize());
    try
    {
      builder.preTraversal(monitor);
      getProject().accept(builder);
      builder.postTraversal();
    }
    finally
    {
      // done runs even when preTraversal or the visit throws; postTraversal is skipped in that
      // case.
      ProgressMonitorUtil.done(monitor);
    }
  }

  public void incrementalBuild(IResourceDelta delta, IProgressMonitor monitor) throws CoreException
  {
    IIncrementalBuilder builder = getIncrementalBuilder();
    ProgressMonitorUtil.beginTask(monitor, builder.getBeginResource(), builder.getProgressSize());
    try
    {
      builder.preTraversal(monitor);
      // Only the changed resources in the delta are visited, between preTraversal and
      // postTraversal.
      delta.accept(builder);
      builder.postTraversal();
    }
    finally
    {
      ProgressMonitorUtil.done(monitor);
    }
  }

  protected boolean isAccessible(IProject project)
  {
    return project.exists() && project.isOpen();
  }

  public IBuilderPrefs getPrefs()
  {
    // Created on first use and never reset afterwards, not even by clearHelpers.
    if (fPrefs == null)
      fPrefs = createBuilderPrefs();
    return fPrefs;
  }

  public IBuilderState getState()
  {
    if (fState == null)
      fState = createBuilderState();
    return fState;
  }

  public ICleaner getCleaner()
  {
    if (fCleaner == null)
      fCleaner = createCleaner();
    return fCleaner;
  }

  protected IFullBuilder getFullBuilder()
  {
    if (fFullBuilder == null)
      fFullBuilder = createFullBuilder();
    return fFullBuilder;
  }

  protected IIncrementalBuilder getIncrementalBuilder()
  {
    if (fIncrementalBuilder == null)
      fIncrementalBuilder = createIncrementalBuilder();
    return fIncrementalBuilder;
  }

  /**
   * Drops the state, the cleaner and the full and incremental builders; the next use creates them
   * again.
   */
  public void clearHelpers()
  {
    fState = null;
    fCleaner = null;
    fFullBuilder = null;
    fIncrementalBuilder = null;
  }

  protected abstract IBuilderPrefs createBuilderPrefs();

  protected abstract IBuilderState createBuilderState();

  protected abstract ICleaner createCleaner();

  protected abstract IFullBuilder createFullBuilder();

  protected abstract IIncrementalBuilder createIncrementalBuilder();
}
