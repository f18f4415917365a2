/*
 * Edits a project's META-INF/MANIFEST.MF to add or remove optional-package dependencies, which are
 * stored as names in Extension-List plus per-name Extension-Name and Specification-Version main
 * attributes. Both public methods find the manifest through the root of the project's virtual
 * component and read it from disk with java.util.jar.Manifest. They then change the main
 * attributes, write the whole manifest back and refresh the workspace file. Adding creates the
 * manifest when it is missing. Removing does nothing when the file or its Extension-List is
 * missing.
 */
package oracle.eclipse.tools.xmlbeans.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jst.j2ee.internal.project.ManifestFileCreationAction;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;

public final class OptionalPackageUtil
{
  /**
   * One dependency: the token used in Extension-List, which also prefixes its attribute names, the
   * extension name, and a specification version that may be null.
   */
  public static class OptionalPackage
  {
    private final String fListName;
    private final String fExtensionName;
    private final String fSpecVersion;

    public OptionalPackage( final String listName,
                            final String extensionName,
                            final String specVersion )
    {
      fListName = listName;
      fExtensionName = extensionName;
      fSpecVersion = specVersion;
    }

    public String getListName()
    {
      return fListName;
    }

    public String getExtensionName()
    {
      return fExtensionName;
    }

    public String getSpecVersion()
    {
      return fSpecVersion;
    }
  }

  /*
    The manifest attributes written for each optional package are:

      Extension-List:
        A white-space-delimited list of the names of the extensions this
        archive depends on.

      X-Extension-Name:
        The extension name for list entry X.

      X-Specification-Version:
        The specification version for list entry X, written only when one
        is given.

    Example:

      Extension-List: dependentLibrary1
      dependentLibrary1-Extension-Name: org.foo.extension
      dependentLibrary1-Specification-Version: 2.1
  */
  public static void addOptionalPackagesToManifest(
  final IProject project,
  final Collection<OptionalPackage> packages )
  throws IOException, CoreException
  {
    IPath manifestPath = getManifestPath( project );
    IFile manifestIFile =
      ResourcesPlugin.getWorkspace().getRoot().getFile( manifestPath );

    // The manifest must exist before its raw location is read below, so a missing one is created
    // from the project first.
    if ( ! manifestIFile.exists() )
      ManifestFileCreationAction.createManifestFile( manifestIFile, project );

    // The file is read and written through java.io at its raw file-system location, not through
    // the workspace API, and the workspace is refreshed after the write.
    final File manifestFile = manifestIFile.getRawLocation().toFile();
    final Manifest manifest = readManifestFile( manifestFile );
    final Attributes attribs = manifest.getMainAttributes();
    StringBuffer extensionList = new StringBuffer();

    final String currentValue =
      attribs.getValue( Attributes.Name.EXTENSION_LIST );

    // With no existing list the buffer starts empty. Each appended name is preceded by a space, so
    // adding "lib1" to nothing stores " lib1".
    if ( currentValue != null )
      extensionList.append( currentValue );

    // Skip (and drop from the collection) packages already in the list
    {
      final Iterator iterator = packages.iterator();
      // The list is captured once, before the loop. Two packages with the same list name in one
      // call are therefore both appended.
      final String currentList = extensionList.toString();

      while ( iterator.hasNext() )
      {
        final OptionalPackage pkg = (OptionalPackage) iterator.next();

        // Whole names only: "lib1" does not count as present when "lib10" is listed.
        if ( ( " " + currentList + " " ).contains( " " + pkg.getListName() + " " ) )
          iterator.remove();
        else
        {
          extensionList.append( " " );
          extensionList.append( pkg.getListName() );
        }
      }

      // The attribute is rewritten even when no name was appended.
      attribs.putValue( Attributes.Name.EXTENSION_LIST.toString(),
                        extensionList.toString() );
    }

    // Only packages not already listed remain in the collection, so attributes of entries that
    // were already present are left as they were. For example, list name "lib1" with version "2.1"
    // gives "lib1-Extension-Name" and "lib1-Specification-Version: 2.1". putValue builds an
    // Attributes.Name, which rejects names that are not legal manifest names.
    for ( final OptionalPackage pkg : packages )
    {
      attribs.putValue(
        pkg.getListName() + "-" + Attributes.Name.EXTENSION_NAME,
        pkg.getExtensionName() );

      if ( pkg.getSpecVersion() != null )
      {
        attribs.putValue(
          pkg.getListName() + "-" + Attributes.Name.SPECIFICATION_VERSION,
          pkg.getSpecVersion() );
      }
    }

    // The write replaces the whole file on disk, bypassing the workspace, and the refresh
    // afterwards brings the workspace back in sync.
    writeManifestFile( manifestFile, manifest );
    manifestIFile.refreshLocal( IResource.DEPTH_ZERO, null );
  }

