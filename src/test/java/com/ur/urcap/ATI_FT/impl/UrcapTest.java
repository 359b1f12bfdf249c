/*
 * Runs the URCap through the PolyScope host class. JUnit builds a fresh instance for each test, so
 * each test gets its own host whose saved netFTIP is 127.0.0.1. A test sends typed commands and
 * checks the printed component lines, node title and generated script. Daemon status text may lag
 * a button press, so those checks poll through showing. Two tests also read ft_daemon.log from the
 * stick folder.
 */
package com.ur.urcap.ATI_FT.impl;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import polyscope.PolyScope;

/** Drives the URCap through the PolyScope stand-in, as its runner does. */
public class UrcapTest {
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final PolyScope host = new PolyScope(new PrintStream(output, true));
	/**
	 * Copied logs are expected here; with FT_USB_ROOT unset the parent is null and this is just
	 * the relative path stick.
	 */
	private final File stick = new File(System.getenv("FT_USB_ROOT"), "stick");
	/**
	 * The enable button's printed line up to its enabled value, so each check appends true or
	 * false and the rest of the line.
	 */
	private static final String BUTTONS = "btnEnableDaemon: text=\"Start Daemon\" enabled=";

	@Before
	public void start() throws Exception {
		host.start(new String[] {"netFTIP=127.0.0.1"});
	}

	@After
	public void stop() throws Exception {
		// stop kills the daemon process and waits for it, so no daemon is left running between
		// tests.
		host.close();
		host.stop();
	}

	/**
	 * Each command finishes on the UI thread before the next one starts, so the returned text is
	 * exactly what this batch printed.
	 */
	private String run(String... commands) {
		output.reset();
		for (String command : commands) {
			host.command(command);
		}
		return output.toString();
	}

	private String showing(String expected) throws InterruptedException {
		String shown = run("show");
		// Polls up to 20 more times at 100 ms, about two seconds. It returns the last output even
		// on a miss, so the failed assertion shows it.
		for (int i = 0; i < 20 && !shown.contains(expected); i++) {
			Thread.sleep(100);
			shown = run("show");
		}
		return shown;
	}

	@Test
	public void loadsWithTheDaemonRunning() throws Exception {
		assertThat(showing("FT Daemon running."), containsString(BUTTONS + "false visible=true selected=false image=false\n"
				+ "btnDisableDaemon: text=\"Stop Daemon\" enabled=true visible=true selected=false image=false\n"
				+ "lblDaemonStatus: text=\"FT Daemon running.\""));
	}

	@Test
	public void daemonButtonsStopAndStartItWithTheSavedSettings() throws Exception {
		run("btnDisableDaemon");
		assertThat(showing("FT Daemon stopped."), containsString(BUTTONS + "true visible=true selected=false image=false\n"
				+ "btnDisableDaemon: text=\"Stop Daemon\" enabled=false"));
		// Typing a value also runs the field's handler, so 57600 is in place before the daemon
		// starts again.
		run("serialBaudRate 57600", "btnEnableDaemon");
		assertThat(showing("FT Daemon running."), containsString(BUTTONS + "false"));
		stick.mkdirs();
		assertThat(run("btnCopyLogFile", "show"), containsString("Log Successfully Copied"));
		String log = new String(Files.readAllBytes(new File(stick, "ft_daemon.log").toPath()), "UTF-8");
		// Only the log after the latest daemon start counts, so calls from earlier starts in the
		// same file cannot satisfy the check.
		assertThat(log.substring(log.lastIndexOf("daemon started")), containsString("set_sensor_address('127.0.0.1', '57600')"));
	}

	@Test
	public void addressAndBaudAreSavedAndReachTheScript() throws Exception {
		String script = run("script");
		assertThat(script, startsWith("global ati_ftsensor = rpc_factory(\"xmlrpc\", \"http://127.0.0.1:40404/RPC2\")\n"));
		assertThat(script, containsString("sensor_baud = \"1000000\"\nsensorMass = 0.0\nsensorOffset = [0.0, 0.0, 0.0]\n"));
		// reopen runs closeView then openView, so the checks after it show the typed values
		// survived and were put back into the view.
		run("netFTIP 127.0.0.1", "serialBaudRate 115200", "reopen");
		assertThat(run("script"), containsString("sensor_address = \"127.0.0.1\"\nsensor_baud = \"115200\"\n"));
		assertThat(run("show"), containsString("serialBaudRate: text=\"115200\""));
	}

	@Test
	public void mountingSettingsReachTheScript() throws Exception {
		// The Y offset and the COG's X and Y are never typed, so they stay 0.0.
		assertThat(run("btnMounting", "sensorMass 1.25", "sensorOffsetX 0.01", "sensorOffsetZ 0.045", "sensorCOGZ 0.03", "script"),
				containsString("sensorMass = 1.25\nsensorOffset = [0.01, 0.0, 0.045]\nsensorCOG = [0.0, 0.0, 0.03]\n"));
	}

	@Test
	public void tabButtonsSwitchTheTabs() throws Exception {
		String communication = "communication: text=\"\" enabled=true visible=";
		String mounting = "mounting: text=\"\" enabled=true visible=";
		assertThat(run("show"), containsString(communication + "true selected=false image=false\n" + mounting + "false"));
		assertThat(run("btnMounting", "show"), containsString(communication + "false selected=false image=false\n" + mounting + "true"));
		assertThat(run("btnCommunication", "show"), containsString(communication + "true selected=false image=false\n" + mounting + "false"));
	}

	@Test
	public void copyLogFileTellsTheOutcome() throws Exception {
		// The log goes first because File.delete fails on a folder that still holds files. With no
		// stick folder, the copy must fail.
		new File(stick, "ft_daemon.log").delete();
		stick.delete();
		assertThat(run("btnCopyLogFile", "show"), containsString("lblCopyLogStatus: text=\"Log Failed to Copy\""));
		stick.mkdirs();
		assertThat(run("btnCopyLogFile", "show"), containsString("lblCopyLogStatus: text=\"Log Successfully Copied\""));
		assertThat(run("btnDisableDaemon", "btnCopyLogFile", "show"), containsString("lblCopyLogStatus: text=\"XmlRpcException in Copying Log\""));
	}

	@Test
	public void programNodeCommandsGiveTheirTitleAndScript() throws Exception {
		// Each row holds the radio button to select, the title suffix and a script fragment no
		// other choice prints. Disable's fragment starts with False, so Enable's line cannot match
		// it.
		String[][] choices = {{"Enable", "Enabled", "enable_external_ft_sensor(True, sensor_mass = sensorMass, sensor_measuring_offset = sensorOffset, sensor_cog = sensorCOG)"},
				{"Disable", "Disabled", "enable_external_ft_sensor(False, sensor_mass = sensorMass"},
				{"Bias", "Bias", "ati_ftsensor.bias_sensor()"}};
		for (String[] choice : choices) {
			// A command with no value selects the radio button and clears the rest of its group
			// before the handler runs.
			String result = run(choice[0], "script", "show");
			assertThat(result, containsString(choice[2]));
			assertThat(result, containsString("title: FT Sensor: " + choice[1] + "\n"));
			for (String[] other : choices) {
				if (other != choice) {
					assertThat(result, not(containsString(other[2])));
				}
			}
		}
		// Bias was chosen last, so after reopen it must still be selected, and the logo must hold
		// an image.
		String shown = run("reopen", "show");
		assertThat(shown, containsString("Bias: text=\"\" enabled=true visible=true selected=true"));
		assertThat(shown, containsString("logoImage: text=\"\" enabled=true visible=true selected=false image=true"));
	}
}
