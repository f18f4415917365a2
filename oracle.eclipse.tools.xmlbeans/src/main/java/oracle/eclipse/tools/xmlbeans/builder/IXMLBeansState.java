package oracle.eclipse.tools.xmlbeans.builder;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import oracle.eclipse.tools.common.builder.IBuilderState;
import oracle.eclipse.tools.xmlbeans.IContentAdapter;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Represents the persistent information for use during an incremental build of the XMLBeans plug-in.
 */
public interface IXMLBeansState
    extends IBuilderState, IXMLBeansBuilderConstants 
{
    /**
     * Initialize the hash map containing the static list of generated files.
     * 
     * @param prefs Persisted preference information for the XMLBeans builder
     */
    public void initializeGeneratedFiles(XMLBeansPrefs prefs);

    /**
     * Read the persisted value for the build configuration change.
     * @return <tt>true</tt> if the build configuration needs updating,
     * <tt>false</tt> otherwise.
     */
    public boolean configChanged(); 
    
    /**
     * Set whether the build state needs a full rebuild.
     * @param changed <tt>true</tt> if the build configuration changes require
     * a full rebuild.
     */
    public void setConfigChanged(boolean changed); 
    
    /**
     * Check if the build state indicates that a build has taken place.
     * @return <tt>true</tt> if a build has taken place. <tt>false</tt> will only
     * occur when the builder is first invoked for the associated project. After
     * that, this method will always return <tt>true</tt>.
     */
    public boolean hasBeenBuilt();
    
    /**
     * Mark the build state as <i>having</i> built (if this method is called, 
     * <tt>hasBeenBuilt()</tt> will always return <tt>true</tt>.)
     */
    public void setBuilt();
    
    /**
     * Get the SchemaTypeSystem object. This uses an opaque <tt>Object</tt>
     * return value such that no direct dependency on XMLBeans is introduced.
     * 
     * @return A build artifact of the XMLBeans compiler for the target
     * configurations.
     */
    public Object getSchemaTypeSystem();
    
    /**
     * Sets the SchemaTypeSystem object. This uses an opaque <tt>Object</tt> type
     * so that no direct dependency on an XMLBeans JAR is introduced.
     * 
     * @param schemaTypeSystem A build artifact of the XMLBeans compiler for the
     * target configurations.
     */
    public void setSchemaTypeSystem(Object schemaTypeSystem);
    
    /**
     * Get the collection of JAR files representing the class path for the
     * associated Java project.
     * @param prefs the XMLBeans builder preferences.
     * @throws JavaModelException if the class path cannot be computed
     */
    public File[] resetClasspath(XMLBeansPrefs prefs) throws JavaModelException;
    

    /**
     * Get the SchemaTypeLoader corresponding to the class path for the Java
     * project associated with this build state. This uses an opaque <tt>Object</tt>
     * return value such that no direct dependency on XMLBeans is introduced.
     * @param prefs the XMLBeans builder preferences
     * @return A SchemaTypeLoader based on the Java project's class path.
     */
    public Object getSchemaTypeLoader(XMLBeansPrefs prefs);
    
    /**
     * Get a cached map of config files built from the resources in the Java
     * project associated with this build state. This map must be kept in sync
     * with the actual config resources.
     * @return a cached map of config files built from the resources in the Java
     * project associated with this build state.
     */
    public Map getConfigCache();
    
    /**
     * Get the collection of config resources that is currently idetified with
     * the associated Java project. This is derived from the values returned by
     * <tt>getConfigCache()</tt>. The collection is guaranteed to contain at
     * least one config.
     * @return a collection of config resources contained in the associated 
     * Java project.
     */
    public Collection getConfigs();
    
    /**
     * Get the collection of Java resources previously identified by this build
     * state. If none exist, will return a no-entry instance to ensure that
     * this method never returns <tt>null</tt>. Convenience method.
     * @return a collection of Java resources previously identified by this
     * build state as being associated with this Java project.
     */
    public Set<IFile> getJavaFileSet();
    
    /**
     * Get the File instances for the JavaFileSet. Convenience method.
     * @return the Java files as {@link java.io.File} instances.
     */
    public File[] getJavaFiles();
    
    /**
     * Get the mapping of source resources to the content adapter specific to
     * the source resource type.
     * @return a mapping of source resources to the content adapter specific to
     * the source resource type.
     */
    public Map<IFile, IContentAdapter> getAdaptablesMap();
    
    /**
     * Get the mapping of generated source files to their modification stamp.
     * @return the mapping of generated source files to their modification stamp.
     */
    public Map<IFile, Long> getGenFiles();
    
    /**
     * Add a generated source file, with corresponding modification stamp, to
     * the list of generated files derived from the last build. Convenience
     * method.
     * @param file Generated source file.
     * @param stamp The modification stamp of <tt>file</tt> when last checked.
     */
    public void addGenFile(IFile file, Long stamp);
    
    /**
     * Ensure that the folder belongs to the the set of folders used to contain
     * source artifacts. ({@code xbean_src}, etc).
     * @param folder Folder used to contain source artifacts.
     */
    public void addFolder(IFolder folder);
    
    /**
     * Get the collection of folders used to contain source artifacts.
     * @return the collection of folders used to contain source artifacts.
     */
    public Set<IFolder> getFolders();
    
    /**
     * Flushed the GenFiles map of its persisted values, i.e., merely reset
     * each file's stamp to <tt>0L</tt>.
     */ 
    public void flushGeneratedFiles();

    /**
     * Flush all of the collection resources, clearing prior values.
     */
    public void flush();
    
    /**
     * Flush all of the collection resources, clearing prior values. This version
     * allows the caller to specify whether or not any (derived) Java resources
     * should be forcibly deleted, regardless of the current stamp values.
     * @param force <tt>true</tt> to indicate that the derived Java resource
     * files should be deleted.
     */
    public void flush(boolean force);
}
