/*
 * Returns schema type systems and XML options as plain Object, for a project or an XMLBeansPrefs
 * bundle.
 */
package oracle.eclipse.tools.xmlbeans;

import org.eclipse.core.resources.IProject;

public interface IXMLBeansUtil
{
  public Object getSchemaTypeSystem(IProject project);
  
  public Object getSchemaTypeSystemFromClassPath(IProject project);
    
  public Object createXmlOptions(XMLBeansPrefs prefs);
}
