package oracle.eclipse.tools.common.builder;

import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Visits the changed resources of the project during an incremental build.
 */
public interface IIncrementalBuilder extends IResourceDeltaVisitor
{
  String getBeginResource();

  int getProgressSize();

  void preTraversal(IProgressMonitor monitor) throws CoreException;

  void postTraversal() throws CoreException;
}
