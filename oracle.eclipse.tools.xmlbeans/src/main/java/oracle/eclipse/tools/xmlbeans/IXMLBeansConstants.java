/*
 * Shared constants: the builder's id, an XMLBeans metadata package name, and the generated-source
 * subpath schemaorg_apache_xmlbeans/src below the gen-class root.
 */
package oracle.eclipse.tools.xmlbeans;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public interface IXMLBeansConstants
{
  public static final String BUILDER_ID =
    "oracle.eclipse.tools.xmlbeans.XMLBeansBuilder";
    
  public static final String SchemaTypeSystemImpl_METADATA_PACKAGE_GEN = "org_apache_xmlbeans";
  
  public static final IPath SRC_OUTPUT_PATH = new Path("schemaorg_apache_xmlbeans").append("src");
}
