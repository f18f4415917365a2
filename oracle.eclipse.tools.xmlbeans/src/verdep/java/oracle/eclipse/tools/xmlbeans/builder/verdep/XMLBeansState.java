/*
 * Keeps the XMLBeans builder's state between builds: the compiled schema type system, each config
 * file's parsed config, the Java file set, generated files with their checksums, generated
 * folders, adaptable files, the classpath, and the built and config-changed flags. The constructor
 * scans the generated class and source roots, marks them derived and records what they already
 * hold. resetClasspath stores the classpath that the one-argument getSchemaTypeLoader later uses.
 * flush empties the per-source collections and the type system, and may keep the generated-file
 * records.
 */
package oracle.eclipse.tools.xmlbeans.builder.verdep;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.IContentAdapter;
import oracle.eclipse.tools.xmlbeans.IXMLBeansUtil;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;
import oracle.eclipse.tools.xmlbeans.builder.IXMLBeansState;

import org.apache.xmlbeans.ResourceLoader;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.impl.schema.BuiltinSchemaTypeSystem;
import org.apache.xmlbeans.impl.schema.PathResourceLoader;
import org.apache.xmlbeans.impl.schema.SchemaTypeLoaderImpl;
import org.apache.xmlbeans.impl.xb.xmlconfig.ConfigDocument;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaModelException;

public final class XMLBeansState implements IXMLBeansState 
{
    private SchemaTypeSystem fSchemaTypeSystem;
    private final Map<IFile, ConfigDocument.Config> fileToConfig = new HashMap<IFile, ConfigDocument.Config>();
    private final Set<IFile> javaFiles = new HashSet<IFile>();
    /**
     * Not final, because createNewGenFiles replaces the map. Values are checksums from addGenFile,
     * or null for files found by the initial scan.
     */
    private Map<IFile, Long> genFiles = new HashMap<IFile, Long>();
    private final Set<IFolder> folders = new HashSet<IFolder>();
    private final Map<IFile, IContentAdapter> fAdaptableMap = new HashMap<IFile, IContentAdapter>();
    /**
     * Null until resetClasspath is first called.
     */
    private File[] classpath;
    private boolean hasBeenBuilt = false;
    private boolean fConfigChanged = false;
    private final IXMLBeansUtil util;

    /**
     * The generated roots are scanned before util is assigned.
     */
    public XMLBeansState( XMLBeansPrefs prefs, IXMLBeansUtil util ) 
    {
        initializeGeneratedFiles( prefs );
        this.util = util;
    }

    public void initializeGeneratedFiles( final XMLBeansPrefs prefs )
    {
        // Initialize genFiles
        initializeGenFiles( prefs.getContainerForPath( prefs.getGenClassRoot() ));
        initializeGenFiles( prefs.getContainerForPath( prefs.getGenRoot() ));
    }

    public boolean configChanged() 
    {
        return fConfigChanged;
    }

    public void setConfigChanged( boolean configChanged )
    {
        fConfigChanged = configChanged;
    }

    public boolean hasBeenBuilt() 
    {
        return hasBeenBuilt;
    }

    public void setBuilt() 
    {
        hasBeenBuilt = true;
    }

    /**
     * Roots that do not exist are skipped. If the root was not derived, it and every non-derived
     * resource below it are marked derived. If the root already was derived, any non-derived
     * member is skipped together with its subtree. Files are recorded with a null checksum and not
     * descended into, while folders are recorded and walked. A CoreException is logged, and
     * whatever was recorded before it stays.
     */
    private void initializeGenFiles( final IContainer root ) 
    {
        // Only an existing root can be scanned
        if (root.exists()) {
            try {
                final boolean setDerived = !root.isDerived();
                
                if ( setDerived ) 
                {
                    LoggingService.logDebug( XMLBeansBuilderPlugin.getDefault(),
                                             "XMLBeans root " + root + " is not derived" );
                    root.setDerived( true );
                }

                root.accept( new IResourceVisitor()
                             {
                                @Override
                                public boolean visit( final IResource resource ) throws CoreException
                                {
                                    if (!resource.isDerived()) 
                                    {
                                        if (!setDerived)
                                        {
                                            return false;
                                        }
                                        resource.setDerived( true );
                                    }

                                    boolean shouldVisitMembers = true;

                                    if ( resource instanceof IFile )
                                    {
                                        genFiles.put( (IFile)resource, null );
                                        shouldVisitMembers = false;
                                    }
                                    else if ( resource instanceof IFolder )
                                        folders.add( (IFolder)resource );

                                    return shouldVisitMembers;
                                }
                
                             });
            } 
            catch ( CoreException ce ) 
            {
                LoggingService.logException( XMLBeansBuilderPlugin.getDefault(),
                                             ce,
                                             XMLBeansBuilderPlugin.getResourceString( "error-retrieving-gen-files" ));
            }
        }
    }

