package oracle.eclipse.tools.xmlbeans.lib;

import oracle.eclipse.tools.common.util.ProgressMonitorUtil;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansFacet;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansBuilder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * Facet version change step: swaps the classpath container of the installed version for that of
 * the new one.
 */
public final class XMLBeansFacetVersionChangeDelegate implements IDelegate
{
  /*
   * The classpath container of the installed version is removed before the
   * container of the new version is added.
   */
  @Override
  public void execute( final IProject project,
                       final IProjectFacetVersion fv,
                       final Object config,
                       final IProgressMonitor pm )
  throws CoreException
  {
    ProgressMonitorUtil.beginTask( pm, "", 1 );

    IJavaProject javaProject = null;
    
    if ( !project.hasNature( JavaCore.NATURE_ID ) ||
         ( javaProject = JavaCore.create(project) ) == null )
    {
      throw new CoreException( new Status( IStatus.ERROR,
                                           XMLBeansBuilderPlugin.PLUGIN_ID,
                                           0,
                                           XMLBeansBuilderPlugin.getResourceString(
                                             "not-java-project" ),
                                           null ) );
    }

    try
    {
      // For the 2.0, 2.1, 2.2 and 2.3 targets, installed must not be null or equals() throws.
      final String installed = XMLBeansFacet.getInstalledVersion( project );
      final String versionToChangeTo = fv.getVersionString();

      String versionToUninstall = installed;

      // 2.0 and 2.1 use the same container, so changing between 2.0 and 2.1 leaves the classpath
      // as it is.
      if ( versionToChangeTo.equals( XMLBeansFacet.VERSION_2_1 ) || versionToChangeTo.equals( XMLBeansFacet.VERSION_2_0 ) )
      {
        if ( installed.equals( XMLBeansFacet.VERSION_2_0 ) || installed.equals( XMLBeansFacet.VERSION_2_1 ) )
          return;
      }
      else if ( versionToChangeTo.equals( XMLBeansFacet.VERSION_2_2 ) )
      {
        // Removal uses the 2.1 facet version for an installed 2.0, which maps to the same
        // container.
        versionToUninstall = ( installed.equals( XMLBeansFacet.VERSION_2_0 ) ) ? XMLBeansFacet.VERSION_2_1 : installed;
      }
      else if (versionToChangeTo.equals( XMLBeansFacet.VERSION_2_3 ))
      {
        versionToUninstall = ( installed.equals( XMLBeansFacet.VERSION_2_0 ) ) ? XMLBeansFacet.VERSION_2_1 : installed;
      }
      else
      {
        // Unknown target version: the classpath is left untouched.
        ProgressMonitorUtil.worked( pm, 1 );
        return;
      }

      IProjectFacetVersion facetToRemove =
        XMLBeansFacet.FACET.getVersion( versionToUninstall );

      // Removing before adding means that when both versions map to the same container, the entry
      // is still present at the end.
      XMLBeansFacetUninstallDelegate.removeClasspathContainer(javaProject, facetToRemove);

      XMLBeansFacetInstallDelegate.addClasspathContainer(javaProject, fv);

      // A running builder holds helpers and state of the installed version; the next build makes
      // them again for the new one.
      final XMLBeansBuilder builder = XMLBeansBuilder.getBuilder( project );
      if ( builder != null )
      {
        builder.clearHelpers();
        builder.forgetLastBuiltState();
      }

      ProgressMonitorUtil.worked( pm, 1 );
    }
    finally
    {
      ProgressMonitorUtil.done( pm );
    }
  }
}
