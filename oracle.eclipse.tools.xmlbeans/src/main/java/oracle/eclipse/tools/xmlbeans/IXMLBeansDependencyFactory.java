package oracle.eclipse.tools.xmlbeans;

/**
 * A mechanism for deferring XMLBeans-ish dependencies until runtime,
 * rather than referencing them at compile- or class-definition time.
 * A client can implement this in a different plug-in than xmlbeans-plugin,
 * because if, for example, an XMLBeans plug-in is not installed, it can't
 * simply be referenced, and will cause class def errors all over the place
 * if it's got a declaration in it.
 */
public interface IXMLBeansDependencyFactory
{
  /**
   * XMLBeansBuilderPlugin obtains the factory as a project adapter. If the project has no adapter,
   * its type system lookup yields null.
   */
  public IXMLBeansUtil getXMLBeansUtil();
}
