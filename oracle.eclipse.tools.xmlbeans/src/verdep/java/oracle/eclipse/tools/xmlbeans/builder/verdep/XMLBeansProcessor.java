/*
 * Turns XML schema sources found in an Eclipse project into an XMLBeans schema type system and,
 * unless the preferences skip it, into generated Java sources and binary schema files. A subclass
 * drives one build as a sequence: preTraversal resets the shared state, the process methods parse
 * and validate each visited XSD, WSDL, XSD config or adapter-backed file during the traversal, and
 * postTraversal asks needToExecute whether to compile. Parse and validation problems become
 * markers on the offending file; compiler errors are collected in a listener and mapped back to
 * files through the document source name set at parse time. The build state kept by the builder
 * holds the classpath, generated-file bookkeeping, adapters and the last compiled type system, so
 * that later compiles can reuse it.
 */
package oracle.eclipse.tools.xmlbeans.builder.verdep;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.IContentAdapter;
import oracle.eclipse.tools.xmlbeans.IXMLBeansUtil;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansEnabler;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;
import oracle.eclipse.tools.xmlbeans.builder.IXMLBeansBuilderConstants;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansBuilder;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansCleaner;

import org.apache.xmlbeans.BindingConfig;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.common.XmlErrorWatcher;
import org.apache.xmlbeans.impl.schema.SchemaTypeSystemCompiler;
import org.apache.xmlbeans.impl.schema.SchemaTypeSystemImpl;
import org.apache.xmlbeans.impl.xb.substwsdl.DefinitionsDocument;
import org.apache.xmlbeans.impl.xb.xmlconfig.ConfigDocument;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.common.uriresolver.internal.provisional.URIResolver;
import org.eclipse.wst.common.uriresolver.internal.provisional.URIResolverPlugin;
import org.eclipse.wst.xml.core.internal.validation.core.LazyURLInputStream;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Subclasses supply the traversal and the needToExecute decision; the fields below are per-build
 * state, valid only between preTraversal and postTraversal.
 */
public abstract class XMLBeansProcessor implements IXMLBeansBuilderConstants {
    /**
     * Parses every input file; because it uses the class loader of the XMLBeans schema types, the
     * root element decides the returned document type, which the instanceof checks below depend
     * on.
     */
    private final SchemaTypeLoader loader = XmlBeans.typeLoaderForClassLoader(SchemaDocument.class.getClassLoader());
    protected XMLBeansBuilder fBuilder;
    protected IProgressMonitor fMonitor;
    /**
     * Schemas gathered during traversal; processWSDL adds the schemas embedded in a WSDL here
     * itself, while processXSD and processAdaptableFile return their document to the caller.
     */
    protected final List<XmlObject> fSchemaDocs = new ArrayList();
    /**
     * Reset to true before each traversal; here it is only read for the debug log.
     */
    protected boolean successful = true;
    protected int resourcesVisited = 0;
    /**
     * Start time in milliseconds of the current phase, first set in preTraversal and moved forward
     * in postTraversal so each log line times one phase.
     */
    private long time;
    protected final IXMLBeansUtil util;

    protected XMLBeansProcessor(XMLBeansBuilder builder, IXMLBeansUtil util) {
        this.fBuilder = builder;
        this.util = util;
    }

    /**
     * Four units match the worked(1) calls in a full build: one before and one after compiling in
     * postTraversal, plus one after the type-system compile and one after the binaries are saved
     * in compileXmlBeans.
     */
    public int getProgressSize() {
        return 4;
    }

    /**
     * Drains the collected schemas, so a second call without a new traversal returns an empty
     * array.
     */
    protected XmlObject[] getSchemaDocuments() {
        XmlObject[] docs = this.fSchemaDocs.toArray(new XmlObject[this.fSchemaDocs.size()]);
        this.fSchemaDocs.clear();
        return docs;
    }

    /**
     * Must run before any process method, since it clears the schemas and counters left by the
     * previous build.
     */
    public void preTraversal(IProgressMonitor monitor) throws CoreException {
        this.time = System.currentTimeMillis();
        this.fMonitor = monitor;
        this.fSchemaDocs.clear();
        this.successful = true;
        this.resourcesVisited = 0;
    }

