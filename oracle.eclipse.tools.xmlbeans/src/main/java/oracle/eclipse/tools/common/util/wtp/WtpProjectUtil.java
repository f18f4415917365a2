/*
 * Answers whether an Eclipse project carries a given facet through the WTP facet framework.
 * isDynamicWebProject first confirms that the "jst.web" facet is defined, then delegates to
 * hasProjectFacet, which wraps the project as a faceted project and asks it.
 */
package oracle.eclipse.tools.common.util.wtp;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

public final class WtpProjectUtil
{
  private static final String WEB_FACET = "jst.web";

  /**
   * @return true when the faceted project has the facet; false for a project that is not faceted
   */
  public static boolean hasProjectFacet(IProject project, IProjectFacet facet)
  {
    try
    {
      IFacetedProject fproj = ProjectFacetsManager.create(project);
      return fproj != null && fproj.hasProjectFacet(facet);
    }
    catch (CoreException ce)
    {
      // A CoreException from wrapping the project counts as not having the facet, so callers never
      // see the exception.
      return false;
    }
  }

  public static boolean isDynamicWebProject(IProject project)
  {
    // The definition check comes first because getProjectFacet throws for an undefined facet id.
    return ProjectFacetsManager.isProjectFacetDefined(WEB_FACET)
        && hasProjectFacet(project, ProjectFacetsManager.getProjectFacet(WEB_FACET));
  }
}
