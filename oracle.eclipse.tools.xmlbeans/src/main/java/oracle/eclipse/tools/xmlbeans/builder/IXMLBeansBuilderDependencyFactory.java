package oracle.eclipse.tools.xmlbeans.builder;

import oracle.eclipse.tools.common.builder.IFullBuilder;
import oracle.eclipse.tools.xmlbeans.IXMLBeansDependencyFactory;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;

/**
 * An extension of the dependency factory to support the various
 * builders of the XMLBeans plug-in.
 */
public interface IXMLBeansBuilderDependencyFactory extends
        IXMLBeansDependencyFactory {

    /**
     * Creates an XMLBeans builder state.
     * 
     * @param prefs the XMLBeans preferences
     * @return the state
     */
    IXMLBeansState createXMLBeansState(XMLBeansPrefs prefs);

    /**
     * Creates an XMLBeans full builder.
     * 
     * @param builder the XMLBeans builder
     * 
     * @return the full builder
     */
    IFullBuilder createXMLBeansFullBuilder(XMLBeansBuilder builder);

    /**
     * Creates an XMLBeans incremental builder for the given builder
     * 
     * @param builder - the XMLBeans builder
     * @return incremental builder with the context of the given builder
     */
    IXMLBeansIncrementalBuilder createXMLBeansIncrementalBuilder(
            XMLBeansBuilder builder);

    /**
     * Creates an XMLBeans filer for the given builder
     * 
     * @param builder - the XMLBeans builder
     * @return filer with the context of the given builder
     */
    Object createXMLBeansFiler(XMLBeansBuilder builder);


}
