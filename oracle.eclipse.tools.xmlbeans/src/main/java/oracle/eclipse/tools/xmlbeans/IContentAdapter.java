package oracle.eclipse.tools.xmlbeans;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * The schema document and type system are passed as Object, so callers of this interface need not
 * reference XMLBeans classes.
 */
public interface IContentAdapter
{
  /**
   * Create a schema document from an object that knows how to interpret schema for its relative object
   * @param schemaFile - The IFile interpreted by the adapter
   * @param schemaDocument - The source object for the schema document
   * @param prefs - The XMLBeans preferences
   */
  public Object createSchemaDocument(IFile schemaFile, Object schemaDocument, XMLBeansPrefs prefs);
  
  /**
   * Generate java source artifacts from a schema document, invoke the compiler with the appropriate options
   * @param schemaFile - The IFile interpreted by the adapter
   * @param schemaDocument - The SchemaDocument
   * @param typeSystem - The SchemaTypeSystem
   * @param prefs - The XMLBeans preferences
   * @throws CoreException 
   */
  public void generateSource(IFile schemaFile, Object schemaDocument, Object typeSystem, XMLBeansPrefs prefs) throws CoreException;
}
