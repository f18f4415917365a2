/*
 * Maps file extensions to content adapters declared under the contentAdapters extension point. The
 * constructor scans the extensions once and records each "adapter" element by its fileExtension
 * attribute. getAdapterForFileExtension creates the adapter class only on the first request for an
 * extension, then caches and reuses that instance.
 */
package oracle.eclipse.tools.xmlbeans.builder;

import java.util.HashMap;
import java.util.Map;

import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.IContentAdapter;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Holds mappings of file extensions to schema adapters.
 */
public class ContentAdapterRegistry {
    
    /**
     * Declared adapters not yet instantiated, keyed by extension; if two elements declare the same
     * extension, the later one scanned replaces the earlier.
     */
    private Map<String, IConfigurationElement> extToConfigElt = new HashMap<String, IConfigurationElement>();
    /**
     * Adapters already created, keyed by extension; only getAdapterForFileExtension fills this.
     */
    private Map<String, IContentAdapter> extToAdapter = new HashMap<String, IContentAdapter>();

    /**
     * Constructs the registry using the extension point.
     */
    public ContentAdapterRegistry() {
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        IExtensionPoint ep = reg.getExtensionPoint("oracle.eclipse.tools.xmlbeans.contentAdapters");
        IExtension[] extensions = ep.getExtensions();
        for (int i = 0; i < extensions.length; i++) {
            IExtension extension = extensions[i];
            IConfigurationElement[] ce = extension.getConfigurationElements();
            for (int j = 0; j < ce.length; j++) {
                // Elements with any other name, or without a fileExtension attribute, are skipped.
                if (ce[j].getName().equals("adapter")) { //$NON-NLS-1$
                    String fileExt = ce[j].getAttribute("fileExtension");//$NON-NLS-1$
                    if (fileExt != null) {
                        extToConfigElt.put(fileExt, ce[j]);
                    }
                }
            }
        }
    }

    public IContentAdapter getAdapterForFileExtension(String fileExtension) {
        if (extToAdapter.containsKey(fileExtension)) {
            return extToAdapter.get(fileExtension);
        } else {
            if (extToConfigElt.containsKey(fileExtension)) {
                try {
                    IContentAdapter extensionInstance =
                        (IContentAdapter)extToConfigElt.get(fileExtension).createExecutableExtension("class");//$NON-NLS-1$
                    extToAdapter.put(fileExtension, extensionInstance);
                    return extensionInstance;
                } catch (CoreException e) {
                    // Dropping the declaration means later calls for this extension return null
                    // without trying to create the class again, so the failure is logged only
                    // once.
                    extToConfigElt.remove(fileExtension);
                    LoggingService.logException(XMLBeansBuilderPlugin.getDefault(),e);
                }
            }
        }
        // Null when no adapter is declared for the extension or its class could not be created.
        return null;
    }    

}
