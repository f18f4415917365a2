package oracle.eclipse.tools.xmlbeans.builder;

import oracle.eclipse.tools.common.builder.IIncrementalBuilder;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;

/**
 * Extension of IIncrementalBuilder to support checking content adapters
 */
public interface IXMLBeansIncrementalBuilder extends IIncrementalBuilder {

    /**
     * Improved version of the basic hasRelevantChanges method. Can be called
     * from the content adapters as well as the builder
     * 
     * @param delta the resource delta
     * @return true if the delta has relevant changes, false otherwise
     * @throws CoreException when processing the delta
     */
    boolean hasRelevantChanges(IResourceDelta delta) throws CoreException;

}
