package oracle.eclipse.tools.common.util.classloader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/**
 * A class loader over jars and folders, given as file URLs, that opens a jar only for the length
 * of one lookup: no jar stays open or cached, so the files can be replaced or deleted while the
 * loader is in use. Delegation is parent first.
 */
public class ClassLoaderThatDoesntCacheAndLockJars extends ClassLoader
{
  private final File[] fRoots;

  public ClassLoaderThatDoesntCacheAndLockJars(URL[] urls, ClassLoader parent)
  {
    super(parent);
    fRoots = new File[urls.length];
    for (int i = 0; i < urls.length; i++)
    {
      try
      {
        fRoots[i] = new File(urls[i].toURI());
      }
      catch (URISyntaxException | IllegalArgumentException e)
      {
        fRoots[i] = new File(urls[i].getPath());
      }
    }
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException
  {
    byte[] bytes = readEntry(name.replace('.', '/') + ".class");
    if (bytes == null)
      throw new ClassNotFoundException(name);
    return defineClass(name, bytes, 0, bytes.length);
  }

  @Override
  protected URL findResource(String name)
  {
    File root = findRoot(name);
    try
    {
      if (root == null)
        return null;
      if (root.isDirectory())
        return new File(root, name).toURI().toURL();
      return new URL("jar:" + root.toURI().toURL() + "!/" + name);
    }
    catch (MalformedURLException mue)
    {
      return null;
    }
  }

  /**
   * Reads the resource into memory, so that the stream holds no jar open.
   */
  @Override
  public InputStream getResourceAsStream(String name)
  {
    InputStream parentStream = getParent() != null ? getParent().getResourceAsStream(name) : null;
    if (parentStream != null)
      return parentStream;
    byte[] bytes = readEntry(name);
    return bytes != null ? new ByteArrayInputStream(bytes) : null;
  }

  private byte[] readEntry(String name)
  {
    File root = findRoot(name);
    try
    {
      if (root == null)
        return null;
      if (root.isDirectory())
        return Files.readAllBytes(new File(root, name).toPath());
      try (ZipFile zip = new ZipFile(root); InputStream in = zip.getInputStream(zip.getEntry(name)))
      {
        return in.readAllBytes();
      }
    }
    catch (IOException ioe)
    {
      return null;
    }
  }

  /**
   * @return the first folder or jar that holds the entry, or null; the jar is closed again
   */
  private File findRoot(String name)
  {
    for (File root : fRoots)
    {
      if (root.isDirectory() ? new File(root, name).isFile() : hasEntry(root, name))
        return root;
    }
    return null;
  }

  private static boolean hasEntry(File jar, String name)
  {
    try (ZipFile zip = new ZipFile(jar))
    {
      return zip.getEntry(name) != null;
    }
    catch (IOException ioe)
    {
      // an unreadable or missing jar holds nothing
      return false;
    }
  }
}
