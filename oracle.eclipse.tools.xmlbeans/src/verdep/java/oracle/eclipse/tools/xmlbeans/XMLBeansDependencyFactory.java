package oracle.eclipse.tools.xmlbeans;

import oracle.eclipse.tools.xmlbeans.verdep.XMLBeansUtilImpl;

/**
 * Container class where all of the environment-specific dependencies are created from. They are made one by one as needed
 * as part of the executing code. Whenever a new dependency is added, it should be added to this class and then
 * implemented for each supported environment.
 */
public class XMLBeansDependencyFactory implements IXMLBeansDependencyFactory
{
  /**
   * Creates a new instance of XMLBeansUtil
   */
  public IXMLBeansUtil getXMLBeansUtil()
  {
    // Returns a new instance on every call, so callers that must share one util have to keep the
    // reference themselves.
    return new XMLBeansUtilImpl();
  }
}
