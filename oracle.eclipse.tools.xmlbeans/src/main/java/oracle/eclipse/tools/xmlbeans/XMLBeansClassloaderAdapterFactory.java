package oracle.eclipse.tools.xmlbeans;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oracle.eclipse.tools.common.util.Pair;
import oracle.eclipse.tools.common.util.classloader.AbstractClassLoaderAdapterFactory;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.lib.IXMLBeansLibConstants;
import oracle.eclipse.tools.xmlbeans.lib.XBeansLibClasspathContainer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.osgi.framework.Bundle;

/**
 * This factory is responsible for handling the dependency AdapterManager.
 */
public final class XMLBeansClassloaderAdapterFactory extends AbstractClassLoaderAdapterFactory
{

  /**
   * TYPES maps a declared interface name to its implementation class name. VERSION_BUNDLES maps an
   * XMLBeans version string to the library bundle whose class loader is used for that version.
   */
  @SuppressWarnings ("unchecked")
  private final static Map<String, String> TYPES = new HashMap<String, String>(),
                                           VERSION_BUNDLES = new HashMap<String, String>();
  /**
   * Each key here must cover every version getVersionForProject can return, because
   * getClasspathURLsForAdapter dereferences the lookup result directly.
   */
  private final static Map<String, Pair<String, String>> VERSION_BUNDLE_PATHS = new HashMap<String, Pair<String, String>>();


  static
  {
    //Add mappings for dependencies listed in the plugin.xml where we instantiate implementations
    //for a declared interface.
    TYPES.put("oracle.eclipse.tools.xmlbeans.IXMLBeansDependencyFactory",
              "oracle.eclipse.tools.xmlbeans.XMLBeansDependencyFactory");

    TYPES.put(
        "oracle.eclipse.tools.xmlbeans.builder.IXMLBeansBuilderDependencyFactory",
        "oracle.eclipse.tools.xmlbeans.builder.XMLBeansBuilderDependencyFactory");
    
    // Classes to adapt from an IProject for 2.0 and 2.1
    VERSION_BUNDLES.put(XMLBeansFacet.VERSION_2_0, IXMLBeansLibConstants.V21_XBEANS_BUNDLE_ID);
    // 2.0 has no bundle of its own; it shares the 2.1 bundle and, below, the 2.1 jar.
    VERSION_BUNDLES.put(XMLBeansFacet.VERSION_2_1, IXMLBeansLibConstants.V21_XBEANS_BUNDLE_ID);

    // Classes to adapt from an IProject for 2.2
    VERSION_BUNDLES.put(XMLBeansFacet.VERSION_2_2, IXMLBeansLibConstants.V22_XBEANS_BUNDLE_ID);
    
    // Classes to adapt from an IProject for 2.3
    VERSION_BUNDLES.put(XMLBeansFacet.VERSION_2_3, IXMLBeansLibConstants.V23_XBEANS_BUNDLE_ID);
    
    // Source of jar files to instantiate classes from for 2.0 and 2.1
    VERSION_BUNDLE_PATHS.put(XMLBeansFacet.VERSION_2_0,
        new Pair<String, String>(XMLBeansBuilderPlugin.PLUGIN_ID,
                                 "xmlbeansv21.jar"));

    VERSION_BUNDLE_PATHS.put(XMLBeansFacet.VERSION_2_1,
        new Pair<String, String>(XMLBeansBuilderPlugin.PLUGIN_ID,
                                 "xmlbeansv21.jar"));
    
    // Source of jar files to instantiate classes from for 2.2
    VERSION_BUNDLE_PATHS.put(XMLBeansFacet.VERSION_2_2,
        new Pair<String, String>(XMLBeansBuilderPlugin.PLUGIN_ID,
                                 "xmlbeansv22.jar"));
    
    // Source of jar files to instantiate classes from for 2.3
    VERSION_BUNDLE_PATHS.put(XMLBeansFacet.VERSION_2_3,
        new Pair<String, String>(XMLBeansBuilderPlugin.PLUGIN_ID,
                                 "xmlbeansv23.jar"));
    
  }

