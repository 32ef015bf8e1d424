/*
 * Starts the configuration wizard; constructing GUIFrame loads the properties file, then builds
 * and shows the form.
 */
package LorviVel.ClientWizard;

public class Runner {
	
	public static void main(String[] args) {
		new GUIFrame();
	}
}
