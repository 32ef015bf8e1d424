/*
 * Tests the configuration form by driving GUIFrame and Runner.main against a working copy of the
 * settings XML. Before all tests a security manager turns Runtime.exit into ExitException, so a
 * test can assert on the exit status. Before each test the settings file is copied fresh and the
 * Storage directory is removed. After each test the frame is disposed. The helpers nth, load and
 * store find form controls by type and position, and read or rewrite the settings so a test can
 * change them before the form starts.
 */
package LorviVel.ClientWizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the real form under a display. Surefire runs the tests in a scratch working directory,
 * into which each test copies the shipped settings file; System.exit is caught as ExitException.
 */
class GUIFrameTest
{
	/**
	 * Prefix put in front of each setting name when a test reads or writes a saved key.
	 */
	static final String KEY = "edu.virginia.cs.storagedesk.";

	/**
	 * Relative, so it resolves against the working directory; copySettings writes it, and load and
	 * store read and rewrite it.
	 */
	static final Path SETTINGS = Paths.get("storage@desk.properties.xml");

	/**
	 * Thrown in place of System.exit, with its status.
	 */
	static class ExitException extends SecurityException
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Exit code passed to System.exit; the tests expect -1 for missing settings and 0 after a
		 * save.
		 */
		final int status;

		ExitException(int status)
		{
			super("exit " + status);
			this.status = status;
		}
	}

	/**
	 * JUnit's default per-method lifecycle gives each test a new instance, so this stays null in
	 * tests that never build a form.
	 */
	GUIFrame frame;

	@BeforeAll
	static void catchExit()
	{
		// The empty checkPermission allows every other permission, so exit is the only call this
		// manager intercepts.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkExit(int status)
			{
				// JFrame.setDefaultCloseOperation asks too; only Runtime.exit is stopped.
				if (StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getClassName().equals("java.lang.Runtime"))))
				{
					// Throwing cancels the exit; the unchecked exception then leaves Runner.main
					// or doClick and reaches assertThrows.
					throw new ExitException(status);
				}
			}
		});
	}

	@AfterAll
	static void releaseExit()
	{
		// Removing the manager lets exit behave normally for code that runs after this class.
		System.setSecurityManager(null);
	}

	@BeforeEach
	void copySettings() throws IOException
	{
		// REPLACE_EXISTING resets the file even when an earlier test rewrote it or deleted it.
		Files.copy(Paths.get(System.getProperty("basedir")).resolve(SETTINGS), SETTINGS, StandardCopyOption.REPLACE_EXISTING);
		// Files.deleteIfExists fails on a non-empty directory, so this clears only an empty
		// Storage left by an earlier test.
		Files.deleteIfExists(Paths.get("Storage"));
	}

	@AfterEach
	void dispose()
	{
		if (frame != null)
		{
			frame.dispose();
		}
	}

	/**
	 * The n-th component of the given type on the main panel, in the order the frame adds them.
	 */
	<T extends Component> T nth(Class<T> type, int n)
	{
		// skip(n) then findFirst returns the (n+1)-th match, so nth(JLabel.class, 4) skips four
		// labels; orElseThrow fails the test when there are too few.
		return Arrays.stream(frame.getMainPanel().getComponents()).filter(type::isInstance).map(type::cast).skip(n).findFirst().orElseThrow();
	}

	static Properties load() throws IOException
	{
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(SETTINGS))
		{
			properties.loadFromXML(in);
		}
		return properties;
	}

	static void store(Properties properties) throws IOException
	{
		try (OutputStream out = Files.newOutputStream(SETTINGS))
		{
			// Writes back every entry that was loaded, so keys the form never touches are kept.
			properties.storeToXML(out, "");
		}
	}

	@Test
	void startShowsTheShippedSettings()
	{
		Runner.main(new String[0]);
		// Runner.main returns after showing the form, so the frame is found through the list of
		// showing frames.
		frame = (GUIFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().orElseThrow();
		assertEquals("S@D Configuration", frame.getTitle());
		assertEquals("127.0.0.1", frame.getIpText());
		assertEquals("disk0", frame.getIscsiText());
		assertEquals("2.0", nth(JTextField.class, 2).getText());
		assertEquals("1", frame.getReplication());
	}

	@Test
	void startWithoutSettingsExits() throws IOException
	{
		Files.delete(SETTINGS);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output, with autoflush on, to check the error message Runner prints.
		System.setOut(new PrintStream(printed, true));
		try
		{
			assertEquals(-1, assertThrows(ExitException.class, () -> Runner.main(new String[0])).status);
		} finally
		{
			// Restored in finally so later tests still print to the console when the assertion
			// fails.
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Error: File Not Found"));
	}

	@Test
	void nowIsTheLocalTime()
	{
		frame = new GUIFrame();
		// Nanoseconds are dropped because the result only has seconds, so the parsed time can't
		// sort before this lower bound.
		LocalDateTime before = LocalDateTime.now().withNano(0);
		LocalDateTime now = LocalDateTime.parse(frame.now(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		assertFalse(now.isBefore(before) || now.isAfter(LocalDateTime.now()));
	}

	@Test
	void contributeSpaceBuildsAndHidesTheServerRows()
	{
		frame = new GUIFrame();
		frame.getSpaceGiverBox().doClick();
		File storage = new File("Storage");
		assertTrue(storage.isDirectory());
		// Labels 4 and 6 are the drive path and the slider value, added after the four of the form.
		assertEquals("Drive Used:   " + storage.getAbsolutePath(), nth(JLabel.class, 4).getText());
		JSlider slider = frame.getSpaceSlider();
		// Free bytes divided by 2^30 give whole gigabytes, for example 53,687,091,200 gives 50;
		// the delta of 1 allows for free space changing between the two reads.
		assertEquals(storage.getFreeSpace() / (1L << 30), slider.getMaximum(), 1);
		assertEquals(10, slider.getValue());
		assertEquals("10 Gb", nth(JLabel.class, 6).getText());
		// A second click turns the option off again and must hide the four controls.
		frame.getSpaceGiverBox().doClick();
		assertFalse(nth(JLabel.class, 4).isVisible() || frame.getSpaceLabel().isVisible() || slider.isVisible()
				|| nth(JLabel.class, 6).isVisible());
	}

	@Test
	void contributeSpaceWithMoreStoredThanFreeStartsAtTheFreeSpace() throws IOException
	{
		Properties start = load();
		// Two chunks per gigabyte, set 10 GB beyond the free space, so the slider must stop at its
		// maximum.
		start.setProperty(KEY + "STORAGEMACHINE_NUM_CHUNKS", 2 * (new File(".").getFreeSpace() / (1L << 30) + 10) + "");
		store(start);
		frame = new GUIFrame();
		frame.getSpaceGiverBox().doClick();
		JSlider slider = frame.getSpaceSlider();
		assertEquals(slider.getMaximum(), slider.getValue());
		assertEquals(slider.getValue() + " Gb", nth(JLabel.class, 6).getText());
	}

	@Test
	void sliderShowsOnlyASettledValue()
	{
		frame = new GUIFrame();
		frame.getSpaceGiverBox().doClick();
		JSlider slider = frame.getSpaceSlider();
		// While the value is adjusting, the label keeps its old text; it updates only once
		// adjusting is switched off.
		slider.setValueIsAdjusting(true);
		slider.setValue(7);
		assertEquals("10 Gb", nth(JLabel.class, 6).getText());
		slider.setValueIsAdjusting(false);
		assertEquals("7 Gb", nth(JLabel.class, 6).getText());
	}

	@Test
	void saveWritesTheFormAndExits() throws IOException
	{
		Properties start = load();
		// An extra key, used to check that saving keeps entries the form does not write.
		start.setProperty("test.KEPT", "yes");
		store(start);
		frame = new GUIFrame();
		nth(JTextField.class, 0).setText("10.1.2.3");
		nth(JTextField.class, 1).setText("disk1");
		nth(JTextField.class, 2).setText("2.5");
		nth(JComboBox.class, 0).setSelectedIndex(2);
		frame.getSpaceGiverBox().doClick();
		frame.getSpaceSlider().setValue(4);
		// doClick runs the save listener on this thread, so the exit it calls comes back here as
		// ExitException.
		assertEquals(0, assertThrows(ExitException.class, nth(JButton.class, 0)::doClick).status);
		Properties saved = load();
		// Worked values: 2.5 times 1,048,576 gives 2621440 blocks, combo index 2 gives 3 copies,
		// and slider 4 gives 8 chunks.
		Map.of("VOLUMECONTROLLER_IP_ADDRESS", "10.1.2.3", "TARGET_NAME", "disk1", "DEFAULT_DISK_NUM_BLOCKS", "2621440",
				"VOLUME_NUM_COPIES", "3", "STORAGEMACHINE_NUM_CHUNKS", "8", "ISCSI_PORT", "3260", "SD_SOCKET_PORT", "1099",
				"STORAGEMACHINE_FILE_PREFIX", "StorageDesk", "STORAGEMACHINE_PATH", new File("Storage").getAbsolutePath())
				.forEach((key, value) -> assertEquals(value, saved.getProperty(KEY + key), key));
		assertEquals("yes", saved.getProperty("test.KEPT"));
	}

	@Test
	void saveWithoutMovingTheSliderKeepsTheStoredChunks() throws IOException
	{
		frame = new GUIFrame();
		frame.getSpaceGiverBox().doClick();
		assertThrows(ExitException.class, nth(JButton.class, 0)::doClick);
		// The shipped settings hold 20 chunks, the 10 GB the slider starts at, and an unmoved
		// slider must save them unchanged.
		assertEquals("20", load().getProperty(KEY + "STORAGEMACHINE_NUM_CHUNKS"));
	}

	@Test
	void saveWithABadDriveSizeThrowsAndWritesNothing() throws IOException
	{
		frame = new GUIFrame();
		nth(JTextField.class, 2).setText("two");
		byte[] before = Files.readAllBytes(SETTINGS);
		// Parsing "two" fails before anything is written, so the file bytes must match the copy
		// taken above.
		assertThrows(NumberFormatException.class, nth(JButton.class, 0)::doClick);
		assertArrayEquals(before, Files.readAllBytes(SETTINGS));
	}
}
