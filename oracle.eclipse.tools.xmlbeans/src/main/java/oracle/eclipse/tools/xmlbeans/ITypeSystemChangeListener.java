/*
 * Callback that is told which project's schema type system has changed.
 */
package oracle.eclipse.tools.xmlbeans;

import org.eclipse.core.resources.IProject;

public interface ITypeSystemChangeListener
{
  public void typeSystemChanged(IProject project);
}
