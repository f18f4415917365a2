// Stand-in for WTP's component core (not served by any registry here): the members this plug-in calls.
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A folder of the deployed module, at a runtime path such as "/" or "/WEB-INF/classes".
 */
public interface IVirtualFolder
{
  IVirtualFolder getFolder(String path);

  /** Maps the project-relative folder at aProjectRelativeLocation to this runtime path. */
  void createLink(IPath aProjectRelativeLocation, int updateFlags, IProgressMonitor monitor) throws CoreException;

  void removeLink(IPath aProjectRelativeLocation, int updateFlags, IProgressMonitor monitor) throws CoreException;

  /** The workspace folder mapped to this runtime path: the first link, or the root's folder below. */
  IContainer getUnderlyingFolder();
}
