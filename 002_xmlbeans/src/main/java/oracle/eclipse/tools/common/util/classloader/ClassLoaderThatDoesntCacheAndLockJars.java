package oracle.eclipse.tools.common.util.classloader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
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
    for (File root : fRoots)
    {
      try
      {
        if (root.isDirectory())
        {
          File file = new File(root, name);
          if (file.isFile())
            return file.toURI().toURL();
        }
        else if (root.isFile())
        {
          try (ZipFile zip = new ZipFile(root))
          {
            if (zip.getEntry(name) != null)
              return new URL("jar:" + root.toURI().toURL() + "!/" + name);
          }
        }
      }
      catch (IOException ioe)
      {
        // an unreadable root holds nothing
      }
    }
    return null;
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
    for (File root : fRoots)
    {
      try
      {
        if (root.isDirectory())
        {
          File file = new File(root, name);
          if (file.isFile())
            return Files.readAllBytes(file.toPath());
        }
        else if (root.isFile())
        {
          try (ZipFile zip = new ZipFile(root))
          {
            ZipEntry entry = zip.getEntry(name);
            if (entry != null)
              try (InputStream in = zip.getInputStream(entry))
              {
                return in.readAllBytes();
              }
          }
        }
      }
      catch (IOException ioe)
      {
        // an unreadable root holds nothing
      }
    }
    return null;
  }
}
