package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.DaemonContribution.State;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputButton;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputEvent.EventType;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.xmlrpc.XmlRpcException;

public class MyDaemonInstallationNodeContribution implements InstallationNodeContribution {
	/**
	 * Script-side name of the XML-RPC proxy; program nodes prefix their daemon calls with it.
	 */
	private static final String XMLRPC_VARIABLE = "ati_ftsensor";
	private static final String ENABLED_KEY = "enabled";
	private static final String NET_FT_IP = "netFTIP";
	/**
	 * Returned by getNetFTIP when the model holds no address.
	 */
	private static final String DEFAULT_IP= "192.168.1.1";

	private DataModel model;
	private final MyDaemonDaemonService daemonService;
	private XmlRpcMyDaemonInterface xmlRpcDaemonInterface;
	private Timer uiTimer;

	@Input(id="netFTIP")
	private InputTextField NetFTIPField;
	@Input(id="sensorMass")
	private InputTextField sensorMass;
	@Input(id="sensorOffsetX")
	private InputTextField sensorOffsetX;
	@Input(id="sensorOffsetY")
	private InputTextField sensorOffsetY;
	@Input(id="sensorOffsetZ")
	private InputTextField sensorOffsetZ;
	@Input(id="sensorCOGX")
	private InputTextField sensorCOGX;
	@Input(id="sensorCOGY")
	private InputTextField sensorCOGY;
	@Input(id="sensorCOGZ")
	private InputTextField sensorCOGZ;
	
	@Input(id="btnEnableDaemon")
	private InputButton enableDaemonButton;

	@Input(id="btnDisableDaemon")
	private InputButton disableDaemonButton;

	@Label(id = "lblDaemonStatus")
	private LabelComponent daemonStatusLabel;
	@Input(id="btnCopyLogFile")
	private InputButton copyLogFileButton;
	@Label(id="lblCopyLogStatus")
	private LabelComponent CopyLogStatusLabel;
	
	@Input(id="serialBaudRate")
	private InputTextField serialBaudRate;
	@Input(id="btnCommunication")
	private InputButton communicationTabButton;
	@Input(id="btnMounting")
	private InputButton mountingTabButton;
	@Div(id="communication")
	private DivComponent communicationTab;
	@Div(id="mounting")
	private DivComponent mountingTab;
	
	public MyDaemonInstallationNodeContribution(MyDaemonDaemonService daemonService, DataModel model) {
		this.daemonService = daemonService;
		this.model = model;
		// Fixed local endpoint; the same host and port appear in the URL written by
		// generateScript, so the two must change together.
		xmlRpcDaemonInterface = new XmlRpcMyDaemonInterface("127.0.0.1", 40404);
		// The enabled flag defaults to true, so constructing the node starts the daemon and can
		// block for up to five seconds in awaitDaemonRunning.
		applyDesiredDaemonStatus();
	}

	/**
	 * Set to true after the first openView fills the sensor fields, so later openings keep
	 * whatever text the fields hold instead of reloading it from the model.
	 */
	private boolean defined=false;
	
	@Input(id="netFTIP")
	public void onSensorIPChange(InputEvent event){
		if(event.getEventType()==EventType.ON_CHANGE){
			// Sends both IP and baud because the daemon call takes them together; the baud handler
			// below does the same.
			setNetFTIP(NetFTIPField.getText(),serialBaudRate.getText());
			
		}
	}
	
	@Input(id="serialBaudRate")
	public void onSerialBaudRateChange(InputEvent event){
		if(event.getEventType()==EventType.ON_CHANGE){
			setBaud(NetFTIPField.getText(),serialBaudRate.getText());
			
		}
	}
	
	@Input(id="sensorMass")
	public void onSensorMassChange(InputEvent event){
		if(event.getEventType()==EventType.ON_CHANGE){
			setSensorMass(sensorMass.getText());	
		}
}
	
	@Input(id="sensorOffsetX")
	public void onSensorOffsetXChange(InputEvent event){
		if(event.getEventType()==EventType.ON_CHANGE){
			setSensorOffsetX(sensorOffsetX.getText());	
		}
	}
	
	@Input(id="sensorOffsetY")
	public void onSensorOffsetYChange(InputEvent event){
		if(event.getEventType()==EventType.ON_CHANGE){
			setSensorOffsetY(sensorOffsetY.getText());	
		}
	}
	
	@Input(id="sensorOffsetZ")
	public void onSensorOffsetZChange(InputEvent event){
		if(event.getEventType()==EventType.ON_CHANGE){
			setSensorOffsetZ(sensorOffsetZ.getText());	
		}
	}
	
	@Input(id="sensorCOGX")
	public void onSensorCOGXChange(InputEvent event){
		if(event.getEventType()==EventType.ON_CHANGE){
			setSensorCOGX(sensorCOGX.getText());	
		}
	}
	
	@Input(id="sensorCOGY")
	public void onSensorCOGYChange(InputEvent event){
		if(event.getEventType()==EventType.ON_CHANGE){
			setSensorCOGY(sensorCOGY.getText());	
		}
	}
	
