/*
 * A JDT classpath container whose library entries are built once in the constructor from parallel
 * arrays. A static lookup finds which XMLBeans container, if any, a project's raw classpath refers
 * to.
 */
package oracle.eclipse.tools.xmlbeans.lib;

import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IAccessRule;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * This class contains classpath attributes for declaring the XMLBeans container
 * entry on a JavaProject.
 */
public final class XBeansLibClasspathContainer
  implements IClasspathContainer, IXMLBeansLibConstants
{
  public static final String CONTAINER_ID = XBEANS_CONTAINER;

  /**
   * For getting the current XMLBeans classpath container path from the
   * XMLBeans specific container.  Return null if there is none.
   */
  public static IPath getCurrentXMLBeansContainerPath( final IProject project )
  {
    IJavaProject jproject = JavaCore.create( project );

    if ( jproject != null )
    {
      try
      {
        IClasspathEntry[] rawCP = jproject.getRawClasspath();

        for ( final IClasspathEntry entry : rawCP )
        {
          if ( entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER )
          {
            IPath entryPath = entry.getPath();
            // Only container entries are considered, and the first whose first segment is the
            // XMLBeans container id wins. A path such as
            // "com.bea.workshop.xmlbeans.lib/version_2_2" is returned whole, version segment
            // included.
            if ( entryPath.segment( 0 ).equals( CONTAINER_ID ) )
              return entryPath;
          }
        }

        return null;
      }
      catch ( JavaModelException jme )
      {
        // A classpath that cannot be read is treated like one without the container.
        return null;
      }
    }

    return null;
  }


  private final IPath fContainerPath;

  private final String fDescription;

  /**
   * Built once by the constructor and returned as the same array by getClasspathEntries.
   */
  private final IClasspathEntry[] entries;

  public XBeansLibClasspathContainer( final IPath containerPath,
                                      final IPath[] libPaths,
                                      final IPath[] sourceAttachment,
                                      final IPath[] sourceAttachmentRoot,
                                      final URL javadocURL[],
                                      final String description )
  throws CoreException
  {
    fContainerPath = containerPath;

    fDescription = description;


    // One entry per library path. The other arrays are read at the same index, so each must be at
    // least as long as libPaths.
    entries = new IClasspathEntry[libPaths.length];

    for ( int i = 0; i < libPaths.length; i++ )
    {
      final IAccessRule[] access = {};

      IClasspathAttribute[] attrs;

      // A null javadoc URL gives an entry with no attributes instead of a javadoc location.
      if (javadocURL[i] == null)
      {
        attrs = new IClasspathAttribute[0];
      }
      else
      {
        IClasspathAttribute attr =
          JavaCore.newClasspathAttribute(
            IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME,
            javadocURL[ i ].toExternalForm() );

        attrs = new IClasspathAttribute[] { attr };
      }

      // Each entry has no access rules and is not exported (the final false).
      entries[ i ] =
        JavaCore.newLibraryEntry( libPaths[i], sourceAttachment[i],
                                  sourceAttachmentRoot[i], access,
                                  attrs, false );
    }
  }

  /**
   * {@inheritDoc}
   */
  public IClasspathEntry[] getClasspathEntries()
  {
    return entries;
  }

  /**
   * {@inheritDoc}
   */
  public String getDescription()
  {
    return fDescription;
  }

  /**
   * {@inheritDoc}
   */
  public int getKind()
  {
    // K_APPLICATION marks this as an application library container rather than a system library.
    return K_APPLICATION;
  }

  /**
   * {@inheritDoc}
   */
  public IPath getPath()
  {
    return fContainerPath;
  }
}
