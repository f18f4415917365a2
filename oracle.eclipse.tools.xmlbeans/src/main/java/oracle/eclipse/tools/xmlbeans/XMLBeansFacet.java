package oracle.eclipse.tools.xmlbeans;

import java.util.Iterator;

import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.common.util.wtp.FacetedProjectMetadata;
import oracle.eclipse.tools.common.util.wtp.WtpProjectUtil;
import oracle.eclipse.tools.xmlbeans.lib.IXMLBeansLibConstants;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * This class manages the XMLBeans Facet.
 */
public final class XMLBeansFacet
{
  /**
   * The id of of the xmlbeans facet
   */
  public static final String ID = "workshop.xmlbeans"; //$NON-NLS-1$

  /**
   * The facet for xmlbeans. If this facet isn't installed on a project the
   * project doesn't require xmlbeans.
   */
  public static final IProjectFacet FACET = ProjectFacetsManager.getProjectFacet(ID);

  /**
   * The 2_0 version of the XMLBeans spec.
   */
  public static final String VERSION_2_0 = "2.0"; 
  
  /**
   * The version 2_1 of the XMLBeans spec
   */
  public static final String VERSION_2_1 = "2.1"; //$NON-NLS-1$

  /**
   * The version 2.2 of the XMLBeans spec
   */
  public static final String VERSION_2_2 = "2.2"; //$NON-NLS-1$
  /**
   * The version 2.3 of the XMLBeans spec
   */
  public static final String VERSION_2_3 = "2.3"; //$NON-NLS-1$
  


  /**
   * Returns true if the xmlbeans facet is installed on the passed in project
   * 
   * @param project
   *          The project to check for the xmlbeans facet.
   * @return True if the project has the xmlbeans facet installed, false
   *         otherwise.
   */
  public static boolean
  isInstalled(IProject project)
  {
    return WtpProjectUtil.hasProjectFacet(project, FACET);
  }
  
  /**
   * The is2xInstalled checks compare the recorded facet version as an exact string. A project
   * without the facet returns false from all of them.
   */
  public static boolean
  is20Installed(IProject project)
  {
    return hasVersion(project, VERSION_2_0);
  }
  public static boolean
  is21Installed(IProject project)
  {
    return hasVersion(project, VERSION_2_1);
  }
  public static boolean
  is22Installed(IProject project)
  {
    return hasVersion(project, VERSION_2_2);
  }
  
  public static boolean
  is23Installed(IProject project)
  {
    return hasVersion(project, VERSION_2_3);
  }
  

  
  public static String getInstalledVersion(IProject project) 
  {
    // Returns null for non-faceted projects, for metadata that cannot be read (which is logged),
    // and when the XMLBeans facet is not installed.
    if(!FacetedProjectMetadata.isFacetedProject(project)) return null;
    FacetedProjectMetadata md;
    try
    {
      md = new FacetedProjectMetadata(project);
    }
    catch (CoreException ce) 
    {
      LoggingService.logException( XMLBeansBuilderPlugin.PLUGIN_ID,ce);
      return null;
    }    
    // Find the xmlbeans facet in the project metadata
    for(Iterator iterator = md.getInstalledFacets().iterator(); iterator.hasNext();)
    {
      FacetedProjectMetadata.InstalledFacet ifacet = (FacetedProjectMetadata.InstalledFacet)iterator.next();
      // The version of the first XMLBeans facet entry found is returned.
      if(ifacet.getFacetId().equals(XMLBeansFacet.ID)) return ifacet.getVersion();
    }
    return null;
  }
  
  private static boolean
  hasVersion(IProject project,String version)
  {
    
    String installedVersion  = getInstalledVersion(project);
    if(installedVersion == null) return false;
    if(installedVersion.equals(version)) return true;
    return false;
  }
  
  /**
   * True only when the entry is the XMLBeans facet and its version string equals the given one
   * exactly.
   */
  public static boolean checkFacetVersion(FacetedProjectMetadata.InstalledFacet ifacet,String version)
  {
    if(ifacet.getFacetId().equals(ID))
      if(ifacet.getVersion().equals(version)) return true;
    return false;
  }
  

  
  public static String
  getLibraryBundleID(IProject project)
  {
    if ((project != null) && FacetedProjectMetadata.isFacetedProject(project) && XMLBeansFacet.isInstalled(project))
    {
      // 2.0 and 2.1 share the v21 bundle, matching VERSION_BUNDLES in the class loader factory. A
      // null project, a non-faceted project, a missing facet, or an unrecognised version all fall
      // through to v23.
      if (is21Installed(project)  || is20Installed(project))
        return IXMLBeansLibConstants.V21_XBEANS_BUNDLE_ID;
      if(is22Installed(project))
        return IXMLBeansLibConstants.V22_XBEANS_BUNDLE_ID;
      if(is23Installed(project))
        return IXMLBeansLibConstants.V23_XBEANS_BUNDLE_ID;
    }
    return IXMLBeansLibConstants.V23_XBEANS_BUNDLE_ID;
  }
  
}
