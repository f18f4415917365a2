// Stand-in for WTP's J2EE ManifestFileCreationAction (not served by any registry here):
// only the call this plug-in makes, writing a minimal manifest.
package org.eclipse.jst.j2ee.internal.project;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ManifestFileCreationAction
{
  public static void createManifestFile(IFile file, IProject project) throws CoreException
  {
    createFolders(file.getParent());
    byte[] content = "Manifest-Version: 1.0\n\n".getBytes(StandardCharsets.UTF_8);
    file.create(new ByteArrayInputStream(content), true, null);
  }

  private static void createFolders(IContainer container) throws CoreException
  {
    if (container instanceof IFolder && !container.exists())
    {
      createFolders(container.getParent());
      ((IFolder) container).create(true, true, null);
    }
  }
}