  /**
   * Parses the manifest from the file. The stream is closed in the finally block even when parsing
   * throws, and the IOException reaches the caller.
   */
  private static Manifest readManifestFile( final File manifestFile )
  throws IOException
  {
    Manifest manifest = null;
    FileInputStream fis = null;

    try
    {
      fis = new FileInputStream( manifestFile );
      manifest = new Manifest( fis );
    }
    finally
    {
      if ( fis != null )
        fis.close();
    }

    return manifest;
  }

  /**
   * Overwrites the file with the serialized manifest and closes the stream whether or not writing
   * fails.
   */
  private static void writeManifestFile(
  final File manifestFile,
  final Manifest manifest )
  throws IOException
  {
    FileOutputStream fos = null;

    try
    {
      fos = new FileOutputStream( manifestFile );
      manifest.write( fos );
      fos.flush();
    }
    finally
    {
      if ( fos != null )
        fos.close();
    }
  }

  /**
   * Returns the workspace-relative path of MANIFEST.MF under the META-INF folder of the virtual
   * component root, that is, the real folder the component maps to.
   */
  private static IPath getManifestPath( final IProject project )
  {
    IVirtualComponent vcomp = ComponentCore.createComponent(project);
    IVirtualFolder vfolder  = vcomp.getRootFolder().getFolder("META-INF");
    return vfolder.getUnderlyingFolder().getFullPath().append("MANIFEST.MF");
  }

  public static void removeOptionalPackagesFromManifest(
  final IProject project,
  final Collection<OptionalPackage> packages )
  throws IOException, CoreException
  {
    final IPath manifestPath = getManifestPath( project );
    final IFile manifestIFile =
      ResourcesPlugin.getWorkspace().getRoot().getFile( manifestPath );
    final File manifestFile = manifestIFile.getRawLocation().toFile();

    // The manifest is never created here, because a missing file leaves nothing to remove.
    if ( ! manifestIFile.exists() )
      return;

    final Manifest manifest = readManifestFile( manifestFile );
    final Attributes attribs = manifest.getMainAttributes();
    final String currentList =
      attribs.getValue( Attributes.Name.EXTENSION_LIST );

    // Without an Extension-List nothing is touched, including any leftover per-package attributes.
    if ( currentList == null )
      return;

    StringBuffer extensionList = new StringBuffer();
    // Each kept token is followed by a space, so removing "b" from "a b c" writes "a c " with a
    // trailing space. Removing every name writes an empty value; the attribute itself stays.
    StringTokenizer st = new StringTokenizer( currentList, " " );

    while ( st.hasMoreTokens() )
    {
      final String listName = st.nextToken();
      boolean add = true;

      for ( final OptionalPackage pkg : packages )
      {
        if ( listName.equals( pkg.getListName() ) )
        {
          add = false;
          break;
        }
      }

      if ( add )
      {
        extensionList.append( listName );
        extensionList.append( " " );
      }
    }

    attribs.putValue( Attributes.Name.EXTENSION_LIST.toString(),
                      extensionList.toString() );

    // For each package every main attribute key is scanned. Removing through the iterator deletes
    // the entry from the Attributes map while the scan continues.
    for ( final OptionalPackage pkg : packages )
    {
      for ( final Iterator iterator = attribs.keySet().iterator();
            iterator.hasNext(); )
      {
        final Attributes.Name name = (Attributes.Name) iterator.next();

        // Prefix match on the name and its dash: removing "lib1" drops "lib1-Extension-Name" but
        // keeps "lib10-Extension-Name".
        if ( name.toString().startsWith( pkg.getListName() + "-" ) )
          iterator.remove();
      }
    }

    writeManifestFile( manifestFile, manifest );
    manifestIFile.refreshLocal( IResource.DEPTH_ZERO, null );
  }
}
