/*
 * Builds the XMLBeans classpath container when JDT asks for a container path in the
 * XBEANS_CONTAINER family. The last segment of the path picks the library bundle, the javadoc
 * resource and the description. The result is a container with one library entry, registered for
 * the requesting project only.
 */
package oracle.eclipse.tools.xmlbeans.lib;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.util.PluginUtil;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * This class provides the initialization for the XMLBeans classpath container
 * entries.
 */
public final class XBeansInitializer
  extends ClasspathContainerInitializer
  implements IXMLBeansLibConstants
{
  @Override
  public void initialize( final IPath path, final IJavaProject project )
    throws CoreException
  {
    // Only the last segment is looked at. For example, "com.bea.workshop.xmlbeans.lib/version_2_3"
    // yields "version_2_3" and the 2.3 bundle.
    String versionID = path.lastSegment();

    String libraryBundleID = null;
    String containerDescrip = null;
    String javadocString = null;

    if ( versionID.equals( V21_XBEANS_CONTAINER_ID ) )
    {
      libraryBundleID = V21_XBEANS_BUNDLE_ID;
      javadocString =
        XMLBeansBuilderPlugin.getResourceString( "apache-xbeans-v21-javadoc" );
      containerDescrip =
        XMLBeansBuilderPlugin.getResourceString(
          "xmlbeans-container-descrip-v21" );
    }
    else if (versionID.equals( V23_XBEANS_CONTAINER_ID ))
    {
        libraryBundleID = V23_XBEANS_BUNDLE_ID;
        javadocString =
            XMLBeansBuilderPlugin.getResourceString(
                        "apache-xbeans-v23-javadoc" );
        containerDescrip =
            XMLBeansBuilderPlugin.getResourceString(
                        "xmlbeans-container-descrip-v23" );
    }
    else
    {
      //  Anything else is treated as version 2.2.
      libraryBundleID = V22_XBEANS_BUNDLE_ID;
      javadocString =
        XMLBeansBuilderPlugin.getResourceString( "apache-xbeans-v22-javadoc" );
      containerDescrip =
        XMLBeansBuilderPlugin.getResourceString(
          "xmlbeans-container-descrip-v22" );
    }

    // These three lists must have the same length because the container reads them in parallel by
    // index; each holds exactly one element here.
    List<IPath> libPaths = new ArrayList<IPath>();
    List<IPath> sourceAttachments = new ArrayList<IPath>();
    List<URL> javadocURLs = new ArrayList<URL>();

    IPath xbeanBundle = PluginUtil.getPluginLocation( libraryBundleID );

    // The library entry is the install location of the bundle, as PluginUtil reports it.
    libPaths.add( xbeanBundle );

    // No source attachment.
    sourceAttachments.add( null );

    // Javadoc location for the library.
    try
    {
      javadocURLs.add( new URL( javadocString ) );
    }
    catch ( MalformedURLException murle )
    {
      // A malformed javadoc resource string only loses the javadoc attribute. The null placeholder
      // keeps this list aligned with libPaths.
      LoggingService.logException( XMLBeansBuilderPlugin.getDefault(), murle );
      // Log and continue without javadoc.
      javadocURLs.add( null );
    }

    // The source attachment root array is a new one-element Path array, so its only element is
    // null.
    XBeansLibClasspathContainer container = new XBeansLibClasspathContainer(
      path,
      libPaths.toArray( new IPath[libPaths.size()] ),
      sourceAttachments.toArray( new IPath[sourceAttachments.size()] ),
      new Path[libPaths.size()], javadocURLs.toArray(
        new URL[javadocURLs.size()] ), containerDescrip );

    // Registers the container for this one project, under the same path JDT asked about.
    JavaCore.setClasspathContainer(
      path, new IJavaProject[]{ project },
      new IClasspathContainer[]{ container }, null );
  }
}