    /**
     * Reports one unit of work and checks for cancellation before the compile, and one unit after
     * it.
     */
    public void postTraversal() throws CoreException {
        if (this.fMonitor != null) {
            this.fMonitor.worked(1);
        }
        this.fBuilder.checkCancel(this.fMonitor, true);
        // The array is taken before needToExecute so that the subclass decides on exactly the
        // schemas that would be compiled, together with the configs and Java files held in the
        // build state.
        XmlObject[] schemaDocArray = getSchemaDocuments();
        XMLBeansState xbeansState = (XMLBeansState) this.fBuilder.getState();
        ConfigDocument.Config[] configs = xbeansState.getConfigs().toArray(new ConfigDocument.Config[0]);
        File[] javaFiles = xbeansState.getJavaFiles();
        long currentTime = System.currentTimeMillis();
        if (needToExecute(schemaDocArray, configs, javaFiles)) {
            // Elapsed time uses integer division of milliseconds, so for example 2500 ms is logged
            // as 2 sec.
            LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Project resource traversal completed in " + ((currentTime - this.time) / 1000) + " sec, parsing/validation errors: " + (!this.successful) + ", compiling " + schemaDocArray.length + " schemas" + " using " + configs.length + " XSD config documents and " + javaFiles.length + " Java src files");
            this.time = currentTime;
            executeXmlBeans(schemaDocArray, configs, javaFiles, this.fMonitor);
            LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "XMLBeans compilation completed in " + ((System.currentTimeMillis() - this.time) / 1000) + " sec");
        } else {
            LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Project resource traversal completed in " + ((currentTime - this.time) / 1000) + " sec, parsing/validation errors: " + (!this.successful) + ", XMLBeans compilation not required.");
        }
        ((XMLBeansState) this.fBuilder.getState()).setBuilt();
        if (this.fMonitor != null) {
            this.fMonitor.worked(1);
        }
    }

    protected abstract boolean needToExecute(XmlObject[] schemaDocs, ConfigDocument.Config[] configs, File[] javaFiles) throws CoreException;

    /**
     * Returns the parsed schema document, or null after putting a marker on the file; old markers
     * of this builder's problem type are cleared first, so each build shows only current problems.
     */
    protected SchemaDocument processXSD(IFile xsdFile) throws CoreException {
        xsdFile.deleteMarkers(XMLBEANS_PROBLEM, true, IResource.DEPTH_ZERO);
        try {
            XMLBeansPrefs prefs = (XMLBeansPrefs) this.fBuilder.getPrefs();
            XmlOptions options = (XmlOptions) this.util.createXmlOptions(prefs);
            // With the WTP resolver preference, imports and includes are resolved relative to this
            // file's location through the workspace URI resolver.
            if (useURIEntityResolver(prefs)) {
                EntityResolver resolver = new URIEntityResolver(xsdFile.getLocation().toPortableString());
                options.setEntityResolver(resolver);
            }
            // Line numbers feed marker positions; the source name lets compiler errors be traced
            // back to this file in getFileForXmlError.
            options.setLoadLineNumbers();
            options.setLoadMessageDigest();
            options.setDocumentSourceName(XMLBeansBuilderPlugin.sourceNameFromFile(xsdFile));
            File file = xsdFile.getRawLocation().toFile();
            XmlObject schemadoc = this.loader.parse(file, null, options);
            // A well-formed file whose root is not xs:schema parses to another type and is
            // rejected here.
            if (!(schemadoc instanceof SchemaDocument)) {
                XMLBeansBuilder.createMarker(xsdFile, XMLBeansBuilderPlugin.getResourceString("not-an-xsd"), IMarker.SEVERITY_ERROR);
                return null;
            }
            Collection errors = new ArrayList();
            // The listener is attached only after parsing, so it gathers validation errors alone;
            // parse errors arrive as an XmlException instead.
            options.setErrorListener(errors);
            boolean skipValidation = options.hasOption(XmlOptions.COMPILE_NO_VALIDATION);
            if (skipValidation || schemadoc.validate(options)) {
                return (SchemaDocument) schemadoc;
            }
            handleInvalidDoc(xsdFile, "xsd-invalid", errors);
            return null;
        } catch (XmlException e) {
            handleXmlException(xsdFile, "error-parsing-xsd", e);
            return null;
        } catch (Exception e2) {
            handleException(xsdFile, "error-parsing-xsd", e2);
            return null;
        }
    }

    /**
     * The adapter builds the schema document itself; on success the file and adapter are recorded
     * in the state so that executeXmlBeans can ask the same adapter to generate source after the
     * compile.
     */
    protected SchemaDocument processAdaptableFile(final IFile adaptableFile, final IContentAdapter adapter) throws CoreException {
        adaptableFile.deleteMarkers(XMLBEANS_PROBLEM, true, IResource.DEPTH_ZERO);
        final XMLBeansState state = (XMLBeansState) this.fBuilder.getState();
        final XMLBeansPrefs prefs = (XMLBeansPrefs) this.fBuilder.getPrefs();
        final XmlOptions options = (XmlOptions) this.util.createXmlOptions(prefs);
        options.setLoadLineNumbers();
        options.setLoadMessageDigest();
        options.setDocumentSourceName(XMLBeansBuilderPlugin.sourceNameFromFile(adaptableFile));
        // A one-element array lets the anonymous runnable hand its result back, as it cannot
        // assign a local variable.
        final SchemaDocument[] doc = new SchemaDocument[1];
        ISafeRunnable safeRunnable = new ISafeRunnable() {
            @Override
            public void run() throws Exception {
                doc[0] = (SchemaDocument) adapter.createSchemaDocument(adaptableFile, options, prefs);
            }

            @Override
            public void handleException(Throwable exception) {
                // An exception from the adapter becomes an error marker; a CoreException while
                // creating that marker is dropped, and doc[0] stays null so null is returned.
                try {
                    XMLBeansProcessor.this.handleException(adaptableFile, "error-parsing-xsd", exception);
                } catch (CoreException ex) {
                }
            }
        };
        Platform.run(safeRunnable);
        if (doc[0] != null) {
            state.getAdaptablesMap().put(adaptableFile, adapter);
            return doc[0];
        }
        return null;
    }

    /**
     * Returns false if the file is not a WSDL, cannot be parsed, or has any invalid embedded
     * schema; valid schemas are added to fSchemaDocs even when another one in the same file fails.
     */
    protected boolean processWSDL(IFile wsdlFile) throws CoreException {
        boolean wsdlProcessed = true;
        wsdlFile.deleteMarkers(XMLBEANS_PROBLEM, true, IResource.DEPTH_ZERO);
        try {
            XMLBeansPrefs prefs = (XMLBeansPrefs) this.fBuilder.getPrefs();
            XmlOptions options = (XmlOptions) this.util.createXmlOptions(prefs);
            boolean skipValidation = options.hasOption(XmlOptions.COMPILE_NO_VALIDATION);
            if (useURIEntityResolver(prefs)) {
                EntityResolver resolver = new URIEntityResolver(wsdlFile.getLocation().toPortableString());
                options.setEntityResolver(resolver);
            }
            options.setLoadLineNumbers();
            // Mapping the WSDL 1.1 namespace to the XMLBeans substitute namespace makes the root
            // parse as the internal DefinitionsDocument type checked below.
            options.setLoadSubstituteNamespaces(Collections.singletonMap("http://schemas.xmlsoap.org/wsdl/", "http://www.apache.org/internal/xmlbeans/wsdlsubst"));
            options.setDocumentSourceName(XMLBeansBuilderPlugin.sourceNameFromFile(wsdlFile));
            File file = wsdlFile.getRawLocation().toFile();
            XmlObject wsdlDoc = this.loader.parse(file, null, options);
            if (!(wsdlDoc instanceof DefinitionsDocument)) {
                XMLBeansBuilder.createMarker(wsdlFile, XMLBeansBuilderPlugin.getResourceString("not-a-wsdl"), IMarker.SEVERITY_ERROR);
                wsdlProcessed = false;
            } else {
                DefinitionsDocument defDoc = (DefinitionsDocument) wsdlDoc;
                // SOAP-encoded bindings only produce a warning; the schemas are still processed.
                if (wsdlContainsEncoded(wsdlDoc)) {
                    XMLBeansBuilder.createMarker(wsdlFile, IMarker.SEVERITY_WARNING, XMLBeansBuilderPlugin.getResourceString("wsdl-uses-soap-encoding"), -1);
                }
                Collection errors = new ArrayList();
                options.setErrorListener(errors);
                XmlObject[] types = defDoc.getDefinitions().getTypesArray();
                for (int j = 0; j < types.length; j++) {
                    // Each types element may hold several xs:schema children; a types element with
                    // none adds a warning but does not make the result false.
                    XmlObject[] schemas = types[j].selectPath("declare namespace xs=\"http://www.w3.org/2001/XMLSchema\" xs:schema");
                    if (schemas.length == 0) {
                        XMLBeansBuilder.createMarker(wsdlFile, XMLBeansBuilderPlugin.getResourceString("wsdl-missing-schemas"), IMarker.SEVERITY_WARNING);
                    } else {
                        for (int k = 0; k < schemas.length; k++) {
                            // Only results that are schema elements are validated and collected;
                            // compileXmlBeans accepts these bare elements as well as whole schema
                            // documents.
                            if (schemas[k] instanceof SchemaDocument.Schema) {
                                if (skipValidation || schemas[k].validate(options)) {
                                    this.fSchemaDocs.add(schemas[k]);
                                } else {
                                    handleInvalidDoc(wsdlFile, "wsdl-invalid", errors);
                                    wsdlProcessed = false;
                                }
                            }
                        }
                    }
                }
            }
        } catch (XmlException e) {
            handleXmlException(wsdlFile, "error-parsing-wsdl", e);
            wsdlProcessed = false;
        } catch (Exception e2) {
            handleException(wsdlFile, "error-parsing-wsdl", e2);
            wsdlProcessed = false;
        }
        return wsdlProcessed;
    }

    private boolean wsdlContainsEncoded(XmlObject wsdldoc) {
        // The XPath union gathers the use attribute of every soap:body, soap:header and soap:fault
        // element in the document; the first value equal to encoded returns true.
        XmlObject[] useAttrs = wsdldoc.selectPath("declare namespace soap='http://schemas.xmlsoap.org/wsdl/soap/' .//soap:body/@use|.//soap:header/@use|.//soap:fault/@use");
        for (int i = 0; i < useAttrs.length; i++) {
            if ("encoded".equals(((SimpleValue) useAttrs[i]).getStringValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs a message naming the file, then adds one marker per collected XmlError at its line, or
     * -1 when the error has no line; a single generic error marker is added only when validation
     * left no errors in the collection.
     */
    private void handleInvalidDoc(IFile file, String resourceName, Collection errors) throws CoreException {
        String msg = XMLBeansBuilderPlugin.getString(resourceName, new Object[]{file.getName()});
        LoggingService.logError(XMLBeansBuilderPlugin.getDefault(), msg);
        if (errors.size() > 0) {
            Iterator errIter = errors.iterator();
            while (errIter.hasNext()) {
                Object error = errIter.next();
                if (error instanceof XmlError) {
                    XmlError xmlError = (XmlError) error;
                    Integer lineNo = null;
                    if (xmlError.getLine() >= 0) {
                        lineNo = new Integer(xmlError.getLine());
                    }
                    XMLBeansBuilder.createMarker(file, xmlError.getMessage(), lineNo != null ? lineNo.intValue() : -1, getXmlErrorSeverity(xmlError));
                }
            }
            return;
        }
        XMLBeansBuilder.createMarker(file, msg, IMarker.SEVERITY_ERROR);
    }

    // Maps an XmlError severity to the corresponding marker severity.
    private int getXmlErrorSeverity(XmlError error) {
        switch (error.getSeverity()) {
            case XmlError.SEVERITY_ERROR:
                return IMarker.SEVERITY_ERROR;
            case XmlError.SEVERITY_WARNING:
                return IMarker.SEVERITY_WARNING;
            case XmlError.SEVERITY_INFO:
                return IMarker.SEVERITY_INFO;
            default:
                return IMarker.SEVERITY_ERROR;
        }
    }

    /**
     * Prefers the parser's own error text and line; without an XmlError the localized exception
     * message is wrapped in the resource message and the marker gets line -1.
     */
    private void handleXmlException(IFile file, String resourceName, XmlException exception) throws CoreException {
        XmlError error = exception.getError();
        String msg = null;
        if (error != null) {
            msg = error.toString();
        } else {
            msg = XMLBeansBuilderPlugin.getString(resourceName, new Object[]{file.getName(), exception.getLocalizedMessage()});
        }
        int lineNo = -1;
        if (error != null) {
            lineNo = error.getLine();
        }
        XMLBeansBuilder.createMarker(file, msg, lineNo, IMarker.SEVERITY_ERROR);
    }

    /**
     * Used for failures other than parse errors; the marker has no line and always has error
     * severity.
     */
    private void handleException(IFile file, String resourceName, Throwable exception) throws CoreException {
        String msg = XMLBeansBuilderPlugin.getString(resourceName, new Object[]{file.getName(), exception.getLocalizedMessage()});
        XMLBeansBuilder.createMarker(file, msg, IMarker.SEVERITY_ERROR);
    }

    /**
     * Returns the parsed and validated config document, or null after adding a marker; unlike
     * schemas, configs use plain options rather than options built from the preferences.
     */
    protected ConfigDocument processXsdConfig(IFile configFile) throws CoreException {
        LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "About to process XSD config " + configFile.getName());
        configFile.deleteMarkers(XMLBEANS_PROBLEM, true, IResource.DEPTH_ZERO);
        try {
            XmlOptions options = new XmlOptions();
            options.setLoadLineNumbers();
            // Files using the older config namespace are read as the current one, so both parse to
            // ConfigDocument.
            options.setLoadSubstituteNamespaces(Collections.singletonMap("http://www.bea.com/2002/09/xbean/config", "http://xml.apache.org/xmlbeans/2004/02/xbean/config"));
            File file = configFile.getRawLocation().toFile();
            XmlObject configdoc = this.loader.parse(file, null, options);
            if (!(configdoc instanceof ConfigDocument)) {
                XMLBeansBuilder.createMarker(configFile, XMLBeansBuilderPlugin.getString("not-an-xsdconfig", new Object[]{file.getName()}), IMarker.SEVERITY_ERROR);
                return null;
            }
            Collection errors = new ArrayList();
            // A separate options object collects the validation errors, with none of the parse
            // options.
            XmlOptions opts = new XmlOptions().setErrorListener(errors);
            if (!configdoc.validate(opts)) {
                handleInvalidDoc(configFile, "xsdconfig-invalid", errors);
                return null;
            }
            return (ConfigDocument) configdoc;
        } catch (XmlException e) {
            handleXmlException(configFile, "error-parsing-xsdconfig", e);
            return null;
        } catch (Exception e2) {
            handleException(configFile, "error-parsing-xsdconfig", e2);
            return null;
        }
    }

    /**
     * Compiles the collected inputs, records the resulting type system in the state, and keeps
     * generated-file bookkeeping consistent whether the compile succeeds, fails or throws.
     */
    protected void executeXmlBeans(XmlObject[] schemaDocs, ConfigDocument.Config[] configs, File[] javaFiles, IProgressMonitor monitor) throws CoreException {
        final XMLBeansState state = (XMLBeansState) this.fBuilder.getState();
        XMLBeansPrefs prefs = (XMLBeansPrefs) this.fBuilder.getPrefs();
        XmlOptions options = (XmlOptions) this.util.createXmlOptions(prefs);
        // Inputs were already validated, or validation was deliberately skipped, while the files
        // were processed, so the compiler does not validate again.
        options.setCompileNoValidation();
        if (useURIEntityResolver(prefs)) {
            // Here the project location is the base for resolving references, since the compile
            // spans many files.
            EntityResolver resolver = new URIEntityResolver(this.fBuilder.getProject().getLocation().toPortableString());
            options.setEntityResolver(resolver);
        }
        Collection errorListener = new ArrayList();
        options.setErrorListener(errorListener);
        boolean skipJavaGeneration = prefs.isSkipJavaGeneration();
        XMLBeansFiler filer = null;
        Map<IFile, Long> genFiles = null;
        if (!skipJavaGeneration) {
            filer = (XMLBeansFiler) this.fBuilder.getFiler();
            // This map holds the files produced by the previous build; it is read before
            // createNewGenFiles so that stale outputs can be found afterwards.
            genFiles = state.getGenFiles();
            IStatus status = filer.initializeForBuild(monitor, genFiles);
            // If the filer cannot prepare the output, the state is flushed and the last built
            // state is forgotten, so the next build starts from scratch instead of trusting
            // partial data.
            if (status.getSeverity() == IStatus.ERROR) {
                XMLBeansBuilder.createMarker(this.fBuilder.getProject(), status.getMessage(), IMarker.SEVERITY_ERROR);
                state.flush(false);
                this.fBuilder.forgetLastBuiltState();
                return;
            }
            state.createNewGenFiles();
        }
        boolean buildError = false;
        try {
            File[] cp = state.resetClasspath(prefs);
            BindingConfig config = BindingConfigUtil.createBindingConfig(this.fBuilder.getProject(), configs, javaFiles, cp);
            try {
                SchemaTypeSystem sts = compileXmlBeans(prefs, state, schemaDocs, config, filer, options);
                state.setSchemaTypeSystem(sts);
                if (!skipJavaGeneration) {
                    generateSourceFromAdaptables(state.getAdaptablesMap());
                }
            } finally {
                if (!skipJavaGeneration) {
                    IWorkspaceRoot wroot = ResourcesPlugin.getWorkspace().getRoot();
                    IFolder genRootFolder = wroot.getFolder(prefs.getGenRoot());
                    refreshGenDir(genRootFolder);
                    IPath genClassRoot = prefs.getGenClassRoot();
                    IFolder genClassFolder = wroot.getFolder(genClassRoot);
                    refreshGenDir(genClassFolder);
                    IPath schemasPath = genClassRoot.append(SRC_OUTPUT_PATH);
                    IFolder schemasFolder = wroot.getFolder(schemasPath);
                    schemasFolder.accept(new IResourceVisitor() {
                        @Override
                        public boolean visit(IResource resource) throws CoreException {
                            if (resource instanceof IFolder) {
                                state.addFolder((IFolder) resource);
                            } else {
                                // Files found here are recorded with a null value, unlike files
                                // written through the filer.
                                state.addGenFile((IFile) resource, null);
                            }
                            return true;
                        }
                    });
                }
            }
        } catch (XmlException xmle) {
            // Compilation errors are reported through the error listener.
            buildError = true;
        } catch (Exception e) {
            String msg = XMLBeansBuilderPlugin.getResourceString("compilation-failed");
            LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), e, msg);
            buildError = true;
            XMLBeansBuilder.createMarker(this.fBuilder.getProject(), msg + ": " + e.getLocalizedMessage(), IMarker.SEVERITY_ERROR);
        } finally {
            // Compiler errors are turned into markers on every path, including when an exception
            // was caught above.
            processXmlErrors(errorListener);
            if (!skipJavaGeneration) {
                // The copied key set is the previous build's files; removeOldGeneratedFiles trims
                // it to the ones that should be deleted.
                removeOldGeneratedFiles(new HashSet(genFiles.keySet()), buildError, state, prefs, monitor);
            }
            // After a failed compile the state is flushed and the generated-file bookkeeping
            // rebuilt from the preferences, so no incomplete type system is reused as the existing
            // one next time.
            if (buildError) {
                LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Flushing build state");
                state.flush();
                state.initializeGeneratedFiles(prefs);
            }
        }
    }

    /**
     * On a build error both the previous and the current generated files are deleted; otherwise
     * only files the new compile no longer produced are deleted.
     */
    private void removeOldGeneratedFiles(Set<IFile> genFiles, boolean buildError, XMLBeansState state, XMLBeansPrefs prefs, IProgressMonitor monitor) throws CoreException {
        if (buildError) {
            genFiles.addAll(state.getGenFiles().keySet());
        } else if (genFiles.size() > 0) {
            SchemaTypeSystem sts = state.getSchemaTypeSystem();
            // The previous set is trimmed by the current outputs only when there is no type system
            // or it defines at least one document, attribute or global type; for example, a
            // compile yielding zero types of all three kinds leaves every previous file in the set
            // to be deleted.
            if (sts == null || sts.documentTypes().length + sts.attributeTypes().length + sts.globalTypes().length > 0) {
                genFiles.removeAll(state.getGenFiles().keySet());
            }
        }
        if (genFiles.size() > 0) {
            // Cancellation is checked before and after the deletion, since deleting many files can
            // take a while.
            this.fBuilder.checkCancel(monitor, true);
            XMLBeansCleaner.deleteFiles(genFiles, state, prefs, monitor);
            this.fBuilder.checkCancel(monitor, true);
        }
    }

    /**
     * Returns the compiled type system, possibly incomplete, and throws XmlException when nothing
     * could be compiled; binaries and sources are written only with a filer and a complete result.
     */
    private SchemaTypeSystem compileXmlBeans(XMLBeansPrefs prefs, XMLBeansState state, XmlObject[] input, BindingConfig config, XMLBeansFiler filer, XmlOptions options) throws XmlException, CoreException {
        IFolder schemasFolder = null;
        if (filer != null) {
            IPath schemasPath = prefs.getGenClassRoot().append(SRC_OUTPUT_PATH);
            IWorkspaceRoot wroot = ResourcesPlugin.getWorkspace().getRoot();
            schemasFolder = wroot.getFolder(schemasPath);
            XMLBeansEnabler.createFolder(schemasFolder, state);
        }
        // maskNull yields a usable options object when null is passed, so the error-listener
        // lookup below does not fail.
        options = XmlOptions.maskNull(options);
        ArrayList schemas = new ArrayList();
        if (input != null) {
            // Inputs are normalized to bare schema elements: WSDL processing supplies elements,
            // XSD processing supplies whole documents, and any other type, or a document with no
            // schema, stops the compile with an XmlException naming the thread, index and type.
            for (int i = 0; i < input.length; i++) {
                if (input[i] instanceof SchemaDocument.Schema) {
                    schemas.add(input[i]);
                } else if ((input[i] instanceof SchemaDocument) && ((SchemaDocument) input[i]).getSchema() != null) {
                    schemas.add(((SchemaDocument) input[i]).getSchema());
                } else {
                    throw new XmlException(XMLBeansBuilderPlugin.getString("input-not-schema-document", new Object[]{Thread.currentThread().getName(), String.valueOf(i), input[i].schemaType()}));
                }
            }
        }
        Collection userErrors = (Collection) options.get(XmlOptions.ERROR_LISTENER);
        // The watcher forwards errors to the caller's collection and also remembers whether any
        // error occurred, which the check after the compile uses.
        XmlErrorWatcher errorWatcher = new XmlErrorWatcher(userErrors);
        SchemaTypeSystemCompiler.Parameters params = new SchemaTypeSystemCompiler.Parameters();
        // Passing the previous type system and the linked loader from the state lets the compiler
        // build on earlier results and resolve types from the classpath.
        params.setExistingTypeSystem(state.getSchemaTypeSystem());
        params.setName(prefs.getTypeSystemName());
        params.setSchemas((SchemaDocument.Schema[]) schemas.toArray(new SchemaDocument.Schema[schemas.size()]));
        params.setOptions(options);
        params.setConfig(config);
        params.setBaseURI(this.fBuilder.getProject().getLocation().toFile().toURI());
        params.setLinkTo(state.getSchemaTypeLoader(prefs));
        params.setErrorListener(errorWatcher);
        params.setJavaize(true);
        if (filer != null) {
            // Schema binary files are written under the generated class root, in the folder
            // created at the top of this method.
            params.setSchemasDir(schemasFolder.getLocation().toFile());
        }
        if (this.fMonitor != null) {
            this.fMonitor.subTask(XMLBeansBuilderPlugin.getString("compile-schema-type-system", new Object[0]));
        }
        SchemaTypeSystemImpl stsi = (SchemaTypeSystemImpl) SchemaTypeSystemCompiler.compile(params);
        if (this.fMonitor != null) {
            this.fMonitor.worked(1);
        }
        // An error with a non-null type system is not thrown; those errors reach the markers
        // through the listener and the partial result is still returned.
        if (errorWatcher.hasError() && stsi == null) {
            throw new XmlException(errorWatcher.firstError());
        }
        if (stsi != null && !stsi.isIncomplete() && filer != null) {
            if (this.fMonitor != null) {
                this.fMonitor.subTask(XMLBeansBuilderPlugin.getString("generate-binary-files", new Object[0]));
            }
            // Binaries are saved before Java types are generated, matching the two progress steps
            // reported here.
            stsi.save(filer);
            if (this.fMonitor != null) {
                this.fMonitor.worked(1);
            }
            if (this.fMonitor != null) {
                this.fMonitor.subTask(XMLBeansBuilderPlugin.getString("generate-source-files", new Object[0]));
            }
            SchemaTypeSystemCompiler.generateTypes(stsi, filer, options);
        }
        return stsi;
    }

    /**
     * Every resource in the tree, folders included, is marked derived.
     */
    private void refreshGenDir(IFolder genDir) throws CoreException {
        // The whole tree is refreshed, so files written directly to disk become workspace resources
        // before being marked derived.
        genDir.refreshLocal(IResource.DEPTH_INFINITE, null);
        genDir.accept(new IResourceVisitor() {
            @Override
            public boolean visit(IResource resource) throws CoreException {
                resource.setDerived(true);
                return true;
            }
        });
    }

    /**
     * Runs each adapter recorded during traversal against the newly stored type system; an
     * exception from one adapter is caught by Platform.run and passed to the empty handler, so the
     * loop goes on with the next file.
     */
    private void generateSourceFromAdaptables(final Map<IFile, IContentAdapter> adaptableMap) {
        for (final IFile adaptableFile : adaptableMap.keySet()) {
            ISafeRunnable runnable = new ISafeRunnable() {
                @Override
                public void run() throws Exception {
                    IContentAdapter adapter = adaptableMap.get(adaptableFile);
                    adapter.generateSource(adaptableFile, ((XMLBeansState) XMLBeansProcessor.this.fBuilder.getState()).getSchemaTypeSystem(), XMLBeansProcessor.this.fBuilder.getFiler(), (XMLBeansPrefs) XMLBeansProcessor.this.fBuilder.getPrefs());
                }

                @Override
                public void handleException(Throwable exception) {
                }
            };
            Platform.run(runnable);
        }
    }

    /**
     * Formats the resource message with the file name, shows it on the monitor when there is one,
     * and always logs it.
     */
    protected void subTask(String resourceKey, IFile file) {
        String msg = XMLBeansBuilderPlugin.getString(resourceKey, new Object[]{file.getName()});
        if (this.fMonitor != null) {
            this.fMonitor.subTask(msg);
        }
        LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), msg);
    }

    /**
     * Each error goes to the file it names, found through its source name, or to the project when
     * the source is missing or not mapped; listeners are notified once after all markers exist.
     */
    private void processXmlErrors(Collection xmlErrors) throws CoreException {
        if (xmlErrors == null) {
            return;
        }
        for (Object error : xmlErrors) {
            XmlError xmlError = (XmlError) error;
            IFile file = getFileForXmlError(xmlError);
            if (file != null) {
                XMLBeansBuilder.createMarker(file, xmlError.getMessage(), xmlError.getLine(), getXmlErrorSeverity(xmlError));
            } else {
                XMLBeansBuilder.createMarker(this.fBuilder.getProject(), xmlError.getMessage(), getXmlErrorSeverity(xmlError));
            }
        }
        XMLBeansBuilder.notifyListeners(this.fBuilder.getProject());
    }

    private void logGenFiles(Set<IFile> previousGenFiles, Set<IFile> newGenFiles) {
        LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Previous compile generated " + previousGenFiles.size() + " files.");
        LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Current compile generated " + newGenFiles.size() + " files.");
    }

    /**
     * Reverses the source name set with setDocumentSourceName during processing, so compiler
     * errors land on the file that caused them.
     */
    private IFile getFileForXmlError(XmlError error) {
        String source = error.getSourceName();
        if (source == null) {
            return null;
        }
        return XMLBeansBuilderPlugin.fileFromSourceName(source, (XMLBeansPrefs) this.fBuilder.getPrefs());
    }

    /**
     * Reads the URI resolution preference, falling back to its default, and uses the WTP resolver
     * only when it equals that option.
     */
    private boolean useURIEntityResolver(XMLBeansPrefs prefs) {
        String uriResolution = prefs.getPrefsNode().get(XMLBeansPrefs.URI_RESOLUTION_PREF, XMLBeansPrefs.DEFAULT_URI_RESOLUTION);
        return uriResolution.equals(XMLBeansPrefs.WTP_URI_RESOLVER);
    }

    /**
     * Lets the XML parser resolve external entities and schema references through the WTP URI
     * resolver, relative to an optional base location.
     */
    private class URIEntityResolver implements EntityResolver {
        private final URIResolver resolver;
        private String _baseLocation;

        URIEntityResolver() {
            this._baseLocation = null;
            this.resolver = URIResolverPlugin.createResolver();
        }

        URIEntityResolver(String baseLocation) {
            this();
            this._baseLocation = baseLocation;
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            InputSource is = null;
            String location = null;
            LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Resolving public ID '" + publicId + "' and system ID '" + systemId + "'");
            if (publicId != null || systemId != null) {
                location = this.resolver.resolve(this._baseLocation, publicId, systemId);
            }
            if (location != null) {
                String physical = this.resolver.resolvePhysicalLocation(this._baseLocation, publicId, location);
                is = new InputSource(systemId);
                LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(), "Resolved " + systemId + " to physical location " + physical);
                is.setPublicId(publicId);
                is.setByteStream(new LazyURLInputStream(physical));
            }
            return is;
        }
    }
}
