package oracle.eclipse.tools.xmlbeans.builder;

import oracle.eclipse.tools.common.util.ProgressMonitorUtil;
import oracle.eclipse.tools.xmlbeans.XMLBeansEnabler;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/**
 * Version change delegate for the automated build Project Facet. This will
 * clean any now outdated artifacts
 * 
 * @see IDelegate
 */
public final class XMLBeansBuilderFacetVersionChangeDelegate implements IDelegate {

	/*
	 * Implements the method defined in IDelegate <br>
	 * Resets the running builder's helpers and state, or, if no builder is
	 * running for the project, cleans the old data through the
	 * XMLBeansEnabler class.
	 * 
	 * @param project The project whose facet version changes
	 * @param fv The IProjectFacetVersion for this facet
	 * @param config The facet configuration object (unused)
	 * @param monitor An IProgressMonitor to handle cancellation
	 * @exception CoreException Thrown when the plugin needs to stop an invoked operation and indicate the problem 
	 * @see IDelegate#execute(org.eclipse.core.resources.IProject,
	 *      org.eclipse.wst.common.project.facet.core.IProjectFacetVersion,
	 *      Object, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void execute(final IProject project, IProjectFacetVersion fv,
			Object config, IProgressMonitor monitor) throws CoreException {
		// A single unnamed unit. Neither branch reports any work on it.
		ProgressMonitorUtil.beginTask(monitor,"",1); 
		try{
			// A builder is found only if startupOnInitialize registered it for this project.
			XMLBeansBuilder builder = XMLBeansBuilder.getBuilder(project);
			if(builder != null){
				// Clearing the helpers makes the filer and the other helpers be created again.
				// Forgetting the built state makes the next build a full one.
				builder.clearHelpers();
				builder.forgetLastBuiltState();
				IXMLBeansState state = (IXMLBeansState) builder.getState();
				//the builder is running, so flush its state
				state.flush(false);
			}
			else{
				//no builder is running for the project, so clean the old data directly
				XMLBeansPrefs prefs = new XMLBeansPrefs(project);
				// The stored prefs are loaded before cleanOldData, so it works from the project's
				// saved settings.
				prefs.load();
				new XMLBeansEnabler().cleanOldData(prefs, monitor);
			}
		}finally{
			// Called even when cleaning throws.
			ProgressMonitorUtil.done(monitor);
		}
	}

}