	@Input(id="sensorCOGZ")
	public void onSensorCOGZChange(InputEvent event){
		if(event.getEventType()==EventType.ON_CHANGE){
			setSensorCOGZ(sensorCOGZ.getText());	
		}
	}
	
	
	/**
	 * Double.parseDouble throws NumberFormatException on non-numeric text such as an empty field,
	 * and the model then keeps its previous value; the other setters below behave the same way.
	 */
	public void setSensorMass(String mass){
		model.set("SENSOR_MASS", Double.parseDouble(mass));
	}
	
	/**
	 * Defaults to 0.0 when nothing is stored; the offset and COG getters below use the same
	 * default.
	 */
	public double getSensorMass(){
		
		return model.get("SENSOR_MASS", 0.0);
	}

	public void setSensorOffsetX(String offset){
		model.set("SENSOR_OFFSET_X", Double.parseDouble(offset));
	}
	
	public double getSensorOffsetX(){
		return model.get("SENSOR_OFFSET_X", 0.0);
	}
	
	public void setSensorOffsetY(String offset){
		model.set("SENSOR_OFFSET_Y", Double.parseDouble(offset));
	}
	
	public double getSensorOffsetY(){
		return model.get("SENSOR_OFFSET_Y", 0.0);
	}
	
	public void setSensorOffsetZ(String offset){
		model.set("SENSOR_OFFSET_Z", Double.parseDouble(offset));
	}
	
	public double getSensorOffsetZ(){
		return model.get("SENSOR_OFFSET_Z", 0.0);
	}
	
	public void setSensorCOGX(String cog){
		model.set("SENSOR_COG_X", Double.parseDouble(cog));
	}
	
	public double getSensorCOGX(){
		return model.get("SENSOR_COG_X", 0.0);
	}
	
	public void setSensorCOGY(String cog){
		model.set("SENSOR_COG_Y", Double.parseDouble(cog));
	}
	
	public double getSensorCOGY(){
		return model.get("SENSOR_COG_Y", 0.0);
	}
	
	public void setSensorCOGZ(String cog){
		model.set("SENSOR_COG_Z", Double.parseDouble(cog));
	}
	
	public double getSensorCOGZ(){
		return model.get("SENSOR_COG_Z", 0.0);
	}
	
	@Input(id="btnEnableDaemon")
	public void onStartClick(InputEvent event) {
		// The flag is persisted first because applyDesiredDaemonStatus reads it back from the
		// model.
		if (event.getEventType() == EventType.ON_CHANGE) {
			setDaemonEnabled(true);
			applyDesiredDaemonStatus();
		}
	}
	@Input(id="btnDisableDaemon")
	public void onStopClick(InputEvent event) {
		if (event.getEventType() == EventType.ON_CHANGE) {
			setDaemonEnabled(false);
			applyDesiredDaemonStatus();
		}
	}
	
	@Input(id="btnCopyLogFile")
	public void onCopyClick(InputEvent event) {
		if(event.getEventType() == EventType.ON_CHANGE){
			try {
				// The boolean result of CopyLogFile picks the label text; each exception from the
				// call gets its own message.
				if(xmlRpcDaemonInterface.CopyLogFile()){
					CopyLogStatusLabel.setText("Log Successfully Copied");
				}else{
					CopyLogStatusLabel.setText("Log Failed to Copy");
				}
			} catch (XmlRpcException e) {
				CopyLogStatusLabel.setText("XmlRpcException in Copying Log");
			} catch (UnknownResponseException e) {
				CopyLogStatusLabel.setText("UnknownResponseException in Copying Log");
			}
		}
	}
	@Input(id="btnCommunication")
	public void onCommClick(InputEvent event){
		if(event.getEventType() == EventType.ON_CHANGE){
			mountingTab.setVisible(false);
			communicationTab.setVisible(true);
		}
	}
	@Input(id="btnMounting")
	public void onTCPClick(InputEvent event){
		if(event.getEventType() == EventType.ON_CHANGE){
			mountingTab.setVisible(true);
			communicationTab.setVisible(false);
		}
	}
	
