/*
 * Applies an incremental XMLBeans build by walking an Eclipse resource delta. hasRelevantChanges
 * runs the inner checker over a delta to answer yes or no without doing any work. The builder's
 * own visit does the processing. Added or changed XSD, WSDL and adaptable files are turned into
 * SchemaDocuments and collected in fSchemaDocs. Removed ones become empty placeholder schemas that
 * carry the deleted file's source name. Config files update the state's config cache and set its
 * config-changed flag, and Java files update its Java file set. needToExecute then turns a config
 * change into a clean plus full build, or otherwise runs generation only when schema documents
 * were collected.
 */
package oracle.eclipse.tools.xmlbeans.builder.verdep;

import java.io.File;
import java.util.Set;

import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.IContentAdapter;
import oracle.eclipse.tools.xmlbeans.IXMLBeansUtil;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;
import oracle.eclipse.tools.xmlbeans.builder.ContentAdapterRegistry;
import oracle.eclipse.tools.xmlbeans.builder.IXMLBeansIncrementalBuilder;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansBuilder;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.xb.xmlconfig.ConfigDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public final class XMLBeansIncrementalBuilder extends XMLBeansProcessor 
                                            implements IXMLBeansIncrementalBuilder
{
    //
    // ResourceDeltaChecker inner class
    //
    private class ResourceDeltaChecker implements IResourceDeltaVisitor 
    {
        /**
         * Only set to true, never back to false, during a walk, so it must be reset before each
         * accept; hasRelevantChanges(delta) does this.
         */
        private boolean hasRelevantChanges = false;
        private final XMLBeansPrefs xbeansPrefs;

        ResourceDeltaChecker( XMLBeansPrefs prefs )
        {
            this.xbeansPrefs = prefs;
        }

        public void resetRelevantChanges()
        {
            hasRelevantChanges = false;
        }
        
        public boolean hasRelevantChanges()
        {
            return hasRelevantChanges;
        }
        
        /**
         * Returns false to stop descending once a relevant resource is found or a resource is
         * ruled out, and true to keep walking. Kinds other than ADDED, CHANGED and REMOVED are
         * skipped along with everything below them.
         */
        public boolean visit( IResourceDelta delta ) throws CoreException 
        {
            final int kind = delta.getKind();
            
            if (( kind != IResourceDelta.ADDED ) &&
                ( kind != IResourceDelta.CHANGED ) &&
                ( kind != IResourceDelta.REMOVED ) )
            {
                return false;
            }
            
            final IResource resource = delta.getResource();
            final IPath fullPath = resource.getFullPath();
            
            // A container on the source path counts as relevant by itself, without looking at its
            // members. Other containers are descended into because source folders may lie deeper.
            if ( resource instanceof IContainer )
            {
                if ( xbeansPrefs.isOnSourcePath( resource ))
                {
                    hasRelevantChanges = true;
                    return false;
                }
                return true;
            }
            
            // make sure the resource is on the source path
            if ( !xbeansPrefs.isOnSourcePath( resource ) )
            {
                return false;
            }
            
            // Files under the generated class root or generated source root are excluded, so the
            // builder's own output is not counted as a change.
            if (( xbeansPrefs.getGenClassRoot().isPrefixOf( fullPath )) ||
                ( xbeansPrefs.getGenRoot().isPrefixOf (fullPath )) )
            {
                return false;
            }
            
            // Containers were handled above, so any resource reaching here is treated as a file.
            final IFile file = (IFile) resource;
            final String extension = file.getFileExtension();

            if ( extension == null )
            {
                return false;
            }
            
            // new, changed, or deleted this resource is of interest for xbeans BUT we do not process them here!
            if ( extension.equalsIgnoreCase( XSD ))
            {
                hasRelevantChanges = true;
                return false;
            }
            
            // see if there are any wsdl files
            else if ( extension.equalsIgnoreCase( WSDL )) 
            {
                hasRelevantChanges = true;
                return false;
            }
            
            // see if there are any xbean config files
            else if ( extension.equalsIgnoreCase( XSDCONFIG ))
            {
                hasRelevantChanges = true;
                return false;
            }
            
            // Any other extension counts only if a content adapter is registered for it.
            final ContentAdapterRegistry registry = XMLBeansBuilder.getContentAdapterRegistry();
            final IContentAdapter adapter = registry.getAdapterForFileExtension( extension );

            if ( adapter != null )
            {
                hasRelevantChanges = true;
                return false;
            }
            
            return true;
        }
    }
    
    /**
     * Built once with the builder's prefs and reused for every hasRelevantChanges call.
     */
    private final ResourceDeltaChecker deltaChecker;
    
    public XMLBeansIncrementalBuilder( XMLBeansBuilder builder, IXMLBeansUtil util )
    {
        super( builder, util );
        this.deltaChecker = new ResourceDeltaChecker((XMLBeansPrefs) builder.getPrefs() );
    }
    
    public String getBeginResource()
    {
        return XMLBeansBuilderPlugin.getResourceString( "incremental-build" );
    }
    
    /**
     * checkCancel runs before each resource, so a cancel stops the walk between files. Processing
     * failures only clear successful and the walk goes on. Handled XSD, WSDL, config and Java
     * files return false, and other files return true.
     */
    public boolean visit( IResourceDelta delta ) throws CoreException 
    {
        fBuilder.checkCancel( fMonitor, true );

        if (( delta.getKind() != IResourceDelta.ADDED ) &&
            ( delta.getKind() != IResourceDelta.CHANGED ) &&
            ( delta.getKind() != IResourceDelta.REMOVED )) 
        {
            return false;
        }

        final IResource resource = delta.getResource();
        final XMLBeansPrefs xbeansPrefs = (XMLBeansPrefs)fBuilder.getPrefs();
        final XMLBeansState xbeansState = (XMLBeansState)fBuilder.getState();
        final IPath fullPath = resource.getFullPath();
        
        // Unlike the checker, every container is descended into so that each file below it gets
        // processed.
        if ( resource instanceof IContainer )
            return true;

        // make sure the resource is on the source path
        if ( !xbeansPrefs.isOnSourcePath( resource ) )
        {
            return false;
        }

        if (( xbeansPrefs.getGenClassRoot().isPrefixOf( fullPath )) ||
            ( xbeansPrefs.getGenRoot().isPrefixOf( fullPath )) )
        {
            return false;
        }

        final IFile file = (IFile) resource;
        final String extension = file.getFileExtension();

        if ( extension == null )
            return false;

        if ( extension.equalsIgnoreCase( XSD )) 
        {
            // A deleted schema is not parsed. It is represented by an empty placeholder document
            // built by handleRemovedDoc.
            if ( delta.getKind() == IResourceDelta.REMOVED ) 
            {
                handleRemovedDoc( file, "processing-deleted-xsd" );
            }
            else
            {
                subTask( "processing-new-modified-xsd", file );
                final SchemaDocument schemaDoc = processXSD( file );

                // A null result means the file could not be turned into a SchemaDocument. It is
                // logged and marks the build unsuccessful, and nothing is added.
                if ( schemaDoc != null )
                {
                    fSchemaDocs.add( schemaDoc );
                }
                else
                {
                    LoggingService.logDebug( XMLBeansBuilderPlugin.getDefault(), 
                                             "Failed to create a SchemaDocument for " + file.getName() );
                    successful = false;
                }
            }
            return false;
        }
        // see if there are any wsdl files
        else if ( extension.equalsIgnoreCase( WSDL )) 
        {
            if ( delta.getKind() == IResourceDelta.REMOVED )
            {
                handleRemovedDoc( file, "processing-deleted-wsdl" );
            }
            else 
            {
                subTask( "processing-new-modified-wsdl", file );
                if ( !processWSDL( file ))
                {
                    LoggingService.logDebug( XMLBeansBuilderPlugin.getDefault(),
                                             "Failed to create a SchemaDocument for " + file.getName() );
                    successful = false;
                }
            }
            return false;
        }
        // see if there are any xbean config files
        else if ( extension.equalsIgnoreCase( XSDCONFIG )) 
        {
            if ( delta.getKind() == IResourceDelta.REMOVED ) 
            {
                subTask( "processing-deleted-xsdconfig", file );
                // Dropping the cached config and raising the flag makes needToExecute replace this
                // incremental build with a clean and full build.
                xbeansState.getConfigCache().remove( file );
                xbeansState.setConfigChanged( true );
            }
            else 
            {
                subTask( "processing-new-modified-xsdconfig", file );
                final ConfigDocument config = processXsdConfig( file );

                // On a parse failure the old cached config stays and the changed flag is left as
                // it was.
                if ( config != null ) 
                {
                    xbeansState.getConfigCache().put( file, config.getConfig() );
                    xbeansState.setConfigChanged( true );
                }
                else 
                {
                    // problem parsing
                    successful = false;
                }
            }
            return false;
        }
        else if ( extension.equalsIgnoreCase( JAVA ) ) 
        {
            // The set records membership only: removal drops the file, and add or change inserts
            // it, with duplicates ignored by the set.
            final Set<IFile> javaFileSet = xbeansState.getJavaFileSet();
            
            if ( delta.getKind() == IResourceDelta.REMOVED) 
            {
                javaFileSet.remove( file );
            } 
            else 
            {
                javaFileSet.add( file );
            }
            return false;
        } 
        else 
        {
            final ContentAdapterRegistry registry = XMLBeansBuilder.getContentAdapterRegistry();
            final IContentAdapter adapter = registry.getAdapterForFileExtension( extension );
            
            if ( adapter != null )
            {
                if ( delta.getKind() == IResourceDelta.REMOVED )
                {
                    handleRemovedDoc( file, "processing-deleted-adaptable-file" );
                    // The adaptables map is only pruned here; entries are not added by this
                    // method.
                    xbeansState.getAdaptablesMap().remove( file );
                }
                else
                {
                    subTask( "processing-new-modified-adaptable-file", file );

                    final SchemaDocument schemaDoc = processAdaptableFile( file, adapter );

                    if ( schemaDoc != null ) 
                    {
                        fSchemaDocs.add( schemaDoc );
                    }
                    else 
                    {
                        LoggingService.logDebug( XMLBeansBuilderPlugin.getDefault(), 
                                                 "Failed to create a SchemaDocument for " + file.getName());
                        successful = false;
                    }
                }
            }
            return true;
        }
    }
    
    /**
     * The reset comes first so that a true result from an earlier delta does not carry over.
     */
    public boolean hasRelevantChanges( IResourceDelta delta ) throws CoreException 
    {
        deltaChecker.resetRelevantChanges();
        delta.accept( deltaChecker );
        return deltaChecker.hasRelevantChanges();
    }
    
    /**
     * Builds a schema document holding a single empty schema, tagged with the deleted file's
     * source name. It is inserted at index 0, ahead of any documents already collected, and the
     * step is reported both to the monitor and the debug log.
     */
    private void handleRemovedDoc( IFile file, String resourceName ) 
    {
        final String msg = XMLBeansBuilderPlugin.getString( resourceName, 
                                                            new Object[] { file.getName() });

        fMonitor.subTask( msg );

        LoggingService.logDebug( XMLBeansBuilderPlugin.getDefault(), msg );

        final SchemaDocument schemaDoc = SchemaDocument.Factory.newInstance();

        schemaDoc.addNewSchema();

        final String sourceName = XMLBeansBuilderPlugin.sourceNameFromFile( file );

        LoggingService.logDebug( XMLBeansBuilderPlugin.getDefault(), "Deleting source name: " + sourceName );

        schemaDoc.documentProperties().setSourceName( sourceName );

        fSchemaDocs.add( 0, schemaDoc );
    }

    /**
     * A pending config change wins: the flag is cleared first, then the project is cleaned and
     * fully rebuilt, and false skips this incremental generation. Otherwise generation runs only
     * if at least one schema document exists; for example, a delta touching only Java files gives
     * length 0 and returns false.
     */
    @Override
    protected boolean needToExecute( XmlObject[] schemaDocs,
                                     ConfigDocument.Config[] configs,
                                     File[] javaFiles ) throws CoreException 
    {
        final XMLBeansState xbeansState = (XMLBeansState)fBuilder.getState();
        
        if ( xbeansState.configChanged() )
        {
            xbeansState.setConfigChanged( false );
            fBuilder.getCleaner().clean( null );
            fBuilder.fullBuild( null );
            return false;
        }
        return schemaDocs.length > 0;
    }
}
