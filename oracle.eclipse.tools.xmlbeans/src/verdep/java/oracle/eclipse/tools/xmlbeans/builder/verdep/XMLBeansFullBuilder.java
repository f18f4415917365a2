/*
 * Serves as the resource visitor for a full build: it walks every resource and sorts each file by
 * extension. Schemas go into the shared schema list, configs into the state's config cache, and
 * Java files into its Java file set. Other extensions go to a registered content adapter.
 * Containers are always entered, and files outside the source path or under the generated roots
 * are skipped. A failed parse clears the successful flag but does not stop the walk. needToExecute
 * then allows generation only when at least one schema document was collected, and otherwise
 * cleans earlier output.
 */
package oracle.eclipse.tools.xmlbeans.builder.verdep;

import java.io.File;
import java.util.List;

import oracle.eclipse.tools.common.builder.IFullBuilder;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.IContentAdapter;
import oracle.eclipse.tools.xmlbeans.IXMLBeansUtil;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;
import oracle.eclipse.tools.xmlbeans.builder.ContentAdapterRegistry;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansBuilder;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.xb.xmlconfig.ConfigDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Class XMLBeansFullBuilder is used during "full build" actions in Eclipse -- whenever XMLBeans analysis and code
 * generation is needed against the entire workspace.
 */
public final class XMLBeansFullBuilder extends XMLBeansProcessor implements IFullBuilder
{
  /**
   * Constructor for XMLBeansFullBuilder.
   * 
   * @param builder
   */
  public XMLBeansFullBuilder(final XMLBeansBuilder builder, final IXMLBeansUtil util)
  {
    super(builder, util);
  }

  public String getBeginResource()
  {
    return XMLBeansBuilderPlugin.getResourceString("full-build");
  }

  /**
   * @see org.eclipse.core.resources.IResourceVisitor#visit(IResource)
   */
  public boolean visit(final IResource resource) throws CoreException
  {
    // Cancellation is checked first for every visited resource, so a cancelled build stops at the
    // next resource reached.
    fBuilder.checkCancel(fMonitor, true);

    final XMLBeansPrefs xbeansPrefs = (XMLBeansPrefs) fBuilder.getPrefs();
    final XMLBeansState xbeansState = (XMLBeansState) fBuilder.getState();
    final IPath fullPath = resource.getFullPath();

    // Always recurse into containers
    if (resource instanceof IContainer)
      return true;

    // Files that are off the source path or under the generated class or source roots are dropped,
    // so generated output is not fed back in; folders under those roots are still entered, and
    // their files are filtered here one by one.
    if (!xbeansPrefs.isOnSourcePath(resource)
      || xbeansPrefs.getGenClassRoot().isPrefixOf(fullPath) || xbeansPrefs.getGenRoot().isPrefixOf(fullPath))
      return false;

    final IFile file = (IFile) resource;
    final String extension = file.getFileExtension();
    // Files without an extension are ignored.
    if (extension == null)
      return false;

    // Extensions are compared ignoring case, so "Types.XSD" is treated as a schema.
    if (extension.equalsIgnoreCase(XSD))
    {
      subTask("processing-xsd", file);
      final SchemaDocument schemaDoc = processXSD(file);
      if (schemaDoc != null)
        fSchemaDocs.add(schemaDoc);
      else
      {
        LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Failed to create a SchemaDocument for "
          + file.getName());
        // The failure is recorded, but visiting goes on so the remaining files are still
        // processed.
        successful = false;
      }
      return false;
    }

    if (extension.equalsIgnoreCase(WSDL))
    {
      subTask("processing-wsdl", file);
      if (!processWSDL(file))
      {
        LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Failed to parse WSDL " + file.getName());
        successful = false;
      }
      return false;
    }

    if (extension.equalsIgnoreCase(XSDCONFIG))
    {
      subTask("processing-xsdconfig", file);
      final ConfigDocument configDoc = processXsdConfig(file);
      // The config is cached under its file, replacing any earlier entry for that same file.
      if (configDoc != null)
        xbeansState.getConfigCache().put(file, configDoc.getConfig());
      else
        successful = false;
      return false;
    }

    if (extension.equalsIgnoreCase(JAVA))
    {
      // Java files are only collected here, not parsed.
      xbeansState.getJavaFileSet().add(file);
      return false;
    }

    // Check for a handler
    final ContentAdapterRegistry registry = XMLBeansBuilder.getContentAdapterRegistry();
    final IContentAdapter adapter = registry.getAdapterForFileExtension(extension);
    if (adapter != null)
    {
      subTask("processing-adapter", file);
      final SchemaDocument schemaDoc = processAdaptableFile(file, adapter);
      if (schemaDoc != null)
        fSchemaDocs.add(schemaDoc);
      else
      {
        successful = false;
        LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Failed to create a SchemaDocument for "
          + file.getName());
      }
    }
    return true;
  }

  protected boolean needToExecute(final XmlObject[] schemaDocs, final ConfigDocument.Config[] configs,
    final File[] javaFiles) throws CoreException
  {
    // Only schema documents trigger generation: with 0 schemas and, say, 2 config files, the
    // result is false, and a clean runs if generated files remain from an earlier build.
    final boolean needToExecute = (schemaDocs.length > 0);
    if (!needToExecute)
    {
      // No schema documents to process: clean out previously generated artifacts
      final XMLBeansState xbeansState = (XMLBeansState) fBuilder.getState();
      if (xbeansState.getGenFiles().size() > 0)
      {
        LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Executing clean during full build");
        fBuilder.getCleaner().clean(null);
      }
    }
    return needToExecute;
  }
}
