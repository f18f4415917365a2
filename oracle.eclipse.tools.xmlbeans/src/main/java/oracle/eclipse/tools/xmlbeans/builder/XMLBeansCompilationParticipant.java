package oracle.eclipse.tools.xmlbeans.builder;

import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.compiler.CompilationParticipant;

/**
 * Compilation participant that, before a build, removes build path problem
 * markers on the project that refer to the APT generated source directory.
 * 
 * We use this participant's {@link #aboutToBuild} method to do the cleanup. 
 * 
 */
public final class XMLBeansCompilationParticipant extends CompilationParticipant
{
    private static final boolean fix166449 = true;
    
    public XMLBeansCompilationParticipant()
    {
    }
    
    @Override
    public boolean isActive(IJavaProject javaProject)
    {
        // Always request notification
        return true;
    }
    
    @Override
    public int aboutToBuild(IJavaProject project)
    {
        // Guard against null projects
        if (project == null)
            return READY_FOR_BUILD;
        
        IProject proj = project.getProject();
                 
        IPreferencesService s = Platform.getPreferencesService();
        // Lookup order is project, then instance, then default scope; the first value found wins.
        IScopeContext[] contexts = new IScopeContext[]{ new ProjectScope(proj), new InstanceScope(), new DefaultScope() }; 
        String aptGenSrcDir = s.getString("org.eclipse.jdt.apt.core", "org.eclipse.jdt.apt.genSrcDir", null, contexts);
            
        // Look up the generation source directory for APT if it exists, and
        // remove any build path problem markers that mention it before the build.
        if (aptGenSrcDir != null && aptGenSrcDir.length() != 0)
        {
            try
            {
                // Only markers of exactly this type on the project itself: no subtypes, no
                // children.
                IMarker[] markers = proj.findMarkers(IJavaModelMarker.BUILDPATH_PROBLEM_MARKER, false, IResource.DEPTH_ZERO);
                
                for (IMarker marker : markers)
                {
                    String message = marker.getAttribute(IMarker.MESSAGE, "");
                  
                    // Plain substring match, so a setting of "gen" also matches messages naming
                    // "gensrc".
                    if (message.contains(aptGenSrcDir))
                        marker.delete();
                }
            }
            catch (CoreException ce)
            {
                // Failures are only logged; the build still proceeds.
                LoggingService.logException(XMLBeansBuilderPlugin.getDefault(), ce);
            }
        }
        
        return READY_FOR_BUILD;
    }
}
