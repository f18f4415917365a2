package oracle.eclipse.tools.common.builder;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Removes what a builder produced.
 */
public interface ICleaner
{
  /** The task name shown while cleaning. */
  String getBeginResource();

  int getProgressSize();

  void clean(IProgressMonitor monitor) throws CoreException;
}
