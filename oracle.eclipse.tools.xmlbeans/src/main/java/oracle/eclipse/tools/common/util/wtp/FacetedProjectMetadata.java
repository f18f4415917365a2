/*
 * Parses the facet metadata XML from disk into one XMLMemento in the constructor and wraps each
 * installed child as an InstalledFacet. Each InstalledFacet reads and writes attributes of its
 * element directly, so setVersion changes the shared document, and save serializes that whole
 * document back into the workspace file. The constructor fails with a CoreException when the file
 * cannot be read or parsed, so callers can test isFacetedProject first.
 */
package oracle.eclipse.tools.common.util.wtp;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

/**
 * Reads and writes the project's facet metadata file directly, without the faceted-project
 * framework, so that versions the framework no longer knows can still be read and changed.
 */
public final class FacetedProjectMetadata
{
  private static final String METADATA_FILE = ".settings/org.eclipse.wst.common.project.facet.core.xml";

  private final XMLMemento fDocument;
  private final List<InstalledFacet> fInstalledFacets = new ArrayList<InstalledFacet>();

  public static boolean isFacetedProject(IProject project)
  {
    // getLocation is null for a project with no local file system location, so such a project
    // counts as not faceted.
    IPath location = project.getFile(METADATA_FILE).getLocation();
    return location != null && location.toFile().isFile();
  }

  public FacetedProjectMetadata(IProject project) throws CoreException
  {
    // The file is read as UTF-8 straight from the file system. A null location throws inside the
    // try, is caught, and also ends as a CoreException.
    try (Reader reader = new FileReader(project.getFile(METADATA_FILE).getLocation().toFile(), StandardCharsets.UTF_8))
    {
      fDocument = XMLMemento.createReadRoot(reader);
    }
    catch (Exception e)
    {
      throw new CoreException(new Status(IStatus.ERROR, "oracle.eclipse.tools.xmlbeans", e.getMessage(), e));
    }
    for (IMemento installed : fDocument.getChildren("installed"))
      fInstalledFacets.add(new InstalledFacet(installed));
  }

  public List<InstalledFacet> getInstalledFacets()
  {
    // The list is returned as is, and edits through its InstalledFacet objects show up in the
    // document that save writes.
    return fInstalledFacets;
  }

  public void save(IProject project) throws CoreException
  {
    try
    {
      StringWriter out = new StringWriter();
      fDocument.save(out);
      IFile file = project.getFile(METADATA_FILE);
      // Refreshing first brings the workspace in step with the file on disk before setContents.
      // FORCE writes even if the two are still out of sync.
      file.refreshLocal(IResource.DEPTH_ZERO, null);
      file.setContents(new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8)), IResource.FORCE, null);
    }
    catch (IOException e)
    {
      throw new CoreException(new Status(IStatus.ERROR, "oracle.eclipse.tools.xmlbeans", e.getMessage(), e));
    }
  }

  /**
   * One installed element of the metadata: facet id and version.
   */
  public static final class InstalledFacet
  {
    private final IMemento fElement;

    InstalledFacet(IMemento element)
    {
      fElement = element;
    }

    public String getFacetId()
    {
      return fElement.getString("facet");
    }

    public String getVersion()
    {
      return fElement.getString("version");
    }

    /**
     * Only the in-memory document changes; nothing reaches the file until save is called.
     */
    public void setVersion(String version)
    {
      fElement.putString("version", version);
    }
  }
}