	/**
	 * Labels are set on every opening, and the address and baud fields are always reloaded from
	 * the model, while the sensor fields are filled only on the first opening.
	 */
	public void openView() {
		communicationTab.setVisible(true);
		mountingTab.setVisible(false);
		enableDaemonButton.setText("Start Daemon");
		disableDaemonButton.setText("Stop Daemon");
		communicationTabButton.setText("Communication Settings");
		mountingTabButton.setText("Mounting Settings");
		copyLogFileButton.setText("Copy Log to USB");
		CopyLogStatusLabel.setText("");
		NetFTIPField.setText(getNetFTIP());
		serialBaudRate.setText(getBaud());
		if(!defined){
			sensorMass.setText(""+getSensorMass());
			sensorOffsetX.setText(""+getSensorOffsetX());
			sensorOffsetY.setText(""+getSensorOffsetY());
			sensorOffsetZ.setText(""+getSensorOffsetZ());
			sensorCOGX.setText(""+getSensorCOGX());
			sensorCOGY.setText(""+getSensorCOGY());
			sensorCOGZ.setText(""+getSensorCOGZ());
			defined = true;
		}
		// Runs as a daemon timer thread, so it does not keep the JVM alive; the first run is at
		// delay 0, then every 1000 ms. Each openView creates a new timer, which closeView cancels.
		uiTimer = new Timer(true);
		uiTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Hands the refresh to the AWT event queue instead of touching UI components from
				// the timer thread.
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						updateUI();

					}
				});
			}

		}, 0, 1000);

	}
	
	private void updateUI() {
		State state = getDaemonState();

		// Exactly one button is enabled: Stop while running, Start in every other state.
		if (state == State.RUNNING) {
			enableDaemonButton.setEnabled(false);
			disableDaemonButton.setEnabled(true);
		} else {
			enableDaemonButton.setEnabled(true);
			disableDaemonButton.setEnabled(false);
		}
		String text = "";
		// States other than the three listed leave the label empty.
		switch (state) {
		case RUNNING:
			text = "FT Daemon running.";
			break;
		case STOPPED:
			text = "FT Daemon stopped.";
			break;
		case ERROR:
			text = "FT Daemon failed.";
			break;
		}
		daemonStatusLabel.setText(text);
	
	}
	
	/**
	 * Requires an earlier openView, since uiTimer is assigned only there.
	 */
	public void closeView() {
		uiTimer.cancel();
	}
	
	/**
	 * Always reports the node as defined, whatever values are stored.
	 */
	public boolean isDefined() {
		return true;
	}

	public void generateScript(ScriptWriter writer) {
		// Declares the global proxy named by XMLRPC_VARIABLE. Program nodes call the daemon
		// through it.
		writer.globalVariable(XMLRPC_VARIABLE, "rpc_factory(\"xmlrpc\", \"http://127.0.0.1:40404/RPC2\")");
		writer.assign("sensor_address", "\""+getNetFTIP()+"\"");
		writer.assign("sensor_baud", "\""+getBaud()+"\"");
		writer.assign("sensorMass","" + getSensorMass());
		writer.assign("sensorOffset", "[" + getSensorOffsetX() + ", " + getSensorOffsetY() + ", " + getSensorOffsetZ() + "]");
		writer.assign("sensorCOG", "[" + getSensorCOGX() + ", " + getSensorCOGY() + ", " + getSensorCOGZ() + "]");
	}

	public String getNetFTIP() {
		return model.get(NET_FT_IP, DEFAULT_IP);
	}
	
	public String getBaud(){
		// Baud is stored and returned as text, defaulting to "1000000".
		return model.get("serialBaudRate", "1000000");
	}

	/**
	 * Delegates to setNetFTIP, so a baud change also rewrites the address and resends both values.
	 */
	private void setBaud(String ip, String baud){
		setNetFTIP(ip, baud);
	}
	private void setNetFTIP(String ip, String baud) {
		// The model is updated before the daemon call, so the values persist even if the call
		// fails; a failure is only printed to stderr.
		model.set(NET_FT_IP, ip);
		model.set("serialBaudRate",  baud);
		try {
			xmlRpcDaemonInterface.SetIPAddress(ip,baud);
		} catch (Exception e) {
			System.err.println("Could not set the FT address in the daemon process.");
			System.err.println(e.getMessage());
		}
	}

	/**
	 * When enabled, it starts and waits for the daemon, then sends the stored address and baud.
	 * When disabled, it stops the daemon. Any exception during the start, wait or send is printed
	 * together with the current daemon state.
	 */
	private void applyDesiredDaemonStatus() {
		if (isDaemonEnabled()) {
			try {
				awaitDaemonRunning(5000);
				xmlRpcDaemonInterface.SetIPAddress(getNetFTIP(), getBaud());
			} catch (Exception e) {
				System.err.println("Could not set the FT address in the daemon process.");
				System.err.println(e.toString());
				System.err.println(daemonService.getDaemon().getState());
			}
		} else {
			daemonService.getDaemon().stop();
		}
	}
	
	/**
	 * Start the daemon and wait for the server to become available.
	 */
	private void awaitDaemonRunning(long timeOutMilliSeconds) throws InterruptedException {
		daemonService.getDaemon().start();
		// Deadline in nanoseconds: 5000 ms gives now + 5,000,000,000 ns.
		long endTime = System.nanoTime() + timeOutMilliSeconds * 1000 * 1000;

		// Polls every 100 ms, about 50 checks for 5000 ms, and needs both the RUNNING state and a
		// reachable XML-RPC server. On timeout it returns normally, so the caller still attempts
		// SetIPAddress.
		while (System.nanoTime() < endTime) {
			if (daemonService.getDaemon().getState() == State.RUNNING && xmlRpcDaemonInterface.isReachable()) {
				return;
			}
			Thread.sleep(100);
		}

	}
	
	private State getDaemonState() {
		return daemonService.getDaemon().getState();
	}

	private Boolean isDaemonEnabled() {
		// A missing flag counts as enabled.
		return model.get(ENABLED_KEY, true);
	}

	private void setDaemonEnabled(Boolean enable) {
		model.set(ENABLED_KEY, enable);
	}
	public String getXMLRPCVariable() {
		return XMLRPC_VARIABLE;
	}
}
