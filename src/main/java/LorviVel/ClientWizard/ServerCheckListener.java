package LorviVel.ClientWizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * CheckListener class implements ActionListener. 
 * Calls actionPerformed when event is fired.
 * If the check box is selected then the server components are initialized.
 * If the check box is de-selected the server components are hidden.
 */
public class ServerCheckListener implements ActionListener
{

	/**
	 * Original GUIFrame form 
	 */
	private GUIFrame frame;

	/**
	 * Boolean to hold state of the check box. 
	 */
	private boolean isCollapsed;

	/**
	 * Constructor is passed in the original form and sets its own frame to the original. 
	 * Also sets the boolean up to true.
	 * @param frame original GUIFrame
	 */
	public ServerCheckListener(GUIFrame frame)
	{
		this.frame = frame;
		// Starts true because the check box starts unchecked and the server rows are not yet
		// built.
		this.isCollapsed = true;
	}

	/**
	 * When the check box state changes, the event is fired and the corresponding method is called.
	 * If the boolean is true (the box is first pulled up),
	 * server components are initialized and view is refreshed on the original frame.
	 * The boolean is then toggled.
	 * Second check (in the case of second click) hides server components and refreshes again, collapsing the frame once more.
	 * Boolean is then again toggled.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Toggles on every action event, so it stays in step with the box only while each event is
		// a click on it.
		if (isCollapsed)
		{
			// Each check builds the server rows anew; unchecking only hides them.
			this.frame.initServerComps();
			this.isCollapsed = false;
		} else
		{
			this.frame.collapseServerComps();
			this.isCollapsed = true;
		}

		// Resizes the frame to fit the rows just added or hidden. This reads package-level fields
		// of GUIFrame, so this class must stay in the same package.
		this.frame.setSize(this.frame.layout.minimumLayoutSize(frame.mainPanel));
	}

	/**
	 * Allows the setting of the frame after initialization  
	 * @param frame original GUIFrame
	 */
	public void setFrame(GUIFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Allows inspection of the original form
	 * @return Form of containing class, GUIFrame 
	 */
	public GUIFrame getFrame()
	{
		return frame;
	}

}