  /**
   * Constructor, calls super.
   */
  public
  XMLBeansClassloaderAdapterFactory()
  {
    super();
  }

  
  /**
   * Gets a cache key for the adaptableObject. If an IProject is passed in,
   * the key is based on the project's XMLBeans version.
   */
  @Override
  protected Key getCacheKey(Object adaptableObject,
                            Class adapterType)
  {   
      // Projects are keyed by their XMLBeans version string, not by the project itself. Two
      // projects on the same version therefore produce the same key for a given adapter type.
      if (adaptableObject instanceof IProject) 
      {
          String version = getVersionForProject((IProject)adaptableObject);
          return super.getCacheKey(version, adapterType);          
      }
      return super.getCacheKey(adaptableObject, adapterType);
  }

  /**
   * Instantiates a classloader. Only an IProject gets a classloader; for
   * anything else null is returned.
   */
  @Override
  protected ClassLoader instantiateClassLoader(Object adaptableObject,
                                               Class adapterType)
  {
    // Only projects get a class loader. Any other adaptable yields null here.
    if(adaptableObject instanceof IProject) 
        return super.instantiateClassLoader(adaptableObject,adapterType);        
    return null;
  }
  
  /**
   * Resolution order: the installed facet version first, then the XMLBeans classpath container on
   * the project, then 2.3 as the default. The result is always one of the facet's version strings.
   */
  private String getVersionForProject(IProject project)
  {
    try
    {
      IFacetedProject fproj = ProjectFacetsManager.create(project);
      if (fproj != null)
      {  
        String installedVersion = XMLBeansFacet.getInstalledVersion(project);
        // A faceted project with no XMLBeans facet recorded is treated as 2.3.
        if(installedVersion == null) return XMLBeansFacet.VERSION_2_3;
        return installedVersion;
      } 
    }
    catch (CoreException e)
    {
      //fall through to the classpath container check
    }
    
    IPath entryPath = 
      XBeansLibClasspathContainer.getCurrentXMLBeansContainerPath(project);
    
    if(entryPath != null)
    { 
      if(entryPath.equals(IXMLBeansLibConstants.V21_XBEANS_CONTAINER))
        return XMLBeansFacet.VERSION_2_1;
      if(entryPath.equals(IXMLBeansLibConstants.V22_XBEANS_CONTAINER))
        return XMLBeansFacet.VERSION_2_2;
      if(entryPath.equals(IXMLBeansLibConstants.V23_XBEANS_CONTAINER))
        return XMLBeansFacet.VERSION_2_3;
    
      // A container path that matches none of the known containers maps to 2.2, not to the 2.3
      // default.
      return XMLBeansFacet.VERSION_2_2;
    }
    // No XMLBeans container at all, or a CoreException from the facet lookup with no container,
    // gives 2.3.
    return XMLBeansFacet.VERSION_2_3;
  }

  /**
   * Returns the classpath URLs of the XMLBeans jar for the project's version.
   */
  protected URL []
  getClasspathURLsForAdapter(Object adaptableObject)
  {
    // Non-project adaptables get an empty array, never null.
    URL [] urls = new URL[0];
    if(adaptableObject instanceof IProject)
    {
      IProject project = (IProject)adaptableObject;
      String version = getVersionForProject(project);
      Pair<String, String> bundlePath = VERSION_BUNDLE_PATHS.get(version);
      URL url = getURLForBundlePath(bundlePath.getFirst(), bundlePath.getSecond());
      // If the jar URL cannot be resolved, the result stays empty rather than holding a null
      // element.
      if(url != null) urls = new URL[] {url};
    }
    return urls;
  }  

  /**
   * Returns the ClassLoader that will be used to instantiate classes.
   */
  protected ClassLoader getClassLoaderFor(Object adaptableObject)
  {
    if(adaptableObject instanceof IProject)
    {
      IProject project = (IProject)adaptableObject;
      String version = getVersionForProject(project);
      String bundleID = VERSION_BUNDLES.get(version);
      Bundle bundle = Platform.getBundle(bundleID); 
      try
      {
        // This returns the loader that defined SchemaTypeSystem inside the version's library
        // bundle, so adapter classes resolve XMLBeans types from that version.
        return bundle.loadClass("org.apache.xmlbeans.SchemaTypeSystem").getClassLoader();
      }
      catch (ClassNotFoundException cnfe)
      {
        // On failure the exception is logged and null is returned.
        LoggingService.logException(XMLBeansBuilderPlugin.PLUGIN_ID,cnfe);
      }
    }
    return null;
  }

  /**
   * Return the implementation class name for the passed in interface
   */
  protected String
  getImplementationType(String interfaceType)
  {
    // Returns null for an interface with no mapping in TYPES.
    return TYPES.get(interfaceType);
  }
}
