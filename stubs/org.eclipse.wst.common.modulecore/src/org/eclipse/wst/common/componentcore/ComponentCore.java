// Stand-in for WTP's component core (not served by any registry here). A project that carries
// WTP's module-core nature has a component; its links between project folders and runtime paths
// are kept as wb-resource elements in the project's .settings/org.eclipse.wst.common.component.
package org.eclipse.wst.common.componentcore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ComponentCore
{
  public static final String MODULE_CORE_NATURE = "org.eclipse.wst.common.modulecore.ModuleCoreNature";
  private static final String COMPONENT_FILE = ".settings/org.eclipse.wst.common.component";
  private static final String RESOURCE = "wb-resource";

  /**
   * @return the project's component, or null when the project does not carry the module-core nature
   */
  public static IVirtualComponent createComponent(final IProject project)
  {
    try
    {
      if (project == null || !project.isAccessible() || !project.getDescription().hasNature(MODULE_CORE_NATURE))
        return null;
    }
    catch (CoreException ce)
    {
      return null;
    }
    return new IVirtualComponent()
    {
      public IVirtualFolder getRootFolder()
      {
        return new VirtualFolder(project, Path.ROOT);
      }
    };
  }

  private static final class VirtualFolder implements IVirtualFolder
  {
    private final IProject fProject;
    private final IPath fRuntimePath;

    VirtualFolder(IProject project, IPath runtimePath)
    {
      fProject = project;
      fRuntimePath = runtimePath;
    }

    public IVirtualFolder getFolder(String path)
    {
      return new VirtualFolder(fProject, fRuntimePath.append(path).makeAbsolute());
    }

    public void createLink(IPath location, int updateFlags, IProgressMonitor monitor) throws CoreException
    {
      // Each link change re-reads the component file from disk and rewrites it whole in this stub,
      // whereas WTP edits the component through its shared in-memory structure model.
      Document doc = read();
      if (findLink(doc, location.makeAbsolute()) == null)
      {
        Element link = doc.createElement(RESOURCE);
        link.setAttribute("deploy-path", fRuntimePath.toString());
        link.setAttribute("source-path", location.makeAbsolute().toString());
        module(doc).appendChild(link);
        write(doc);
      }
    }

    public void removeLink(IPath location, int updateFlags, IProgressMonitor monitor) throws CoreException
    {
      Document doc = read();
      Element link = findLink(doc, location.makeAbsolute());
      if (link != null)
      {
        link.getParentNode().removeChild(link);
        write(doc);
      }
    }

    public IContainer getUnderlyingFolder()
    {
      try
      {
        NodeList links = read().getElementsByTagName(RESOURCE);
        for (int i = 0; i < links.getLength(); i++)
        {
          Element link = (Element) links.item(i);
          if (fRuntimePath.equals(new Path(link.getAttribute("deploy-path"))))
            return fProject.getFolder(link.getAttribute("source-path"));
        }
      }
      catch (CoreException ce)
      {
        // an unreadable component file has no links
      }
      if (fRuntimePath.isRoot())
        return fProject;
      return new VirtualFolder(fProject, Path.ROOT).getUnderlyingFolder().getFolder(fRuntimePath.makeRelative());
    }

    private Element findLink(Document doc, IPath location)
    {
      NodeList links = doc.getElementsByTagName(RESOURCE);
      for (int i = 0; i < links.getLength(); i++)
      {
        Element link = (Element) links.item(i);
        if (fRuntimePath.equals(new Path(link.getAttribute("deploy-path")))
            && location.equals(new Path(link.getAttribute("source-path"))))
          return link;
      }
      return null;
    }

    private Element module(Document doc)
    {
      NodeList modules = doc.getElementsByTagName("wb-module");
      if (modules.getLength() > 0)
        return (Element) modules.item(0);
      Element module = doc.createElement("wb-module");
      module.setAttribute("deploy-name", fProject.getName());
      doc.getDocumentElement().appendChild(module);
      return module;
    }

    private Document read() throws CoreException
    {
      try
      {
        IFile file = fProject.getFile(COMPONENT_FILE);
        file.refreshLocal(IResource.DEPTH_ZERO, null);
        if (file.exists())
          return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.getContents(true));
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("project-modules");
        root.setAttribute("id", "moduleCoreId");
        root.setAttribute("project-version", "1.5.0");
        doc.appendChild(root);
        return doc;
      }
      catch (CoreException ce)
      {
        throw ce;
      }
      catch (Exception e)
      {
        throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.wst.common.modulecore", e.getMessage(), e));
      }
    }

    private void write(Document doc) throws CoreException
    {
      try
      {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        IFile file = fProject.getFile(COMPONENT_FILE);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        if (file.exists())
          file.setContents(in, IResource.FORCE, null);
        else
        {
          if (!file.getParent().exists())
            ((org.eclipse.core.resources.IFolder) file.getParent()).create(true, true, null);
          file.create(in, true, null);
        }
      }
      catch (CoreException ce)
      {
        throw ce;
      }
      catch (Exception e)
      {
        throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.wst.common.modulecore", e.getMessage(), e));
      }
    }
  }
}
