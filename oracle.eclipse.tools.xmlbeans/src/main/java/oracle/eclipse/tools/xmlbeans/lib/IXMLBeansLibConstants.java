/*
 * Constants that name the XMLBeans classpath containers, one for each library version 2.1, 2.2 and
 * 2.3, and the bundle that supplies each version's library.
 */
package oracle.eclipse.tools.xmlbeans.lib;

import oracle.eclipse.tools.xmlbeans.IXMLBeansConstants;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public interface IXMLBeansLibConstants
  extends IXMLBeansConstants
{
  //--Main xbeans Classpath Container data and constants----------------

  public static final String XBEANS_CONTAINER =
    "com.bea.workshop.xmlbeans.lib";


  //--v21 xbeans classpath container entry------------------------------

  public static final String V21_XBEANS_CONTAINER_ID = "version_2_1";

  /**
   * This yields the two-segment path "com.bea.workshop.xmlbeans.lib/version_2_1". Its first
   * segment is what marks a classpath entry as an XMLBeans container, and its last segment picks
   * the version when the container is initialized.
   */
  public static final IPath V21_XBEANS_CONTAINER =
    Path.fromPortableString( XBEANS_CONTAINER + "/" + V21_XBEANS_CONTAINER_ID );

  /**
   * The plugin whose install location becomes the library path of the container.
   */
  public static final String V21_XBEANS_BUNDLE_ID =
    "oracle.eclipse.tools.xmlbeans.library.v21";


  //--v22 xbeans classpath container entry------------------------------

  public static final String V22_XBEANS_CONTAINER_ID = "version_2_2";

  public static final IPath V22_XBEANS_CONTAINER =
    Path.fromPortableString( XBEANS_CONTAINER + "/" + V22_XBEANS_CONTAINER_ID );

  public static final String V22_XBEANS_BUNDLE_ID =
    "oracle.eclipse.tools.xmlbeans.library.v22";

  //--v23 xbeans classpath container entry------------------------------

  public static final String V23_XBEANS_CONTAINER_ID = "version_2_3";

  public static final IPath V23_XBEANS_CONTAINER =
    Path.fromPortableString( XBEANS_CONTAINER + "/" + V23_XBEANS_CONTAINER_ID );

  public static final String V23_XBEANS_BUNDLE_ID =
    "oracle.eclipse.tools.xmlbeans.library.v23";
}
