/*
 * Locates a JDK tools.jar, builds a class loader over the project's XMLBeans library bundle plus
 * that jar, and reflectively calls BindingConfigImpl.forConfigDocuments to get a BindingConfig.
 * createBindingConfig first resolves the tools.jar and fails with a CoreException if none is
 * found. It then makes sure the static loader and Method exist, and runs the call under a swapped
 * thread context class loader that is restored in finally. The loader and Method are static and
 * shared by every call: they are built once and reused afterwards.
 */
package oracle.eclipse.tools.xmlbeans.builder.verdep;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.util.PluginUtil;
import oracle.eclipse.tools.common.util.classloader.ClassLoaderThatDoesntCacheAndLockJars;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.common.util.sun.ToolsJARLocator;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansFacet;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansBuilder;

import org.apache.xmlbeans.BindingConfig;
import org.apache.xmlbeans.impl.xb.xmlconfig.ConfigDocument;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Class <code>BindingConfigUtil</code> obtains a <code>BindingConfig</code> from XMLbeans.
 */
public final class BindingConfigUtil
{
  /**
   * Shared class loader, created together with forConfigDocuments and kept for all later calls.
   */
  private static ClassLoader      bindingConfigClassLoader      = null;

  /**
   * A non-null value marks initialization as done; initializeBindingConfigClassLoader checks it
   * before rebuilding anything.
   */
  private static Method                 forConfigDocuments       = null;

  protected static BindingConfig createBindingConfig(final IProject project, final ConfigDocument.Config[] configs,
    final File[] javaFiles, final File[] classpath) throws CoreException
  {
    final Thread thread = Thread.currentThread();
    final ClassLoader threadClassLoader = thread.getContextClassLoader();

    BindingConfig config = null;
    final URL toolsJARURL = findToolsJar(project);

    // A missing tools.jar is reported as an error before any class loading is tried.
    if (toolsJARURL == null)
      throw new CoreException(new Status(IStatus.ERROR, XMLBeansBuilderPlugin.PLUGIN_ID, 0, XMLBeansBuilderPlugin
        .getResourceString("tools.jar-not-found"), null));

    try
    {
      initializeBindingConfigClassLoader(project, toolsJARURL);

      // The context loader is switched so that lookups made through it inside the reflective call
      // resolve against the binding loader rather than the caller's.
      thread.setContextClassLoader(bindingConfigClassLoader);
      // The target is null because the matched method is invoked statically; the three arrays are
      // passed through as its arguments.
      config = (BindingConfig) forConfigDocuments.invoke(null, configs, javaFiles, classpath);

    }
    catch (final CoreException ce)
    {
      // Rethrown unchanged so the generic handler below does not wrap it a second time.
      throw ce;
    }
    catch (final Exception e)
    {
      throw new CoreException(new Status(IStatus.ERROR, XMLBeansBuilderPlugin.PLUGIN_ID, 0, XMLBeansBuilderPlugin
        .getResourceString("error-bindingconfig"), e));
    }
    finally
    {
      // Runs on success and failure alike, so the caller's thread never keeps the binding loader.
      thread.setContextClassLoader(threadClassLoader);
    }

    return config;
  }

  protected static void initializeBindingConfigClassLoader(final IProject project, final URL toolsJARURL)
    throws CoreException
  {
    if (forConfigDocuments == null)
    {
      try
      {
        final List<URL> urls = new ArrayList<URL>();

        // The URL list holds the library bundle location first and the tools.jar last, with
        // XMLBeansProcessor's loader as parent.
        final String libraryBundleID = XMLBeansFacet.getLibraryBundleID(project);
        urls.addAll(collectPluginJars(libraryBundleID));
        urls.add(toolsJARURL);

        bindingConfigClassLoader = new ClassLoaderThatDoesntCacheAndLockJars(
          urls.toArray(new URL[urls.size()]), XMLBeansProcessor.class.getClassLoader())
        {
          public Class loadClass(final String name) throws ClassNotFoundException
          {
            // Classes in these two packages are loaded child-first from this loader's own URLs, so
            // they link against tools.jar; for example BindingConfigImpl comes from here, while
            // org.apache.xmlbeans.BindingConfig is delegated to the parent.
            if (name.startsWith("org.apache.xmlbeans.impl.config") || name.startsWith("org.apache.xmlbeans.impl.jam"))
            {

              // Checking already-loaded classes first avoids defining the same class twice, which
              // would raise a LinkageError.
              Class clazz = findLoadedClass(name);
              if (clazz == null)
              {
                clazz = findClass(name);
              }
              return clazz;
            }
            else
            {
              return super.loadClass(name);
            }
          };
        };

        // Now, we have to use reflection to load and call an
        // instance of the org.apache.xmlbeans.BindingConfig class as far
        // as the binding config class is concerned.
        final Class bindingConfigImpl = bindingConfigClassLoader.loadClass("org.apache.xmlbeans.impl.config.BindingConfigImpl");
        // Only public methods are searched, matched by name alone; the first match is kept.
        final Method[] methods = bindingConfigImpl.getMethods();
        for (final Method method : methods)
          if (method.getName().equals("forConfigDocuments"))
          {
            forConfigDocuments = method;
            break;
          }

      }
      catch (final Exception e)
      {
        throw new CoreException(new Status(IStatus.ERROR, XMLBeansBuilderPlugin.PLUGIN_ID, 0, XMLBeansBuilderPlugin
          .getResourceString("error-getting-binding-config-classloader"), e));
      }
    }
  }

  private static URL findToolsJar(final IProject project) throws CoreException
  {
    // A tools.jar from a J2SE-1.5 environment is preferred.
    File toolsJARFile = ToolsJARLocator.findToolsJAR("J2SE-1.5");

    if (toolsJARFile == null)
    {
      // No 1.5 tools.jar installed: warn on the project and fall back
      // to the default tools.jar.
      XMLBeansBuilder.createMarker(project, XMLBeansBuilderPlugin
        .getResourceString("no-1.5-tools.jar"), IMarker.SEVERITY_WARNING);

      // A warning marker is put on the project before falling back to the default tools.jar.
      toolsJARFile = ToolsJARLocator.findToolsJAR();
    }

    // A null or non-existent file yields null, which createBindingConfig turns into an error.
    if (toolsJARFile == null || !toolsJARFile.exists())
      return null;

    try
    {
      return toolsJARFile.toURI().toURL();
    }
    catch (final MalformedURLException murle)
    {
      // The bad URL is logged rather than thrown, and null signals the failure.
      LoggingService.logException(XMLBeansBuilderPlugin.PLUGIN_ID, murle);
      return null;
    }
  }

  private static List<URL> collectPluginJars(final String pluginId) throws IOException
  {
    final List<URL> ret = new ArrayList<URL>();

    URL url = PluginUtil.getPluginLocation(pluginId).toFile().toURI().toURL();

    if (url != null)
    {
      // The bundle URL is converted with Platform.asLocalURL so the class loader gets a local URL;
      // the list holds at most one entry.
      url = Platform.asLocalURL(url);
      ret.add(url);
    }

    return ret;
  }
}
