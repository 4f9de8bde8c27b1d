/*
 * Builds the wizard's opening page: a single wrapping label with the introduction text inside a
 * scrolled composite that becomes the page control. Each constructor runs initialize, so the title
 * and description always come from Messages. Resize and paint events on the parent recompute the
 * page increment of both scroll bars from their current thumb and bar sizes. The form toolkit
 * holds resources tied to the default display and is released in dispose.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This is the intro page of the ReassignOS wizard.  It is a simple page which describes
 * the actions of the wizard.
 */  
public class ReassignOSWizardPageIntro extends WizardPage {
    /**
     * Form toolkit.
     */
    private final FormToolkit formToolkit = new FormToolkit(Display.getDefault());
    
    /**
     * Platform line separator taken from the line.separator system property.
     */
    String EOL = System.getProperty("line.separator");


    /**
     * Create the wizard.
     */
    public ReassignOSWizardPageIntro() {
        super("wizardPage");
        initialize();
    }

    /**
     * Creates a new instance of this class.
     *
     * @param pageName the name of the page
     * @param title the title for this wizard page,
     *   or <code>null</code> if none
     * @param titleImage the image descriptor for the title of this wizard page, or
     *   <code>null</code> if none
     */
    public ReassignOSWizardPageIntro(String pageName, String title,
            ImageDescriptor titleImage) {
        // initialize then overwrites the title given here with the Messages title; the page name
        // and title image are kept.
        super(pageName, title, titleImage);
        initialize();
    }

    /**
     * Creates a new instance of this class.
     *
     * @param pageName the name of the page
     * @param source the name of the source domain
     * @param destination the name of the destination domain
     */
    public ReassignOSWizardPageIntro(String pageName, String source, String destination) {
        // Only pageName is passed on, so the page gets the same Messages title and description as
        // with the other constructors.
        super(pageName);
        initialize();
    }

    private void initialize()
    {
        setTitle(Messages.ReassignOSWizardPageIntro_text);
        setDescription(Messages.ReassignOSWizardPageIntro_desc);
    }
    
    
    /**
     * Same calculation as on the finish page: a range of 0 to 200 with a 50 pixel thumb on a 100
     * pixel bar gives 200 * 50 / 100 = 100. A zero-length bar returns false without changing
     * anything.
     */
    private boolean setScrollBarPageSize(final ScrollBar bar)
    {
        final int style = bar.getStyle();
        final boolean isHorizontal = style == SWT.HORIZONTAL;

        final Rectangle thumbRect = bar.getThumbBounds();
        final int thumbSize = isHorizontal ? thumbRect.width : thumbRect.height;
        final int barSize = isHorizontal ? bar.getSize().x : bar.getSize().y;
        
        if (barSize == 0) {
            return false;
        }
        
        final int barMax = bar.getMaximum();
        final int barMin = bar.getMinimum();
        final int pageInc = (barMax - barMin) * thumbSize/barSize;
        bar.setPageIncrement(pageInc);
        
        return true;
    }

    
    /**
     * A ScrolledComposite.
     */
    ScrolledComposite scrolledComposite = null;
    
    
    /**
     * Create contents of the wizard.
     * @param parent
     */
    public void createControl(Composite parent) {

        parent.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
        // Scroll bars appear only when needed. With both expand flags set, the content is
        // stretched to fill the viewport until the viewport drops below the minimum size set at
        // the end.
        scrolledComposite.setAlwaysShowScrollBars(false);
        FormData fd_scrolledComposite = new FormData();
        fd_scrolledComposite.bottom = new FormAttachment(100, -20);
        fd_scrolledComposite.right = new FormAttachment(100, -20);
        fd_scrolledComposite.top = new FormAttachment(0, 20);
        fd_scrolledComposite.left = new FormAttachment(0, 20);
        scrolledComposite.setLayoutData(fd_scrolledComposite);
        formToolkit.adapt(scrolledComposite);
        formToolkit.paintBordersFor(scrolledComposite);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        // The scrolled composite, not the inner container, is the page control.
        setControl(scrolledComposite);

        final Composite container = new Composite(scrolledComposite, SWT.NONE);
        container.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        scrolledComposite.setContent(container);
        {
            final FormLayout fl_container = new FormLayout();
            container.setLayout(fl_container);
        }
        // Registered on the parent rather than on the scrolled composite, so the increments follow
        // the parent's size changes and every repaint.
        parent.addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(final Event e) {
                setScrollBarPageSize(scrolledComposite.getHorizontalBar());
                setScrollBarPageSize(scrolledComposite.getVerticalBar());
            }
        });
        parent.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(final PaintEvent e) {
                setScrollBarPageSize(scrolledComposite.getHorizontalBar());
                setScrollBarPageSize(scrolledComposite.getVerticalBar());
            }
        });
        // SWT.WRAP with left and right attachments lets the text wrap to the container's width,
        // inset 10 pixels on each side.
        final Label lblNewLabel = new Label(container, SWT.WRAP);
        lblNewLabel.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e)
            {
            }
        });
        lblNewLabel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        FormData fd_lblNewLabel = new FormData();
        fd_lblNewLabel.top = new FormAttachment(0, 10);
        fd_lblNewLabel.left = new FormAttachment(0, 10);
        fd_lblNewLabel.bottom = new FormAttachment(100, -10);
        fd_lblNewLabel.right = new FormAttachment(100, -10);
        lblNewLabel.setLayoutData(fd_lblNewLabel);
        lblNewLabel.setText(Messages.ReassignOSWizardPageIntro_text_1);
        scrolledComposite.setSize(scrolledComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        // The minimum size is computed with a 700 pixel width hint; once the viewport is smaller
        // than this minimum, the scroll bars come into play.
        scrolledComposite.setMinSize(scrolledComposite.computeSize(700, SWT.DEFAULT));
        container.setSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        container.layout();
    }
    
    
    /**
     * Launch the help.
     */
    public void performHelp()
    {
        // Uses the intro page's own help context, distinct from the one used by the finish page.
        final IContext context = HelpSystem
                .getContext("com.fentanix.deployment.rcp.reassign_os_intro_wizard_pages");
        Help.launchHelp(context.getText());
    }

    @Override
    public void dispose()
    {
        // The toolkit is released before the page's controls, the reverse of the finish page's
        // order.
        formToolkit.dispose();
        super.dispose();
    }
}
