/*
 * Facet install action that adds the XMLBeans classpath container for the facet version to a Java
 * project's raw classpath. execute checks that the project is a Java project.
 * addClasspathContainer then copies the raw classpath, passes the container path to
 * BuilderUtils.modifyEntry, and writes the classpath back only when that call reports a change.
 * getContainerPath maps facet versions to container paths; the uninstall delegate uses it too.
 */
package oracle.eclipse.tools.xmlbeans.lib;

import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.builder.BuilderUtils;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansFacet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

public final class XMLBeansFacetInstallDelegate
  implements IDelegate, IXMLBeansLibConstants
{
  @Override
  public void execute(
    final IProject project, final IProjectFacetVersion fv,
    final Object config, final IProgressMonitor monitor )
  throws CoreException
  {
    // The monitor may be null, and every use of it is guarded.
    if (monitor != null)
    {
      monitor.beginTask(
        XMLBeansBuilderPlugin.getResourceString( "feature-install-task" ), 2);
    }

    try
    {
      IJavaProject javaProject = null;
      
      // The assignment inside the condition runs only when the project has the Java nature,
      // because || short-circuits.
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
      
      addClasspathContainer(javaProject, fv);

      if (monitor != null) monitor.worked(1);
    }
    catch (Exception e)
    {
      // Every exception is wrapped in a new CoreException with the adding-libraries message, then
      // logged and rethrown. This includes the not-java-project CoreException above, so callers
      // always see the outer status.
      CoreException ce =
        new CoreException( new Status( IStatus.ERROR,
                                       XMLBeansBuilderPlugin.PLUGIN_ID,
                                       0,
                                       XMLBeansBuilderPlugin.getResourceString(
                                               "error-adding-xbeans-libs"),
                                       e));
      LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), ce);
      throw ce;
    }
    finally
    {
      if (monitor != null) monitor.done();
    }
  }

  protected static void addClasspathContainer( final IJavaProject javaProject,
                                               final IProjectFacetVersion fv )
  throws CoreException
  {
    // getRawClasspath returns an array. Copying it into a list gives BuilderUtils.modifyEntry a
    // list to work on, and that same list is what gets written back.
    List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>();
    
    for (IClasspathEntry entry : javaProject.getRawClasspath())
    {
      classpath.add(entry);
    }  
    
    IPath containerPath = getContainerPath(fv);
    
    // The container path goes in the first argument and null in the second; the uninstall delegate
    // uses the reverse order.
    BuilderUtils.BuildPathInfo path = new BuilderUtils.BuildPathInfo(containerPath, 
        null, IClasspathEntry.CPE_CONTAINER);
    
    boolean modifiedClasspath = BuilderUtils.modifyEntry(classpath, path);
    
    // When modifyEntry reports no change, the project classpath is not rewritten.
    if (modifiedClasspath)
    {
      javaProject.setRawClasspath(
        classpath.toArray(new IClasspathEntry[classpath.size()]), null );
    }
  }

  protected static IPath getContainerPath(final IProjectFacetVersion fv)
  throws CoreException
  {
    IPath containerPath = null;
    
    String versionID = fv.getVersionString();
  
    // For example, facet version 2.0 and facet version 2.1 both give
    // com.bea.workshop.xmlbeans.lib/version_2_1. Any other unknown string throws, so callers never
    // receive null.
    if (versionID.equals(XMLBeansFacet.VERSION_2_3))
    {
      containerPath = V23_XBEANS_CONTAINER;
    }
    else if (versionID.equals(XMLBeansFacet.VERSION_2_2))
    {
      containerPath = V22_XBEANS_CONTAINER;
    }
    else if (versionID.equals(XMLBeansFacet.VERSION_2_1) || versionID.equals(XMLBeansFacet.VERSION_2_0))
    {
      //  no difference between 2.0 and 2.1.
      containerPath = V21_XBEANS_CONTAINER;
    }
    else
    {
      //  Only here if this is not a known version of the facet.
      IStatus status =
        new Status(
          IStatus.ERROR, XMLBeansBuilderPlugin.PLUGIN_ID, 0,
          XMLBeansBuilderPlugin.getString( "invalid-container-version",
                                           versionID ),
          null );
      
      throw new CoreException( status );
    }
    
    return containerPath;
  }
}
