/*
 * Identifies the XMLBeans builder facet by id, and checks whether a project has that facet or
 * whether an installed-facet record matches it at a given version.
 */
package oracle.eclipse.tools.xmlbeans;

import oracle.eclipse.tools.common.util.wtp.FacetedProjectMetadata;
import oracle.eclipse.tools.common.util.wtp.WtpProjectUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

public final class XMLBeansBuilderFacet
{
  public static final String ID = "workshop.xmlbeans.builder";

  /**
   * Looked up once, when the class loads.
   */
  public static final IProjectFacet FACET = ProjectFacetsManager.getProjectFacet(ID);

  public static final String VERSION_2_0 = "2.0";
  public static final String VERSION_2_2 = "2.2";

  public static boolean isInstalled(IProject project)
  {
    return WtpProjectUtil.hasProjectFacet(project, FACET);
  }

  public static boolean checkFacetVersion(FacetedProjectMetadata.InstalledFacet ifacet, String version)
  {
    // Both comparisons are exact string matches, so version "2.2" does not match "2.2.0".
    if ( ifacet.getFacetId().equals( ID ) && ifacet.getVersion().equals( version ))
    {
      return true;
    }

    return false;
  }
}
