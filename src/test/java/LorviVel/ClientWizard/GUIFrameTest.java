package LorviVel.ClientWizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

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
	static final Path SETTINGS = Paths.get("storage@desk.properties.xml");

	/**
	 * Thrown in place of System.exit, with its status.
	 */
	static class ExitException extends SecurityException
	{
		private static final long serialVersionUID = 1L;

		final int status;

		ExitException(int status)
		{
			super("exit " + status);
			this.status = status;
		}
	}

	GUIFrame frame;

	@BeforeAll
	static void catchExit()
	{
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
					throw new ExitException(status);
				}
			}
		});
	}

	@AfterAll
	static void releaseExit()
	{
		System.setSecurityManager(null);
	}

	@BeforeEach
	void copySettings() throws IOException
	{
		Files.copy(Paths.get(System.getProperty("basedir")).resolve(SETTINGS), SETTINGS, StandardCopyOption.REPLACE_EXISTING);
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
		return Arrays.stream(frame.getMainPanel().getComponents()).filter(type::isInstance).map(type::cast).skip(n).findFirst().orElseThrow();
	}

	@Test
	void startShowsTheShippedSettings()
	{
		Runner.main(new String[0]);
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
		System.setOut(new PrintStream(printed, true));
		try
		{
			assertEquals(-1, assertThrows(ExitException.class, () -> Runner.main(new String[0])).status);
		} finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Error: File Not Found"));
	}

	@Test
	void nowIsTheLocalTime()
	{
		frame = new GUIFrame();
		LocalDateTime before = LocalDateTime.now().withNano(0);
		LocalDateTime now = LocalDateTime.parse(frame.now(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		assertFalse(now.isBefore(before) || now.isAfter(LocalDateTime.now()));
	}
}
