/*
 * Handles pre-build resource change events by walking the delta to find projects whose generation
 * directories may be missing, then loads each such project's preferences and has the enabler
 * recreate its directories. The inner visitor collects candidate projects in one set and removed
 * or non-updatable projects in another. The second set is subtracted only when the candidates are
 * read, so a project marked removed anywhere in the walk is dropped. Core exceptions from the walk
 * or from directory creation are logged, not rethrown.
 */
package oracle.eclipse.tools.xmlbeans.builder;

import java.util.HashSet;
import java.util.Set;

import oracle.eclipse.tools.common.builder.BuilderUtils;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.XMLBeansEnabler;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Listen for beginning of builds to ensure that generation directories exist
 * that may have been erased or being renamed.
 * 
 */
public final class XMLBeansPreBuildListener implements IResourceChangeListener
{
    public XMLBeansPreBuildListener()
    {
    }
    
    @Override
    public void resourceChanged(IResourceChangeEvent event)
    {
        // Any other event type returns without doing anything.
        if (event.getType() == IResourceChangeEvent.PRE_BUILD)
        {
            IResourceDelta delta = event.getDelta();

            try
            {
                PreBuildVisitor visitor = new PreBuildVisitor();
                
                // The whole delta is visited before any directory is created, so both project sets
                // are complete when they are read below.
                delta.accept(visitor);

                XMLBeansEnabler enabler = new XMLBeansEnabler();

                for (IProject project : visitor.getProjectsToEnsure())
                {
                    // Preferences are loaded fresh for each project, so the directories created
                    // match its current settings.
                    XMLBeansPrefs prefs = new XMLBeansPrefs(project);
                    prefs.load();
                    
                    // Recreate directories for this project if necessary
                    enabler.createDirs(project, prefs);
                }
            }
            catch (CoreException ce)
            {
                LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), ce);
            }
        }
    }
    
    /**
     * Visitor for PRE_BUILD deltas that checks for changes to
     * generation directories or projects.
     * 
     */
    private class PreBuildVisitor implements IResourceDeltaVisitor
    {
        private final Set<IProject> ensureGenDirs = new HashSet<IProject>();
        private final Set<IProject> removedProjects = new HashSet<IProject>();
        
        public PreBuildVisitor()
        {
        }

        @Override
        public boolean visit(IResourceDelta delta) throws CoreException
        {
            IResource r = delta.getResource();
            IProject project = r.getProject();
            
            // The workspace root has no project; returning true still lets the walk descend into
            // its children.
            if (project == null)
                return true;

            if (delta.getKind() == IResourceDelta.REMOVED)
            {
                if ((r instanceof IFolder) && canUpdate(project))
                {
                    XMLBeansPrefs prefs = new XMLBeansPrefs(project);
                    prefs.load();
                    
                    IFolder f = (IFolder) r;
                
                    // A removed generation folder schedules its project for recreation, unless
                    // that project was already recorded as removed.
                    if (isGeneratedDir(f, prefs) && (removedProjects.contains(project) == false))
                       ensureGenDirs.add(project);
                }
                else if (r instanceof IProject)
                {
                    removedProjects.add((IProject) r);
                } 
            }
            else if ((delta.getResource() instanceof IProject))
            {
                // A project with any other kind of change is scheduled even if none of its folders
                // changed; one that fails canUpdate is recorded as removed, which cancels any
                // earlier scheduling of it.
                IProject proj = (IProject) delta.getResource();
                
                if (canUpdate(proj))
                    ensureGenDirs.add(proj);
                else
                    removedProjects.add(proj);
            }
                
            return true;
        }
        
        Set<IProject> getProjectsToEnsure()
        {
            // This mutates the visitor's own set and returns it, so it reflects removals from the
            // entire walk regardless of visit order.
            ensureGenDirs.removeAll(removedProjects);
            
            return ensureGenDirs;
        }

        private boolean isGeneratedDir(IFolder folder, XMLBeansPrefs prefs)
        {
            // Drops the leading project segment before comparing with the preference paths, e.g.
            // /proj/gen becomes gen.
            IPath path = folder.getFullPath().removeFirstSegments(1);
            
            if (!(path.equals(prefs.getGenClassRoot()) || path.equals(prefs.getGenRoot())))
               return false; 
            
            return true;
        }
        
        /**
         * Returns <code>true</code> if it is OK to create resources in this project,
         * <code>false</code> otherwise.
         */
        private boolean canUpdate(IProject proj) throws CoreException
        {
            // Project must be open, must exist, and must have our builder on it
            if (!proj.isOpen() || !proj.exists() || 
                !BuilderUtils.hasBuilder(proj, IXMLBeansBuilderConstants.BUILDER_ID))
            {
                return false;
            }
            
            return true;
        }
    }
}
