package oracle.eclipse.tools.common.builder;

import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Visits every resource of the project during a full build.
 */
public interface IFullBuilder extends IResourceVisitor
{
  String getBeginResource();

  int getProgressSize();

  void preTraversal(IProgressMonitor monitor) throws CoreException;

  void postTraversal() throws CoreException;
}