    /**
     * Only the type-system accessors are synchronized; the other fields are not guarded.
     */
    public synchronized SchemaTypeSystem getSchemaTypeSystem() 
    {
        return fSchemaTypeSystem;
    }

    public synchronized void setSchemaTypeSystem( Object schemaTypeSystem ) 
    {
        // Accepts null; an object that is not a SchemaTypeSystem fails the cast with
        // ClassCastException.
        this.fSchemaTypeSystem = (SchemaTypeSystem) schemaTypeSystem;
    }
    
    /**
     * Replaces the stored classpath: an empty array when classpath contributions are off,
     * otherwise the one computed from the prefs.
     */
    public File[] resetClasspath( XMLBeansPrefs prefs ) throws JavaModelException 
    {
        if ( !prefs.includeClasspathContributions() )
        {
            classpath = new File[0];
        }
        else
        {
            classpath = XMLBeansPrefs.getClasspath( prefs );
        }

        return classpath;
    }
    
    public SchemaTypeLoader getSchemaTypeLoader( XMLBeansPrefs prefs ) {
        return getSchemaTypeLoader( prefs, classpath );
    }

    /**
     * With contributions off, the context type loader is returned and the classpath is ignored.
     * Otherwise a loader is built over the builtin schema types plus resources found on the given
     * classpath.
     */
    public static SchemaTypeLoader getSchemaTypeLoader( XMLBeansPrefs prefs, File[] classpath ) 
    {
        if ( !prefs.includeClasspathContributions() ) 
        {
            return XmlBeans.getContextTypeLoader();
        }
        else 
        {
            final SchemaTypeLoader[] loaders = { BuiltinSchemaTypeSystem.get() };
            final ResourceLoader cpResourceLoader = new PathResourceLoader( classpath );

            return SchemaTypeLoaderImpl.build( loaders, cpResourceLoader, null );
        }
    }

    /**
     * Returns the live map, and callers such as the incremental builder change it directly.
     */
    public Map<IFile, ConfigDocument.Config> getConfigCache() {
        return fileToConfig;
    }

    public Collection<ConfigDocument.Config> getConfigs() {
        return fileToConfig.values();
    }

    public Set<IFile> getJavaFileSet() {
        return javaFiles;
    }

    /**
     * Converts each workspace file to a local file through its location, in the set's iteration
     * order.
     */
    public File[] getJavaFiles() {
        final File[] files = new File[javaFiles.size()];
        int i = 0;
        
        for ( IFile file : javaFiles ) 
        {
            files[i++] = file.getLocation().toFile();
        }
        return files;
    }

    public Map<IFile, IContentAdapter> getAdaptablesMap() 
    {
        return fAdaptableMap;
    }

    public Map<IFile, Long> getGenFiles() 
    {
        return genFiles;
    }
    
    public void addGenFile( IFile genFile, Long crc32 ) 
    {
        genFiles.put( genFile, crc32 );
    }

    public void addFolder( IFolder folder ) 
    {
        folders.add( folder );
    }
    
    public Set<IFolder> getFolders() 
    {
        return folders;
    }

    public void flushGeneratedFiles() 
    {
        genFiles.clear();
    }

    /**
     * Unlike flushGeneratedFiles, this replaces the map, so a map returned earlier by getGenFiles
     * keeps its entries.
     */
    protected void createNewGenFiles() 
    {
        genFiles = new HashMap<IFile, Long>();
    }

    public void flush() 
    {
        flush( true );
    }

    /**
     * Configs, Java files, adaptables and the type system are always cleared. Generated files and
     * folders are cleared only when the argument is true. The classpath and both flags are left as
     * they are.
     */
    public void flush( boolean flushGeneratedFiles ) 
    {
        fileToConfig.clear();
        javaFiles.clear();
        fAdaptableMap.clear();

        if ( flushGeneratedFiles ) 
        {
            flushGeneratedFiles();
            folders.clear();
        }
        fSchemaTypeSystem = null;
    }
}
