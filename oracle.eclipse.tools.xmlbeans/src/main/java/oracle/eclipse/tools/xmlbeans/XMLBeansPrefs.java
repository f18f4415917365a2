package oracle.eclipse.tools.xmlbeans;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.builder.BuilderPathPrefs;
import oracle.eclipse.tools.common.util.jdt.ClasspathUtil;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Preferences for the XMLBeans builder. These are implicitly tied to the
 * project in which this class instance is created or obtained. That project
 * specification is carried in {@link #fProject}.
 */
public final class XMLBeansPrefs extends BuilderPathPrefs {

    public static final String GEN_ROOT_PREF = "gen_root";
    public static final String DEFAULT_GEN_ROOT = ".xbean_src";
    public static final String DEFAULT_GEN_CLASS_ROOT = ".xbean_bin";
    public static final String SCHEMA_TYPE_NAME_PREF = "schema-type-name";
    public static final String DEFAULT_SCHEMA_TYPE_NAME = "SchemaTypeSystem";
    public static final String SCHEMA_TYPE_NAME = "TypeSystem";
    public static final String VALIDATE_SCHEMAS_PREF = "validate-schemas";
    public static final boolean DEFAULT_VALIDATE_SCHEMAS = true;
    public static final String URI_RESOLUTION_PREF = "uri-resolution";
    public static final String NO_DOWNLOAD = "no-download";
    public static final String DOWNLOAD_NETWORK_URLS = "download-network-urls";
    public static final String WTP_URI_RESOLVER = "wtp-uri-resolver";
    public static final String DEFAULT_URI_RESOLUTION = WTP_URI_RESOLVER;
    public static final String JAVA_VERSION_PREF = "java-version";
    public static final String DEFAULT_JAVA_VERSION = "1.5";
    public static final String UNIQUE_PARTICLE_ATTRIBUTION_PREF = "unique-particle-attribution";
    public static final boolean DEFAULT_UNIQUE_PARTICLE_ATTRIBUTION = true;
    public static final String PARTICLE_VALID_RESTRICTION_PREF = "particle-valid-restriction";
    public static final boolean DEFAULT_PARTICLE_VALID_RESTRICTION = true;
    public static final String SKIP_ANNOTATIONS_PREF = "skip-annotations";
    public static final boolean DEFAULT_SKIP_ANNOTATIONS = false;
    public static final String NAMESPACES_TO_IGNORE_PREF = "namespaces-to-ignore-dups";
    public static final String SKIP_JAVA_GENERATION_PREF = "skip-java-generation";
    private static final boolean DEFAULT_SKIP_JAVA_GENERATION = false;
    public static final String INCLUDE_CLASSPATH_CONTRIBUTIONS = "include-classpath-contributions";
    public static final boolean DEFAULT_INCLUDE_CLASSPATH_CONTRIBUTIONS = false;
    public static final String GENERATE_TO_JAVA_SRC_DIR = "generate-to-java-src-dir";
    public static final boolean DEFAULT_GENERATE_TO_JAVA_SRC_DIR = true;
    public static final String DEFAULT_CUSTOM_SRC_DIR_NAME = "schemas";
    public static final IPath DEFAULT_CUSTOM_SRC_DIR = new Path(DEFAULT_CUSTOM_SRC_DIR_NAME);
    private static final String PREFS_NODE_IDE = "com.bea.wlw.xmlbeans";

    /**
     * Gets the class path used for XMLBeans compilation.
     * @param prefs - any XMLBeansPrefs for the project for which the class path
     * information is desired
     * @return an array of libraries, represented as {@link java.io.File} instances.
     * @throws JavaModelException - on failure of creating the path from the .classpath configuration
     * in the .project
     */
    public static File[] getClasspath (XMLBeansPrefs prefs) throws JavaModelException {
        IJavaProject jproject = prefs.getJavaProject();
        List<IPath> paths = ClasspathUtil.createClasspath(jproject);
        // The generated class folder is turned into a file system location so it can be compared
        // with the entries from createClasspath. Only an entry exactly equal to it is left out. If
        // getLocation returns null, nothing is excluded.
        IPath xbeanbinPath =
                (jproject.getProject().getWorkspace().getRoot().getFolder(prefs.getGenClassRoot())).getLocation();
        List<File> cp = new ArrayList<File>();
        for (IPath path : paths) {
            if (!path.equals(xbeanbinPath)) cp.add(path.toFile());
        }
        return cp.toArray(new File[cp.size()]);
    }

    public XMLBeansPrefs(final IScopeContext scopeContext) {
        super(PREFS_NODE_IDE, scopeContext);
    }

    public XMLBeansPrefs(final IProject project) {
        super(project, PREFS_NODE_IDE);
    }
    
    /**
     * Creates the preferences for the given project, copying the settings of
     * an existing preferences instance into the PREFS_NODE_IDE node.
     * @param project 
     * @param oldPrefs - the preferences to copy from, must be loaded
     * @throws BackingStoreException
     * @throws IllegalStateException - if we couldn't create the new prefs node
     */
    public XMLBeansPrefs(final IProject project, XMLBeansPrefs oldPrefs) throws BackingStoreException, IllegalStateException {
        // This constructor takes the node name first and a ProjectScope, so fProject is assigned
        // here rather than by the superclass.
        super(PREFS_NODE_IDE, new ProjectScope(project));
        fProject = project;
        
        IEclipsePreferences oldNode = oldPrefs.getPrefsNode();
        // A mutable copy of the old keys. Each key that defaultIfNotSet copies explicitly is
        // removed from it, and whatever remains is copied by the loop below.
        List<String> keys = new ArrayList<String>();
        for (String key : oldNode.keys()) {
            keys.add(key);
        }  
        
        // default null prefs
        defaultIfNotSet(fPrefsStore, fPrefsNode, oldNode, keys, VALIDATE_SCHEMAS_PREF, DEFAULT_VALIDATE_SCHEMAS);  
        defaultIfNotSet(fPrefsStore, fPrefsNode, oldNode, keys, URI_RESOLUTION_PREF, DEFAULT_URI_RESOLUTION);   
        defaultIfNotSet(fPrefsStore, fPrefsNode, oldNode, keys, JAVA_VERSION_PREF, DEFAULT_JAVA_VERSION);  
        defaultIfNotSet(fPrefsStore, fPrefsNode, oldNode, keys, UNIQUE_PARTICLE_ATTRIBUTION_PREF, DEFAULT_UNIQUE_PARTICLE_ATTRIBUTION);  
        defaultIfNotSet(fPrefsStore, fPrefsNode, oldNode, keys, PARTICLE_VALID_RESTRICTION_PREF, DEFAULT_PARTICLE_VALID_RESTRICTION);  
        defaultIfNotSet(fPrefsStore, fPrefsNode, oldNode, keys, SKIP_ANNOTATIONS_PREF, DEFAULT_SKIP_ANNOTATIONS);  
        defaultIfNotSet(fPrefsStore, fPrefsNode, oldNode, keys, INCLUDE_CLASSPATH_CONTRIBUTIONS, DEFAULT_INCLUDE_CLASSPATH_CONTRIBUTIONS);
        
        // Keys not taken by defaultIfNotSet are copied as strings. This includes keys whose old
        // value equalled the default, and these are written after their default is registered.
        for (String keyRemaining : keys) {
            fPrefsStore.setValue(keyRemaining, oldNode.get(keyRemaining, null));
        }
    }

    private static void defaultIfNotSet(ScopedPreferenceStore store, IEclipsePreferences newNode, IEclipsePreferences oldNode, List<String> keys, String prefName, boolean defaultValue) {
        // Boolean defaults are stored as the strings "true" or "false", so they compare equal to
        // the old node's string values.
        defaultIfNotSet(store, newNode, oldNode, keys, prefName, Boolean.toString(defaultValue));
    }

    private static void defaultIfNotSet(ScopedPreferenceStore store, IEclipsePreferences newNode, IEclipsePreferences oldNode, List<String> keys, String prefName, String defaultValue) {
        // If the pref is absent from the old node or equals the default, only a default is
        // registered. Otherwise the old value is put into the new node and the key is dropped from
        // the list. Example: an old validate-schemas of "false" is copied; an old "true" only sets
        // the default "true".
        if (!keys.contains(prefName) || defaultValue.equals(oldNode.get(prefName, defaultValue))) {
            store.setDefault(prefName, defaultValue);
        } else {
            newNode.put(prefName, oldNode.get(prefName, defaultValue));
            keys.remove(prefName);
        }
    }
    
    public boolean saveSubclassData() {
    	return true;
    }

    /**
     * Each getter is called before its field is assigned. Once a field is non-null its getter
     * returns the field, so a later call keeps the same values.
     */
    public void cachePrefs() {
        genRoot = getGenRoot();
        genClassRoot = getGenClassRoot();
    }
    
    
    public void loadSubclassData() {
        
    }    
    
    public IPath getDefaultCustomSrcPath() {
        return DEFAULT_CUSTOM_SRC_DIR;   
    }
    
    public boolean isRootPath(IPath path) {
        // Both generated roots count as roots, in addition to each source path currently in use.
        if (path.equals(getGenRoot()) || path.equals(getGenClassRoot())) {
            return true;
        }
        for (IClasspathEntry sourcePath: getSourcePathsInUse()) {
            if (sourcePath.getPath().equals(path)) return true;  
        }
        return false;
    }   
    
    public List<IClasspathEntry> getSourcePathsInUse() throws IllegalStateException {
        List<IClasspathEntry> sourcePathsInUse;
        if (useJavaSrcPaths()) {
            sourcePathsInUse = getJavaSourcePaths();
        } else {
            sourcePathsInUse = getSourcePaths();
        }
        return sourcePathsInUse;
    }
    
    /**
     * Resources under the generated class root are not considered to be on
     * the Java build path.
     */
    @Override
    protected boolean isOnJavaBuildPath(IResource resource) {
        // The generated class root is never treated as on the Java build path, even when the
        // superclass would include it.
        if (BuilderPathPrefs.isOnPath(getGenClassRoot(), resource.getFullPath()))
          return false;
    return super.isOnJavaBuildPath(resource);
    }


    /**
     * Cached roots, set by {@link #cachePrefs()}.
     */
    private IPath genRoot = null;
    private IPath genClassRoot = null;

    /**
     * get the gen root, by default .xbean_src
     */
    public IPath getGenRoot() {
        if (genRoot != null)
            return genRoot;
        return getPathFromPref(GEN_ROOT_PREF, DEFAULT_GEN_ROOT);
    }

    protected String getOutputDefault() {
        return DEFAULT_GEN_CLASS_ROOT;
    }

    /**
     * get the gen class root, by default .xbean_bin
     */
    public IPath getGenClassRoot() {
        if (genClassRoot != null)
            return genClassRoot;
        return getDefaultOutput();
    }



    public String getTypeSystemName() throws IllegalStateException {
        // A computed default is written into the node, so later calls return the stored name even
        // if the project name changes.
        String typeName = fPrefsNode.get(SCHEMA_TYPE_NAME_PREF, null);
        if (typeName == null) {
            // prefs not set, construct the default and store it.
            typeName = getDefaultSchemaTypeSystemName(fProject);
            fPrefsNode.put(SCHEMA_TYPE_NAME_PREF, typeName);
        }
        return typeName;
    }

    public static String getDefaultSchemaTypeSystemName(String projectName) {
        if (projectName != null) {
            String name = projectName + SCHEMA_TYPE_NAME;
            IStatus result = validateSchemaTypeSystemName(name);
            // Only ERROR severity triggers the retry; warnings keep the first name. Example:
            // "Project 1" gives "Project 1TypeSystem", which fails, then "Project_1TypeSystem".
            // Dots are replaced only on this retry.
            if (result.getSeverity() == IStatus.ERROR) {
                StringBuffer buff = new StringBuffer();
                for (int i = 0; i < projectName.length(); i++) {
                    char c = projectName.charAt(i);
                    if (c == ' ' || c == '.') {
                        buff.append('_');
                    } else {
                        buff.append(c);
                    }
                }
                name = buff.append(SCHEMA_TYPE_NAME).toString();
                result = validateSchemaTypeSystemName(name);
            }
            // If the retry still fails, for example "1abc" becoming "1abcTypeSystem", the fixed
            // DEFAULT_SCHEMA_TYPE_NAME is returned. A null project name also gets that fallback.
            if (result.getSeverity() != IStatus.ERROR) return name;
        }
        return DEFAULT_SCHEMA_TYPE_NAME;
    }

    public static String getDefaultSchemaTypeSystemName(IProject project) {
        if (project != null) {
            return getDefaultSchemaTypeSystemName(project.getName());
        }
        return getDefaultSchemaTypeSystemName((String) null);
    }

    public static IStatus validateSchemaTypeSystemName(String name) {
        // The type system name must be a legal Java package name.
        return JavaConventions.validatePackageName(name);
    }


    /**
     * Gets the path of the given resource relative to the source root which
     * contains the given resource. For example, given a project, say 
     * /WorkspaceA/Project1, with source root ".xbean_src" that has resource 
     * /WorkspaceA/Project1/.xbean_src/foo/Bar.java, then this 
     * method would return foo/Bar.java
     * 
     * @param resource - target resource
     * @return the relative path, or null if the resource is not on a source path
     */
    public IPath getPathRelativeToSourcePath (IResource resource) {
        if (!isOnSourcePath(resource)) return null;
        IResource child = resource;
        IContainer parent = resource.getParent();
        if (parent == null) return null;
        // Walks upward until the parent is off the source path, so child ends as the topmost
        // ancestor still on it. Example: for /Project1/.xbean_src/foo/Bar.java, child is
        // /Project1/.xbean_src (2 segments) and foo/Bar.java is returned. Running out of parents
        // returns null.
        while (isOnSourcePath(parent)) {
            child = parent;
            parent = parent.getParent();
            if (parent == null) return null;
        }
        return resource.getFullPath().removeFirstSegments(child.getFullPath().segmentCount());
    }

    public boolean isSkipJavaGeneration() {
      return fPrefsNode.getBoolean(SKIP_JAVA_GENERATION_PREF, DEFAULT_SKIP_JAVA_GENERATION);
    }
    
    public boolean includeClasspathContributions() {
        return fPrefsNode.getBoolean(INCLUDE_CLASSPATH_CONTRIBUTIONS, DEFAULT_INCLUDE_CLASSPATH_CONTRIBUTIONS);
      }

}
