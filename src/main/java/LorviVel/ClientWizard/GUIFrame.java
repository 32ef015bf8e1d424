package LorviVel.ClientWizard;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Extends JFrame and implements ChangeListener, ActionListener. Once executed
 * creates and displays User Interface. Contains accessors to access elements.
 * Contains properties and a function to save to XML file 
 */
public class GUIFrame extends JFrame implements ChangeListener, ActionListener
{

	private static final long serialVersionUID = 1L;

	/**
	 * Bytes per gigabyte (2^30 = 1073741824). It turns free bytes into whole gigabytes for the
	 * slider.
	 */
	private static final int gig = 1024 * 1024 * 1024;

	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

	/* Main panel declaration */
	JPanel mainPanel;

	GridBagLayout layout;

	private GridBagConstraints constraint;

	/**
	 * This is static, so every key loaded at startup is kept and written back on save, along with
	 * the keys the form sets.
	 */
	private static Properties properties = new Properties();

	private long space = 0;

	/**
	 * Free space in whole gigabytes; it becomes the slider maximum.
	 */
	private int free = 0;

	/* Ip declaration */
	private JLabel ipPrompt;

	private JTextField ipText;

	/* Iscsi declaration */
	private JLabel iscsiPrompt;

	private JTextField iscsiText;

	/* Drive Size */
	private JLabel replicaPrompt;

	private JLabel sizePrompt;

	private JTextField sizeText;

	/* Replication declaration */
	private JComboBox replication;

	/* Contribution declaration */
	private JCheckBox spaceGiverBox;

	/* Server Components Declaration */
	private JLabel driveSelect;

	private JLabel spaceLabel;

	private JSlider spaceSlider;

	private JLabel spaceNumber;

	/* Finish button declaration */
	private JButton finished;

	/* Drop down numbers */
	private String[] nums =
	{ "1", "2", "3" };

	/**
	 * No arg constructor. Sets up initial GUI display Sets title Reads
	 * properties file
	 */
	public GUIFrame()
	{

		// Set size of the frame
		this.setSize(280, 350);
		// Set title of the frame
		this.setTitle("S@D Configuration");
		// Sets icon for the main frame
		Image img = Toolkit.getDefaultToolkit().getImage("sd_active.png");
		// The icon, the properties file and the Storage folder are all resolved against the
		// working directory.
		this.setIconImage(img);
		// Defining Layout
		layout = new GridBagLayout();
		constraint = new GridBagConstraints();

		// Properties must be loaded before the client components are built, because those
		// components take their default text from them.
		mainPanel = new JPanel(layout);
		// Reads properties file
		initProps();
		// Initializes Gui components
		initClientComps();

		this.add(mainPanel);
		// Closing the window exits without writing anything; only Save rewrites the properties
		// file.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setVisible(true);
	}

