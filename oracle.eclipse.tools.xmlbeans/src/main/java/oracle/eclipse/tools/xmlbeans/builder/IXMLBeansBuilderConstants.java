package oracle.eclipse.tools.xmlbeans.builder;

import oracle.eclipse.tools.xmlbeans.IXMLBeansConstants;

/**
 * Constants specific to the implementation of the XMLBeans builder.
 */
public interface IXMLBeansBuilderConstants extends IXMLBeansConstants {

    /**
     * File extensions are listed without a leading dot.
     */
    String XSD = "xsd"; //$NON-NLS-1$

    String WSDL = "wsdl"; //$NON-NLS-1$

    String XSDCONFIG = "xsdconfig"; //$NON-NLS-1$

    String JAVA = "java"; //$NON-NLS-1$


    String XMLBEANS_PROBLEM = "oracle.eclipse.tools.xmlbeans.problem";

}
