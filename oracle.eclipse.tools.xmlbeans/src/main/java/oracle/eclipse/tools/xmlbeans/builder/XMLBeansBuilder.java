package oracle.eclipse.tools.xmlbeans.builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.eclipse.tools.common.builder.AbstractBuilder;
import oracle.eclipse.tools.common.builder.IBuilderPrefs;
import oracle.eclipse.tools.common.builder.IBuilderState;
import oracle.eclipse.tools.common.builder.ICleaner;
import oracle.eclipse.tools.common.builder.IFullBuilder;
import oracle.eclipse.tools.common.builder.IIncrementalBuilder;
import oracle.eclipse.tools.common.util.jdt.JavaProjectUtil;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.ITypeSystemChangeListener;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansEnabler;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Builder for XMLBeans. This builder does full and incremental builds. Its
 * state, helpers and filer are created by the
 * IXMLBeansBuilderDependencyFactory the project adapts to.
 * 
 * @see AbstractBuilder
 */
public final class XMLBeansBuilder extends AbstractBuilder implements
		IXMLBeansBuilderConstants {
	/**
	 * The list of initialized builders. Builders are added in
	 * startupOnInitialize.
	 */
	private static final Map<IProject, XMLBeansBuilder> builders = Collections
			.synchronizedMap(new HashMap<IProject, XMLBeansBuilder>());

	/**
	 * The registered type system change listeners
	 */
	private static final List<ITypeSystemChangeListener> listeners = new ArrayList<ITypeSystemChangeListener>();

	/**
	 * The registry used to track the registered content adapters for the
	 * plug-in
	 */
	private static final ContentAdapterRegistry contentAdapterRegistry = new ContentAdapterRegistry();

	/**
	 * The filer created by the dependency factory for use by content adapters
	 */
	private Object filer;

	/**
	 * Add a builder to the map
	 * 
	 * @param project
	 *            The IProject the builder builds
	 * @param builder
	 *            The XMLBeansBuilder for the project
	 */
	public static void addBuilder(IProject project, XMLBeansBuilder builder) {
		// The map is wrapped by Collections.synchronizedMap, so single calls need no extra lock. A
		// second builder registered for the same project replaces the first.
		XMLBeansBuilder.builders.put(project, builder);
	}

	/**
	 * Remove a builder from the map
	 * 
	 * @param project
	 *            The IProject to remove the builder for
	 */
	public static void removeBuilder(IProject project) {
		XMLBeansBuilder.builders.remove(project);
	}

	/**
	 * Retrieve a builder from the map
	 * 
	 * @param project
	 *            The IProject to retrieve the builder for
	 * @return The XMLBeansBuilder for the project
	 */
	public static XMLBeansBuilder getBuilder(IProject project) {
		// Returns null when no builder has been registered for the project, or after
		// removeBuilder.
		return XMLBeansBuilder.builders.get(project);
	}

	/**
	 * Add a change listener
	 * 
	 * @param listener
	 *            The ITypeSystemChangeListener to add
	 */
	public static void addTypeSystemChangeListener(
			ITypeSystemChangeListener listener) {
		synchronized (XMLBeansBuilder.listeners) {
			XMLBeansBuilder.listeners.add(listener);
		}
	}

	/**
	 * Remove a change listener
	 * 
	 * @param listener
	 *            The ITypeSystemChangeListener to remove
	 */
	public static void removeTypeSystemChangeListener(
			ITypeSystemChangeListener listener) {
		synchronized (XMLBeansBuilder.listeners) {
			XMLBeansBuilder.listeners.remove(listener);
		}
	}

	/**
	 * Retrieves the content adapter registry to allow access by widgets to
	 * retrieve existing content adapters
	 * 
	 * @return The ContentAdapterRegistry
	 */
	public static ContentAdapterRegistry getContentAdapterRegistry() {
		return XMLBeansBuilder.contentAdapterRegistry;
	}

	/**
	 * Notifies any listeners that the type system has been updated
	 * 
	 * @param project
	 *            The IProject for which to provide to the change notification
	 */
	public static void notifyListeners(final IProject project) {
		Collection<ITypeSystemChangeListener> listenersToProject = null;
		// Ensure synchronous access to the listeners list
		synchronized (XMLBeansBuilder.listeners) {
			// A copy is taken under the lock, and listeners are then called without holding it. A
			// listener that adds or removes listeners while being notified changes only the list
			// used by the next notification.
			listenersToProject = new ArrayList<ITypeSystemChangeListener>(
					XMLBeansBuilder.listeners);
		}
		for (final ITypeSystemChangeListener listener : listenersToProject) {
			// Each listener runs in its own ISafeRunnable, so a listener that throws does not stop
			// the rest. handleException discards the failure.
			Platform.run(new ISafeRunnable() {
				public void handleException(Throwable exception) {
					// Listener failures are ignored
				}

				public void run() throws Exception {
					listener.typeSystemChanged(project);
				}
			});
		}
	}

	@Override
	protected IBuilderState createBuilderState() {
		XMLBeansPrefs xbeanPrefs = (XMLBeansPrefs) this.getPrefs();
		IProject project = xbeanPrefs.getProject();
		// If the project does not adapt to the factory, the state is null.
		IXMLBeansBuilderDependencyFactory factory = (IXMLBeansBuilderDependencyFactory) project
				.getAdapter(IXMLBeansBuilderDependencyFactory.class);
		if (factory != null) {
			return factory.createXMLBeansState(xbeanPrefs);
		}
		return null;
	}

	@Override
	protected IBuilderPrefs createBuilderPrefs() {
		XMLBeansPrefs prefs = new XMLBeansPrefs(this.getProject());
		prefs.load();
		prefs.trackSourcePathUpdates();
		return prefs;
	}

	@Override
	protected ICleaner createCleaner() {
		return new XMLBeansCleaner(this);
	}

	@Override
	public XMLBeansCleaner getCleaner() {
		// This cast holds as long as the cleaner comes from createCleaner, which always returns an
		// XMLBeansCleaner.
		return (XMLBeansCleaner)super.getCleaner();
	}
	
	@Override
	protected IIncrementalBuilder createIncrementalBuilder() {
		IProject project = this.getProject();
		IXMLBeansBuilderDependencyFactory factory = (IXMLBeansBuilderDependencyFactory) project
				.getAdapter(IXMLBeansBuilderDependencyFactory.class);
		if (factory != null) {
			return factory.createXMLBeansIncrementalBuilder(this);
		}
		return null;
	}

	/**
	 * Retrieves an XMLBeansFullBuilder from a project adapter
	 * 
	 * @return An IFullBuilder for the project
	 */
	protected IFullBuilder createFullBuilder() {
		IProject project = this.getProject();
		IXMLBeansBuilderDependencyFactory factory = (IXMLBeansBuilderDependencyFactory) project
				.getAdapter(IXMLBeansBuilderDependencyFactory.class);
		if (factory != null) {
			return factory.createXMLBeansFullBuilder(this);
		}
		return null;
	}

	/**
	 * Checks that the project can be built: it must be a Java project and all
	 * source paths in use must exist. Otherwise an error marker is added.
	 * 
	 * @return true if the project can be built, false otherwise
	 */
	@Override
	protected boolean isAccessible(IProject project) {
		if (!super.isAccessible(project)) {
			return false;
		}
		if (!JavaProjectUtil.isJavaProject(project)) {
			try {
				// Only markers on the project itself (DEPTH_ZERO) and their subtypes (true) are
				// removed. The new marker replaces an earlier one, and markers on files below the
				// project are kept.
				project.deleteMarkers(XMLBEANS_PROBLEM, true,
						IResource.DEPTH_ZERO);

				createMarker(project, XMLBeansBuilderPlugin.getString(
						"project-missing-java-nature", project.getName()),
						IMarker.SEVERITY_ERROR);
			} catch (CoreException e) {
				// Marker failures are ignored
			}

			// The next build after this one is then a full build, for example once the Java nature
			// has been added.
			forgetLastBuiltState();
			return false;
		}

		XMLBeansPrefs prefs = (XMLBeansPrefs) getPrefs();
		List<IClasspathEntry> srcPaths;
		try {
			srcPaths = prefs.getSourcePathsInUse();
		} catch (IllegalStateException e) {
			// The project is treated as not buildable, and no marker is added.
			return false;
		}

		for (IClasspathEntry srcPath : srcPaths) {
			IPath path = srcPath.getPath();
			IResource resource = ResourcesPlugin.getWorkspace().getRoot()
					.findMember(path);
			// findMember returns null when nothing exists at the path. The first missing path
			// stops the check and gets the only marker.
			if (resource == null) {
				// A classpath entry is missing, therefore the build should
				// not proceed
				try {
					project.deleteMarkers(
							XMLBEANS_PROBLEM, true,
							IResource.DEPTH_ZERO);

					createMarker(project, XMLBeansBuilderPlugin.getString(
							"src-folder-missing", path.toString()),
							IMarker.SEVERITY_ERROR);
				} catch (CoreException e) {
					// Marker failures are ignored
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Retrieve the filer
	 * 
	 * @return The filer object
	 */
	public Object getFiler() {
		// createFiler may return null when there is no factory. In that case it is tried again on
		// every call.
		if (this.filer == null) {
			this.filer = createFiler();
		}
		return this.filer;
	}

	@Override
	public void clearHelpers() {
		super.clearHelpers();
		// The next getFiler call creates a new filer.
		this.filer = null;
	}

	/**
	 * Check to see if the progress monitor has been cancelled.
	 * 
	 * @param monitor
	 *            The IProgressMonitor to check
	 * @param clearState
	 *            If true, clear the last built state
	 */
	public void checkCancel(IProgressMonitor monitor, boolean clearState) {
		// A null monitor is never treated as cancelled.
		if (monitor != null && monitor.isCanceled()) {
			if (clearState) {
				((IXMLBeansState) getState()).flush();
			}
			throw new OperationCanceledException();
		}
	}

	/**
	 * Calls AbstractBuilder.fullBuild(IProgressMonitor)
	 * 
	 * @param monitor
	 *            The IProgressMonitor for cancel notification
	 * @throws CoreException
	 *             If an error occurs while deleting markers or building
	 * @see AbstractBuilder#fullBuild(IProgressMonitor)
	 */
	@Override
	public void fullBuild(IProgressMonitor monitor) throws CoreException {
		// Ensure that all the setup has been done properly
		if (!this.preBuildCheck()) {
			// Markers are not deleted and the state is not flushed here, so the marker added by
			// preBuildCheck stays visible.
			return;
		}

		// Clean up markers and flush the state
		this.getProject().deleteMarkers(
				XMLBEANS_PROBLEM, true,
				IResource.DEPTH_ZERO);
		((IXMLBeansState) getState()).flush(false);

		// Call the super functionality
		super.fullBuild(monitor);
	}

	@Override
	public void incrementalBuild(IResourceDelta delta, IProgressMonitor monitor)
			throws CoreException {
		// Ensure that all the setup has been done properly
		if (!this.preBuildCheck()) {
			return;
		}

		IXMLBeansState xbeansState = (IXMLBeansState) this.getState();
		IXMLBeansIncrementalBuilder xbeansIncrBuilder = (IXMLBeansIncrementalBuilder) this
				.getIncrementalBuilder();
		// Check for relevant changes
		if (xbeansIncrBuilder.hasRelevantChanges(delta)) {
			// Markers are cleared only when the delta has relevant changes. Otherwise nothing is
			// built and earlier markers stay.
			this.getProject().deleteMarkers(
					XMLBEANS_PROBLEM, true,
					IResource.DEPTH_ZERO);

			// If there have been no previous successful builds...
			if (!xbeansState.hasBeenBuilt()
					|| xbeansState.getSchemaTypeSystem() == null) {
				// A state that was built but has no type system is treated as never built.
				xbeansState.setSchemaTypeSystem(null);
				// ... do a FullBuild instead
				LoggingService
						.logDebug(XMLBeansBuilderPlugin.getDefault(),
								"Project has not been built, executing full XMLBeans build"); //$NON-NLS-1$
				// super.fullBuild is called rather than this.fullBuild, so the marker delete and
				// flush(false) in fullBuild are skipped. Markers were already deleted above.
				super.fullBuild(monitor);
			} else {
				super.incrementalBuild(delta, monitor);
			}
		}
	}

	/**
	 * Ensure that the setup of the builder is complete prior to attempting the
	 * build.
	 * 
	 * @return True If the builder is correctly setup, false otherwise
	 * @throws CoreException
	 *             If the error marker cannot be created
	 */
	private boolean preBuildCheck() throws CoreException {
		// Verify that the preferences node for the builder exists. If it
		// doesn't, then add an error marker.
		boolean nodeExists = false;
		XMLBeansPrefs xbeansPrefs = (XMLBeansPrefs) getPrefs();
		try {
			// The empty path tests this node itself. A BackingStoreException counts as a missing
			// node.
			nodeExists = xbeansPrefs.getPrefsNode().nodeExists(""); //$NON-NLS-1$
		} catch (BackingStoreException e) {
			nodeExists = false;
		}
		if (!nodeExists) {
			// The new marker replaces the one of an earlier build.
			this.getProject().deleteMarkers(
					XMLBEANS_PROBLEM, true,
					IResource.DEPTH_ZERO);
			createMarker(this.getProject(), XMLBeansBuilderPlugin
					.getResourceString("prefs-node-missing"), //$NON-NLS-1$
					IMarker.SEVERITY_ERROR);
		}
		return nodeExists;
	}

	@Override
	protected void startupOnInitialize() {
		super.startupOnInitialize();
		// Ensure that the filer is ready to be used.
		this.filer = this.createFiler();
		IProject project = this.getProject();
		// Registering the builder lets the facet delegates find it through getBuilder.
		XMLBeansBuilder.addBuilder(project, this);
		// Ensure that the SchemaTypeSystem for the project exists
		// If it doesn't, clear the state so that a full build will happen
		if (XMLBeansBuilderPlugin.getDefault().getSchemaTypeSystem(
				project) == null) {
			LoggingService.logDebug(XMLBeansBuilderPlugin.getDefault(),
					"Unable to load SchemaTypeSystem for project "+project+", clearing build state");
			// Forgetting the state forces the next build to be a full build, which regenerates the
			// type system.
			this.forgetLastBuiltState();
		}
		
		//create beans specific directories if not present already
		try{
			new XMLBeansEnabler().createDirs(this.getProject(), (XMLBeansPrefs) getPrefs());
		}
		catch(CoreException ce){
			// A failure to create the directories is logged, not thrown, so initialization still
			// completes.
			LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), ce);
		}
	}

	/**
	 * Create the filer object for use by content adapters, using the
	 * project's dependency factory
	 * 
	 * @return A filer object for use by content adapters, or null if the
	 *         project has no dependency factory
	 */
	private Object createFiler() {
		IProject project = this.getProject();
		IXMLBeansBuilderDependencyFactory factory = (IXMLBeansBuilderDependencyFactory) project
				.getAdapter(IXMLBeansBuilderDependencyFactory.class);
		if (factory != null) {
			return factory.createXMLBeansFiler(this);
		}
		return null;
	}

	/**
	 * Create a marker and add it to the given resource with the given severity
	 * and message
	 * 
	 * @param resource
	 *            The IResource to attach the marker to
	 * @param msg
	 *            The message to associate with the marker
	 * @param severity
	 *            The severity of the marker
	 * @return The created IMarker
	 * @throws CoreException
	 *             If the marker cannot be created
	 */
	public static IMarker createMarker(IResource resource, String msg,
			int severity) throws CoreException {
		// -1 keeps the marker from getting a line number attribute.
		return XMLBeansBuilder.createMarker(resource, severity, msg, -1);
	}

	/**
	 * Create a marker and add it to the given resource with the given severity,
	 * message, and line number
	 * 
	 * @param resource
	 *            The IResource to attach the marker to
	 * @param msg
	 *            The message to associate with the marker
	 * @param lineNo
	 *            The line number to attach the marker to
	 * @param severity
	 *            The severity of the marker
	 * @return The created IMarker
	 * @throws CoreException
	 *             If the marker cannot be created
	 */
	public static IMarker createMarker(IResource resource, String msg,
			int lineNo, int severity) throws CoreException {
		// This overload takes (msg, lineNo, severity) and reorders them for the (severity, msg,
		// lineNo) form. Two ints sit next to each other, so swapped arguments still compile.
		return XMLBeansBuilder.createMarker(resource, severity, msg, lineNo);
	}

	/**
	 * Creates an XMLBeans problem marker on the given resource. The marker's
	 * attributes are set according to supplied parameters. If requested, the
	 * line number location property is also set.
	 * 
	 * @param resource
	 *            The resource on which to add the marker.
	 * @param severity
	 *            The severity of the problem represented by the marker.
	 * @param message
	 *            The message attribute for the marker.
	 * @param lineNumber
	 *            The line number for the marker or -1 if the marker should not
	 *            have a line number location property.
	 */
	public static IMarker createMarker(final IResource resource,
			final int severity, final String message, final int lineNumber)
			throws CoreException {
		IMarker marker = resource.createMarker(XMLBEANS_PROBLEM);
		marker.setAttribute(IMarker.SEVERITY, severity);
		marker.setAttribute(IMarker.MESSAGE, message);
		// Any negative value skips the line number. 0 is set as given.
		if (lineNumber >= 0) {
			marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
		}
		return marker;
	}
}
