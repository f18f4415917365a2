/*
 * Swaps an older builder id in a project's build spec for the current XMLBeans builder id. check
 * reports whether the old builder is present, prepare names .project as the file that will be
 * edited, and execute hands both ids to BuilderUtils to do the replacement.
 */
package oracle.eclipse.tools.xmlbeans.upgrade;

import java.util.Set;

import oracle.eclipse.tools.common.builder.BuilderUtils;
import oracle.eclipse.tools.common.upgrade.AbstractProjectUpgradeParticipant;
import oracle.eclipse.tools.common.upgrade.IProjectUpgradeParticipant;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public final class XmlBeansBuilderUpgradeParticipant
extends AbstractProjectUpgradeParticipant
{
    /**
     * The builder id that check looks for and that execute replaces with NEW_BUILDER.
     */
    private static final String OLD_BUILDER = "com.bea.wlw.xmlbeans.XMLBeansBuilder";
    private static final String NEW_BUILDER = "oracle.eclipse.tools.xmlbeans.XMLBeansBuilder";

    public boolean check(final IProject project)
    throws CoreException
    {
        return BuilderUtils.hasBuilder(project, OLD_BUILDER);
    }
    
    protected void prepare(final IProject project,
            final Set<IProjectUpgradeParticipant.Action> actions)
    {
        // Eclipse stores a project's build commands in its .project file, so that file is declared
        // as the one this upgrade edits.
        final IFile f = project.getFile( ".project" );
        actions.add( new IProjectUpgradeParticipant.Action(IProjectUpgradeParticipant.Action.Type.EDIT, f) );
    }

    public void execute(final IProject project,
            final IProgressMonitor monitor)
    throws CoreException
    {
        BuilderUtils.replaceBuilder(project, OLD_BUILDER, NEW_BUILDER);
    }
}
