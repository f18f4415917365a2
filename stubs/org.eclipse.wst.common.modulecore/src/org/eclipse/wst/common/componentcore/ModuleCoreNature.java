// Stand-in for WTP's module-core nature (not served by any registry here): it marks a project as
// having a component; ComponentCore keeps the component's links.
package org.eclipse.wst.common.componentcore;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class ModuleCoreNature implements IProjectNature
{
  private IProject fProject;

  public void configure()
  {
    // the component file is written when the first link is made
  }

  public void deconfigure()
  {
    // the component file stays with the project
  }

  public IProject getProject()
  {
    return fProject;
  }

  public void setProject(IProject project)
  {
    fProject = project;
  }
}
