/*
 * Facet uninstall action that removes the XMLBeans classpath container of the given facet version
 * from a Java project's raw classpath. It mirrors the install delegate. execute checks for the
 * Java nature and wraps any failure. removeClasspathContainer copies the raw classpath, hands the
 * container path to BuilderUtils.modifyEntry, and writes the classpath back only when that call
 * reports a change.
 */
package oracle.eclipse.tools.xmlbeans.lib;

import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.builder.BuilderUtils;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;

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

public final class XMLBeansFacetUninstallDelegate implements IDelegate,
    IXMLBeansLibConstants
{
  @Override
  public void execute(
    final IProject project, final IProjectFacetVersion fv,
    final Object config, final IProgressMonitor monitor )
  throws CoreException
  {
    if (monitor != null)
    {
      monitor.beginTask(
        XMLBeansBuilderPlugin.getResourceString( "feature-uninstall-task" ),
        2 );
    }

    try
    {
      IJavaProject javaProject = null;
      
      // Because || short-circuits, JavaCore.create runs only for projects with the Java nature.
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
      
      removeClasspathContainer(javaProject, fv);

      if (monitor != null) monitor.worked(1);
    }
    catch (Exception e)
    {
      // Any exception, including the not-java-project one, is logged and then surfaces as a single
      // CoreException with the removing-libraries message.
      CoreException ce =
        new CoreException( new Status( IStatus.ERROR,
                                       XMLBeansBuilderPlugin.PLUGIN_ID,
                                       0,
                                       XMLBeansBuilderPlugin.getResourceString(
                                               "error-removing-xbeans-libs"),
                                       e));
      LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), ce);
      throw ce;
    }
    finally
    {
      if (monitor != null) monitor.done();
    }
  }

  protected static void removeClasspathContainer( final IJavaProject javaProject,
                                                  final IProjectFacetVersion fv)
  throws CoreException
  {
    List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>();
    
    for (IClasspathEntry entry : javaProject.getRawClasspath())
    {
      classpath.add(entry);
    }  

    // The path comes from the install delegate's mapping, so removal targets exactly the container
    // that installing this version would add. An unknown version throws before the classpath is
    // changed.
    IPath containerPath = XMLBeansFacetInstallDelegate.getContainerPath(fv);
    
    // Here the container path is the second argument and the first is null, the reverse of
    // install.
    BuilderUtils.BuildPathInfo path = new BuilderUtils.BuildPathInfo(null, 
        containerPath, IClasspathEntry.CPE_CONTAINER);
    
    boolean modifiedClasspath = BuilderUtils.modifyEntry(classpath, path);
    
    // Nothing is written when modifyEntry reports no change.
    if (modifiedClasspath)
    {
      javaProject.setRawClasspath(
        classpath.toArray(new IClasspathEntry[classpath.size()]), null);
    }
  }
}
