/*
 * Runs as the plug-in's singleton. It serves localized strings from a resource bundle, and maps
 * schema source names (file: URIs or project-relative paths) back to workspace files. It forwards
 * type system, listener and preference requests to the project's adapter or to XMLBeansBuilder.
 * start registers a workspace listener, whose visit drops a project's builder when the project is
 * removed, and a JavaCore pre-build listener. stop removes both and clears the static instance,
 * after which the string lookups return their keys.
 */
package oracle.eclipse.tools.xmlbeans;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.builder.IXMLBeansBuilderDependencyFactory;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansBuilder;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansPreBuildListener;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.BundleContext;

public final class XMLBeansBuilderPlugin extends Plugin
    implements IResourceChangeListener, IResourceDeltaVisitor,
      IXMLBeansConstants
{
  public static final String PLUGIN_ID =
    "oracle.eclipse.tools.xmlbeans";

  /**
   * Set by the constructor and cleared in stop. The static lookups read it through getDefault.
   */
  private static XMLBeansBuilderPlugin plugin;
  private static final String RESOURCE_BUNDLE =
    "oracle.eclipse.tools.xmlbeans.XMLBeansBuilderResources";
  private ResourceBundle resourceBundle;
  private XMLBeansPreBuildListener preBuildListener;

  public XMLBeansBuilderPlugin()
  {
    plugin = this;

    // Loads the bundle eagerly. If the bundle is missing, the field stays null and lookups fall
    // back to returning keys.
    getResourceBundle();
  }

  public Object getSchemaTypeSystem(IProject project)
  {
    assert project != null : "Cannot specify a null project";
    
    // Returns null when the project does not adapt to a dependency factory.
    IXMLBeansDependencyFactory factory = (IXMLBeansDependencyFactory)project.getAdapter(IXMLBeansBuilderDependencyFactory.class);
    
    if (factory != null)
    {
      IXMLBeansUtil util = factory.getXMLBeansUtil(); 
      return util.getSchemaTypeSystem(project);
    }
    
    return null;
  }
  
  public void addTypeSystemChangeListener(ITypeSystemChangeListener listener)
  {
    XMLBeansBuilder.addTypeSystemChangeListener(listener);
  }

  public void removeTypeSystemChangeListener(ITypeSystemChangeListener listener)
  {
    XMLBeansBuilder.removeTypeSystemChangeListener(listener);
  }
  
  public XMLBeansPrefs getPreferences(IProject project)
  {
    assert project != null : "Cannot specify a null project";
    
    XMLBeansBuilder builder = XMLBeansBuilder.getBuilder(project);
    
    if (builder != null)
    {
      // Null when XMLBeansBuilder has no builder registered for the project.
      return (XMLBeansPrefs)builder.getPrefs();
    }
    
    return null;
  }
  
  public static IFile fileFromSourceName(String sourceName, IProject project)
  {
    // Shorthand with no prefs and decoding turned on. Prefs are then built from the project only
    // if the gen-class root is needed.
    return fileFromSourceName(sourceName, project, null, true);
  }

  public static IFile fileFromSourceName(String sourceName, XMLBeansPrefs prefs)
  {
    return fileFromSourceName(sourceName, prefs.getProject(), prefs, true);
  }

  public static IFile fileFromSourceName(String sourceName, IProject project,
                                         XMLBeansPrefs prefs, boolean decode)
  {
    if (sourceName == null)
    {
      return null;
    }

    try
    {
      // Parsed before decoding, so a name that holds characters invalid in a URI, such as a raw
      // space, throws URISyntaxException and ends in null.
      URI uri = new URI(sourceName);

      if (!uri.isAbsolute())
      {
        if (decode)
        {
          // Turns escapes such as %20 into characters, and also turns each '+' into a space. For
          // example, my%20schema.xsd becomes my schema.xsd.
          sourceName = URLDecoder.decode(sourceName);
        }

        // A scheme-less absolute path such as /p/a.xsd is not looked up and gives null.
        IPath path = new Path(sourceName);

        // It's not a uri, it's just a relative path
        if (!path.isAbsolute())
        {
          // First check to see if the path is relative to the project.
          
          IFile file = project.getFile(path);

          // Next hop -- check for the file under the generated source
          // folder of the gen-class root.
          
          if (!file.exists())
          {
            if (prefs == null)
            {
              prefs = new XMLBeansPrefs(project);
            }
            // Second try. For example, schemas/a.xsd is looked for at gen-class
            // root/schemaorg_apache_xmlbeans/src/schemas/a.xsd.
            file = ResourcesPlugin.getWorkspace().getRoot().getFolder(prefs.getGenClassRoot().append(SRC_OUTPUT_PATH)).getFile(path);
          }

          if (file.exists())
          {
            return file;
          }
        }

        // Couldn't find it if it wasn't an absolute uri,
        // so no hope.

        return null;
      }

      // Don't recognize any other protocols.
      if (uri.getScheme().equals("file"))
      {
        IPath path;

        // Without decoding, the prefix is stripped by hand below, and escapes such as %20 stay in
        // the path.
        if (decode)
        {
          // new File(uri) throws IllegalArgumentException for a file: URI with an authority, query
          // or fragment, or for an opaque one such as file:a.xsd.
          try
          {
            // decoded, make sure we don't get badly-escaped characters here.
            path = new Path(new File(uri).getAbsolutePath());
          }
          catch (IllegalArgumentException iae)
          {
            // Just return null -- the user can know what's going on by looking at the file marker.
            return null;
          }
        }
        else
        {
          // undecoded, strip the "file:" prefix ourselves.
          path = new Path(sourceName.substring("file:".length()));
        }

        // Maps a file-system location to a workspace file. Null when the location lies outside
        // every project.
        return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
      }

      // Any other scheme, such as http, is not resolved.
      return null;
    }
    catch (URISyntaxException urlse)
    {
      LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), urlse);
      
      return null;
    }
  }

  public static String sourceNameFromFile(IFile file)
  {
    // Gives a file: URI with characters such as spaces escaped, which the decoding form of
    // fileFromSourceName maps back to the same file.
    return file.getLocation().toFile().toURI().toString();
  }

  @Override
  public void stop(BundleContext context) throws Exception
  {
    // The listeners registered in start go, so a stopped plug-in gets no more events.
    ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    JavaCore.removePreProcessingResourceChangedListener(preBuildListener);
    super.stop(context);

    plugin = null;
    // From here on, getResourceString and getString return the key unchanged.
    resourceBundle = null;
  }

  public static XMLBeansBuilderPlugin getDefault()
  {
    return plugin;
  }

  public static String getResourceString(String key)
  {
    XMLBeansBuilderPlugin plugin = getDefault();
    if (plugin == null)
    {
      // The key itself is returned whenever the plug-in is not running, the bundle is missing or
      // the key is absent, so callers get a string rather than an exception.
      return key;
    }

    ResourceBundle bundle = plugin.getResourceBundle();
    try
    {
      return (bundle != null) ? bundle.getString(key) : key;
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }

  public static String getString(String key, Object... args)
  {
    XMLBeansBuilderPlugin plugin = getDefault();
    if (plugin == null)
    {
      return key;
    }

    ResourceBundle bundle = plugin.getResourceBundle();
    try
    {
      if (bundle == null)
      {
        return key;
      }

      if (args == null || args.length == 0)
      {
        return bundle.getString(key);
      }

      // The args fill the pattern's placeholders, so a pattern's {0} becomes the first arg.
      // Without args, the bundle text is returned without MessageFormat processing.
      return MessageFormat.format(bundle.getString(key), args);
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }

  public ResourceBundle getResourceBundle()
  {
    try
    {
      // Loaded lazily. A failed load leaves the field null, so each later call tries again.
      if (resourceBundle == null)
      {
        resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
      }
    }
    catch (MissingResourceException e)
    {
      resourceBundle = null;
    }
    return resourceBundle;
  }

  @Override
  public void start(BundleContext bundle) throws Exception
  {
    super.start(bundle);

    // Registered at start and removed at stop. The pre-build listener goes through JavaCore so it
    // runs before Java building.
    ResourcesPlugin.getWorkspace().addResourceChangeListener(this,
            IResourceChangeEvent.POST_CHANGE);

    preBuildListener = new XMLBeansPreBuildListener();
    JavaCore.addPreProcessingResourceChangedListener(preBuildListener,
        IResourceChangeEvent.PRE_BUILD);
  }

  public void resourceChanged(IResourceChangeEvent event)
  {
    IResourceDelta delta = event.getDelta();

    try
    {
      // Walks the whole delta through visit. A CoreException is logged, not rethrown.
      delta.accept(this);
    }
    catch (CoreException ce)
    {
      LoggingService.logException(this, ce);
    }
  }

  public boolean visit(IResourceDelta delta) throws CoreException
  {
    IResource resource = delta.getResource();

    // A removed project drops its cached builder.
    if (delta.getKind() == IResourceDelta.REMOVED &&
        resource instanceof IProject)
    {
      XMLBeansBuilder.removeBuilder((IProject)resource);
    }

    // Returning true for the workspace root, projects and folders lets the walk go deeper; files
    // end the descent.
    if (resource instanceof IContainer)
    {
      return true;
    }

    return false;
  }
}