	/**
	 * Reads from properties file in order to populate default values
	 */
	private void initProps()
	{
		// Declare Input Stream
		FileInputStream fis = null;
		// Try to open a stream
		try
		{
			// This is the same relative path that actionPerformed overwrites on save.
			fis = new FileInputStream("storage@desk.properties.xml");
		} catch (FileNotFoundException e)
		{
			// Without the file there are no defaults, so the program stops with status -1.
			System.out.println("Error: File Not Found");
			// If there is no config file exit out of the program
			System.exit(-1);
		}
		// try to read properties from file
		try
		{
			// Format and read errors are only printed; construction carries on with whatever was
			// loaded.
			properties.loadFromXML(fis);
		} catch (InvalidPropertiesFormatException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates all of the components present on the client side User Interface
	 * Adds the components to the main panel of the GUI
	 */
	private void initClientComps()
	{
		// The values to establish spacing within the GUI
		constraint.ipadx = 15;
		constraint.ipady = 15;

		constraint.weighty = 0.5;

		constraint.insets = new Insets(3, 3, 3, 3);

		// Ip row
		ipPrompt = new JLabel("Volume Controller IP");
		// The same constraint object is reused for every cell. Any field not reset before an add
		// (fill, insets, gridwidth) carries over to later rows.
		constraint.fill = GridBagConstraints.BOTH;
		constraint.anchor = GridBagConstraints.PAGE_START;
		constraint.weightx = 0;
		constraint.gridx = 0;
		constraint.gridy = 0;
		mainPanel.add(ipPrompt, constraint);

		ipText = new JTextField(15);
		// The frame is later sized to the minimum layout size, so this minimum width sets the
		// width of the input column.
		ipText.setMinimumSize(new Dimension(225, 1));
		constraint.weightx = 1;
		constraint.gridx = 1;
		constraint.gridy = 0;
		mainPanel.add(ipText, constraint);
		ipText.setText(properties
				.getProperty("edu.virginia.cs.storagedesk.VOLUMECONTROLLER_IP_ADDRESS"));

		// iSCSI Disk ID row
		iscsiPrompt = new JLabel("iSCSI Disk Name");
		constraint.weightx = 0;
		constraint.gridx = 0;
		constraint.gridy = 1;
		mainPanel.add(iscsiPrompt, constraint);

		iscsiText = new JTextField(15);
		constraint.weightx = 1;
		constraint.gridx = 1;
		constraint.gridy = 1;
		mainPanel.add(iscsiText, constraint);
		iscsiText.setText(properties
				.getProperty("edu.virginia.cs.storagedesk.TARGET_NAME"));

		// Size of a drive
		sizePrompt = new JLabel("Drive Size (in GB):");
		constraint.weightx = 0;
		constraint.gridx = 0;
		constraint.gridy = 2;
		mainPanel.add(sizePrompt, constraint);

		sizeText = new JTextField(15);
		constraint.weightx = 1;
		constraint.gridx = 1;
		constraint.gridy = 2;
		mainPanel.add(sizeText, constraint);
		// Converts the stored block count into the size shown in the field
		double sizeGB = Double.parseDouble(properties
				.getProperty("edu.virginia.cs.storagedesk.DEFAULT_DISK_NUM_BLOCKS")) / (1024 * 1024);
		// For example, 2097152 blocks shows as 2.0; getNumBlocks reverses this conversion.
		sizeText.setText(sizeGB + "");

		// Replication row
		replicaPrompt = new JLabel("Number of Replicas:");
		constraint.weightx = 0;
		constraint.gridx = 0;
		constraint.gridy = 3;
		mainPanel.add(replicaPrompt, constraint);

		replication = new JComboBox(nums);
		// Index 0 selects one replica; getReplication maps the index back through nums.
		replication.setSelectedIndex(0);
		constraint.weightx = 1;
		constraint.gridx = 1;
		constraint.gridy = 3;
		mainPanel.add(replication, constraint);
		// Check Box row
		spaceGiverBox = new JCheckBox("I want to contribute space");
		spaceGiverBox.addActionListener(new ServerCheckListener(this));
		constraint.weightx = 0;
		constraint.gridx = 0;
		constraint.gridy = 4;
		// gridwidth stays 2 from here on, so every later component spans both columns.
		constraint.gridwidth = 2;
		mainPanel.add(spaceGiverBox, constraint);
		// Save Button
		finished = new JButton("Save");

		constraint.anchor = GridBagConstraints.PAGE_END;
		constraint.weighty = 0;
		constraint.gridx = 0;
		// Row 9 leaves rows 5 to 8 for the server components, so they appear above the button.
		constraint.gridy = 9;
		constraint.gridwidth = 2;

		mainPanel.add(finished, constraint);

		finished.setVerticalTextPosition(AbstractButton.CENTER);
		finished.setHorizontalTextPosition(AbstractButton.CENTER);
		finished.addActionListener(this);
		// Sizes the frame to the smallest size the current rows need.
		this.setSize(layout.minimumLayoutSize(mainPanel));
	}

	/**
	 * Creates all the components only shown if the first check box is selected.
	 */
	public void initServerComps()
	{

		File f = new File("Storage");
		// Shows the absolute path of the storage folder
		driveSelect = new JLabel("Drive Used:   " + f.getAbsolutePath());

		// Tries to make the storage directory if it does not already exist
		File currentDrive = new File("Storage");
		// The folder is created before checkDiskSpace runs, since File.getFreeSpace returns 0 for
		// a path that does not exist.
		currentDrive.mkdir();

		constraint.weightx = 0;
		constraint.gridx = 0;
		constraint.gridy = 5;
		constraint.gridwidth = 2;

		mainPanel.add(driveSelect, constraint);

		// Donatable Space Row
		spaceLabel = new JLabel("Space You Wish To Donate");
		constraint.weightx = 0;
		constraint.gridx = 0;
		constraint.gridy = 6;
		constraint.gridwidth = 2;
		mainPanel.add(spaceLabel, constraint);

		// Checks disk space of the current folder
		checkDiskSpace("Storage");
		// Adds a slider
		spaceSlider = new JSlider(JSlider.HORIZONTAL, 0, free, Math.min(free, Integer
				.parseInt(properties
						.getProperty("edu.virginia.cs.storagedesk.STORAGEMACHINE_NUM_CHUNKS")) / 2));
		sliderPos = spaceSlider.getValue();

		constraint.gridx = 0;
		constraint.gridy = 7;
		constraint.gridwidth = 2;

		// The initial value is half the stored chunk count because save writes the slider value
		// times two, capped at the free space. For example, 20 chunks starts the slider at 10.
		mainPanel.add(spaceSlider, constraint);

		// Sets format for the slider
		spaceSlider.setMajorTickSpacing(free / 5);
		// With spacing free / 5 there are about five labelled steps; 50 GB free puts one every 10.
		spaceSlider.setPaintTicks(true);
		spaceSlider.setPaintLabels(true);
		spaceSlider.addChangeListener(this);

		// Displays the amount of space given back at the current time
		spaceNumber = new JLabel(spaceSlider.getValue() + " Gb");
		constraint.gridx = 0;
		constraint.gridy = 8;
		mainPanel.add(spaceNumber, constraint);

		// Shows the frame again so the newly added rows are laid out.
		this.setVisible(true);
	}

	/**
	 * Hides the server components when the check box is deselected.
	 */
	public void collapseServerComps()
	{
		// GridBagLayout gives hidden components no space, so the frame can shrink back.
		driveSelect.setVisible(false);
		spaceLabel.setVisible(false);
		spaceSlider.setVisible(false);
		spaceNumber.setVisible(false);
		this.setVisible(true);
	}

	/**
	 * Checks how much free space is available on the drive holding the given
	 * file and stores it in whole gigabytes for the slider
	 * 
	 * @return drive space available
	 * @param drName
	 *            the name of the drive
	 */
	public long checkDiskSpace(String drName)
	{
		File file = new File(drName);
		long diskSpace = file.getFreeSpace();
		System.out.println(file.getAbsolutePath());
		System.out.println("free space:" + diskSpace);

		this.space = diskSpace;

		// Integer division drops the fraction: 53687091200 bytes / 1073741824 gives 50, and
		// anything under 1 GB gives 0.
		this.free = (int) (this.space / gig);

		System.out.println("free space:" + diskSpace);

		return diskSpace;
	}

	/**
	 * When the save button is pressed, gets the current values of the form,
	 * writes them to the properties file and exits
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Every key is set before the single write, so the file holds the form values plus any
		// other keys loaded at startup.
		if (e.getSource() == finished)
		{

			// Setting up ISCSI
			properties.setProperty(
					"edu.virginia.cs.storagedesk.ISCSI_PORT", "3260");
			// Setting up replication
			properties.setProperty(
					"edu.virginia.cs.storagedesk.VOLUME_NUM_COPIES",
					this.getReplication());
			// The number of chunks that will be each mapped file thats created
			// It checks the slider state
			String numChunks = (sliderPos * 2) + "";
			// Chunks are stored as twice the slider value, e.g. 10 on the slider saves 20,
			// matching the halving in initServerComps.
			properties.setProperty(
					"edu.virginia.cs.storagedesk.STORAGEMACHINE_NUM_CHUNKS",
					numChunks);
			properties.setProperty(
					"edu.virginia.cs.storagedesk.STORAGEMACHINE_FILE_PREFIX",
					"StorageDesk");
			// The drive for storage
			// Pulled from Storage Folder
			properties.setProperty(
					"edu.virginia.cs.storagedesk.STORAGEMACHINE_PATH",
					this.getDrivePath());
			// Sets up the IP from the text field
			properties.setProperty(
					"edu.virginia.cs.storagedesk.VOLUMECONTROLLER_IP_ADDRESS",
					this.getIpText());
			// Socket port
			properties.setProperty(
					"edu.virginia.cs.storagedesk.SD_SOCKET_PORT", "1099");
			// Name of the iSCSI drive to be initialized.
			properties.setProperty("edu.virginia.cs.storagedesk.TARGET_NAME",
					this.getIscsiText());
			// Size of the disk in blocks
			properties.setProperty(
					"edu.virginia.cs.storagedesk.DEFAULT_DISK_NUM_BLOCKS",
					this.getNumBlocks());

			OutputStream os = null;
			// Try to open new output stream to write out to a .properties file
			try
			{
				// Overwrites the file that was read at startup.
				os = new FileOutputStream("storage@desk.properties.xml");
			} catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
			}
			// Try to write out to the file thats now open
			try
			{
				// Errors are only printed; the program exits either way.
				properties.storeToXML(os, "");
			} catch (IOException e2)
			{
				e2.printStackTrace();
			}
			// Exit when done
			System.exit(0);
		}

	}

	/**
	 * Last settled slider value in gigabytes; it takes the slider's starting value when
	 * initServerComps builds the slider, then changes in stateChanged once dragging stops.
	 */
	private int sliderPos = 0;

	/**
	 * Signals each action performed on the slider bar
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
		JSlider source = (JSlider) e.getSource();
		// Only the final value after a drag is recorded, so the label and sliderPos skip
		// intermediate positions.
		if (!source.getValueIsAdjusting())
		{
			if (source.equals(spaceSlider))
			{
				sliderPos = source.getValue();
				spaceNumber.setText(sliderPos + " Gb");
			}
		}
	}

	/**
	 * Returns time and a string for format
	 * 
	 * @return a simple string of the time
	 */
	public String now()
	{
		// Formatted in local time with a 24-hour clock.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(
				GUIFrame.DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}

	public JPanel getMainPanel()
	{
		return mainPanel;
	}

	public void setIpPrompt(JLabel ipPrompt)
	{
		this.ipPrompt = ipPrompt;
	}

	public JLabel getIpPrompt()
	{
		return ipPrompt;
	}

	public void setIpText(JTextField ipText)
	{
		this.ipText = ipText;
	}

	public String getIpText()
	{
		return ipText.getText();
	}

	public void setIscsiPrompt(JLabel iscsiPrompt)
	{
		this.iscsiPrompt = iscsiPrompt;
	}

	public JLabel getIscsiPrompt()
	{
		return iscsiPrompt;
	}

	public void setIscsiText(JTextField iscsiText)
	{
		this.iscsiText = iscsiText;
	}

	public String getIscsiText()
	{
		return iscsiText.getText();
	}

	public String getNumBlocks()
	{
		// Reverses the conversion done at load time and rounds up, so 2.5 GB gives 2621440 blocks.
		// Non-numeric text throws NumberFormatException.
		return (int)Math.ceil(Double.parseDouble(sizeText.getText()) * 1024 * 1024) + "";
	}

	public void setReplication(JComboBox replication)
	{
		this.replication = replication;
	}

	public String getReplication()
	{
		// Selected index 0 to 2 maps to "1" to "3".
		return nums[replication.getSelectedIndex()];
	}

	public void setSpaceGiverBox(JCheckBox spaceGiverBox)
	{
		this.spaceGiverBox = spaceGiverBox;
	}

	public JCheckBox getSpaceGiverBox()
	{
		return spaceGiverBox;
	}

	public String getDrivePath()
	{
		// Must name the same folder that initServerComps creates, resolved against the working
		// directory.
		return new File("Storage").getAbsolutePath();
	}

	public void setSpaceLabel(JLabel spaceLabel)
	{
		this.spaceLabel = spaceLabel;
	}

	public JLabel getSpaceLabel()
	{
		return spaceLabel;
	}

	public void setSpaceSlider(JSlider spaceSlider)
	{
		this.spaceSlider = spaceSlider;
	}

	public JSlider getSpaceSlider()
	{
		return spaceSlider;
	}
}
