package oracle.eclipse.tools.common.util.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * An adapter factory whose adapters are classes that the plug-in carries outside its own class
 * path (in jars given by getClasspathURLsForAdapter). Each adapter is created once per cache key,
 * from a class loader that resolves the plug-in's own classes from the plug-in and the XMLBeans
 * classes from getClassLoaderFor.
 */
public abstract class AbstractClassLoaderAdapterFactory implements IAdapterFactory
{
  private static final String[] DELEGATED_PACKAGES = { "org.apache.xmlbeans.", "schemaorg_apache_xmlbeans." };

  private final Map<Key, Object> fAdapters = new HashMap<Key, Object>();

  public synchronized <T> T getAdapter(Object adaptableObject, Class<T> adapterType)
  {
    Key key = getCacheKey(adaptableObject, adapterType);
    Object adapter = fAdapters.get(key);
    if (adapter == null)
    {
      String implementation = getImplementationType(adapterType.getName());
      ClassLoader loader = implementation != null ? instantiateClassLoader(adaptableObject, adapterType) : null;
      if (loader == null)
        return null;
      try
      {
        adapter = loader.loadClass(implementation).getDeclaredConstructor().newInstance();
      }
      catch (Exception | LinkageError e)
      {
        LoggingService.logException(FrameworkUtil.getBundle(getClass()).getSymbolicName(), e);
        return null;
      }
      fAdapters.put(key, adapter);
    }
    return adapterType.isInstance(adapter) ? adapterType.cast(adapter) : null;
  }

  /**
   * The adapter types are declared with the factory in plugin.xml.
   */
  public Class<?>[] getAdapterList()
  {
    return new Class<?>[0];
  }

  protected Key getCacheKey(Object adaptableObject, Class adapterType)
  {
    return new Key(adaptableObject, adapterType);
  }

  protected ClassLoader instantiateClassLoader(Object adaptableObject, Class adapterType)
  {
    final ClassLoader delegate = getClassLoaderFor(adaptableObject);
    return new ClassLoaderThatDoesntCacheAndLockJars(getClasspathURLsForAdapter(adaptableObject),
                                                     getClass().getClassLoader())
    {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
      {
        if (delegate != null)
          for (String prefix : DELEGATED_PACKAGES)
            if (name.startsWith(prefix))
              return delegate.loadClass(name);
        return super.loadClass(name, resolve);
      }
    };
  }

  /**
   * @return a local file URL of the entry at path in the bundle, or null when either is absent
   */
  protected URL getURLForBundlePath(String bundleId, String path)
  {
    Bundle bundle = Platform.getBundle(bundleId);
    URL entry = bundle != null ? bundle.getEntry(path) : null;
    if (entry == null)
      return null;
    try
    {
      return FileLocator.toFileURL(entry);
    }
    catch (IOException ioe)
    {
      LoggingService.logException(bundleId, ioe);
      return null;
    }
  }

  protected abstract URL[] getClasspathURLsForAdapter(Object adaptableObject);

  protected abstract ClassLoader getClassLoaderFor(Object adaptableObject);

  protected abstract String getImplementationType(String interfaceType);

  /**
   * Identifies a cached adapter by the adaptable (or what stands for it) and the adapter type.
   */
  protected static final class Key
  {
    private final Object fAdaptable;
    private final Class fType;

    public Key(Object adaptable, Class type)
    {
      fAdaptable = adaptable;
      fType = type;
    }

    @Override
    public boolean equals(Object o)
    {
      if (!(o instanceof Key))
        return false;
      Key other = (Key) o;
      return (fAdaptable == null ? other.fAdaptable == null : fAdaptable.equals(other.fAdaptable))
          && fType == other.fType;
    }

    @Override
    public int hashCode()
    {
      return (fAdaptable == null ? 0 : fAdaptable.hashCode()) * 31 + (fType == null ? 0 : fType.hashCode());
    }
  }
}
