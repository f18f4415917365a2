package oracle.eclipse.tools.xmlbeans.builder;

import oracle.eclipse.tools.common.builder.IFullBuilder;
import oracle.eclipse.tools.xmlbeans.XMLBeansDependencyFactory;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;
import oracle.eclipse.tools.xmlbeans.builder.verdep.XMLBeansFiler;
import oracle.eclipse.tools.xmlbeans.builder.verdep.XMLBeansFullBuilder;
import oracle.eclipse.tools.xmlbeans.builder.verdep.XMLBeansIncrementalBuilder;
import oracle.eclipse.tools.xmlbeans.builder.verdep.XMLBeansState;

/**
 * Container class where all of the environment-specific dependencies are created from. They are made one by one as needed
 * as part of the executing code. Whenever a new dependency is added, it should be added to this class and then
 * implemented for each supported environment.
 */
public final class XMLBeansBuilderDependencyFactory extends XMLBeansDependencyFactory
  implements IXMLBeansBuilderDependencyFactory
{
  /**
   * Creates a new instance of XMLBeansState
   */
  public IXMLBeansState createXMLBeansState(XMLBeansPrefs prefs)
  {
    // Each call builds a new state with its own util instance; this factory caches nothing.
    return new XMLBeansState(prefs, getXMLBeansUtil());
  }

  /**
   * Creates an instance of the {@link XMLBeansFullBuilder} that can be used to run a <i>full build</i> within this Eclipse
   * workspace.
   * 
   * @param builder the builder to apply the configured full build logic against.
   * @return a new builder instance, configured to run against the provided builder
   */
  public IFullBuilder createXMLBeansFullBuilder(XMLBeansBuilder builder)
  {
    // The full builder gets a util instance of its own, separate from the ones handed to the
    // state, incremental builder and filer.
    return new XMLBeansFullBuilder(builder, getXMLBeansUtil());
  }

  /**
   * Creates an instance of the {@link XMLBeansIncrementalBuilder} that can be used to run an <i>incremental build</i>
   * within this Eclipse workspace.
   * 
   * @param builder the builder to apply the configured incremental build logic against.
   * @return a new builder instance, configured to run against the provided builder
   */
  public IXMLBeansIncrementalBuilder createXMLBeansIncrementalBuilder(XMLBeansBuilder builder)
  {
    // A new incremental builder is created per call, so no build data carries over between the
    // returned instances.
    return new XMLBeansIncrementalBuilder(builder, getXMLBeansUtil());
  }

  /**
   * Creates an instance of the {@link XMLBeansFiler}. The filer is needed to write generated sources to the relevant
   * destinations during the course of a build.
   * 
   * @param builder the builder to provide the appropriate filer implementation for.
   * @return a new filer instance, that can be used when operating against the provided builder
   */
  public Object createXMLBeansFiler(XMLBeansBuilder builder)
  {
    // Declared as Object, so callers must cast the result before using it as a filer.
    return new XMLBeansFiler(builder, getXMLBeansUtil());
  }
}
