/*
 * Backs a program node that enables, disables or biases the external force/torque sensor,
 * depending on a stored choice. The radio buttons store that choice as text in the DataModel, and
 * openView and getTitle read it back. generateScript first sends the installation's address and
 * baud to the daemon through the installation's XML-RPC proxy. It then emits script for the chosen
 * action, using the sensor variables that the installation node assigns. An entry in
 * config.properties selects which logo the view shows.
 */
package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Img;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.component.ImgComponent;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputEvent.EventType;
import com.ur.urcap.api.ui.component.InputRadioButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

public class MyDaemonProgramNodeContribution implements ProgramNodeContribution {

	private final DataModel model;
	private final URCapAPI api;
	/**
	 * Holds config.properties; its imageType entry chooses the logo in openView.
	 */
	private Properties props;

	@Img(id = "logoImage")
	private ImgComponent logoImage;
	
	@Input(id = "Enable")
	private InputRadioButton runningRadioEnable;
	
	@Input(id = "Disable")
	private InputRadioButton runningRadioDisable;
	
	@Input(id = "Bias")
	private InputRadioButton runningRadioBias;

	private static final String RUNNING = "running";

	public MyDaemonProgramNodeContribution(URCapAPI api, DataModel model) {
		this.api = api;
		this.model = model;
		
        props = new Properties();        
	     try (InputStream configFile = this.getClass().getResourceAsStream("/com/ur/urcap/ATI_FT/impl/config.properties")) {
	         props.load(configFile);  
	     } catch(IOException e) {
		     e.printStackTrace();
		     // imageType is set to ATI, so openView then shows icon.png.
		     props.setProperty("imageType","ATI");
	     }
		

	}
	

	private enum command {
		Enable, Disable, Bias
	};

	@Input(id="Enable")
	public void onEnableInput(InputEvent event){
		// Stores the choice only when this button is the selected one.
		if ((event.getEventType() == EventType.ON_CHANGE) && runningRadioEnable.isSelected()) {
			setRunning(command.Enable);
		}
	}
	
	@Input(id="Disable")
	public void onDisableInput(InputEvent event){
		if ((event.getEventType() == EventType.ON_CHANGE) && runningRadioDisable.isSelected()) {
			setRunning(command.Disable);
		}
	}
	
	@Input(id="Bias")
	public void onBiasInput(InputEvent event){
		if ((event.getEventType() == EventType.ON_CHANGE) && runningRadioBias.isSelected()) {
			setRunning(command.Bias);
		}
	}

	
	/**
	 * Stores the constant's name as text, which getRunning maps back to the enum.
	 */
	private void setRunning(command runCommand) {
		switch (runCommand) {
		case Enable:
			model.set(RUNNING, "Enable");
			break;
		case Disable:
			model.set(RUNNING, "Disable");
			break;
		case Bias:
			model.set(RUNNING, "Bias");
			break;
		}
	}

	private command getRunning() {
		// Missing or unrecognised text maps to Enable, which is also the default.
		String saved = model.get(RUNNING, "Enable");
		if (saved.equals("Enable")) {
			return command.Enable;
		} else if (saved.equals("Disable")) {
			return command.Disable;
		} else if (saved.equals("Bias")) {
			return command.Bias;
		} else {
			return command.Enable;
		}
	}

	public void openView() {
		switch(getRunning()){
		case Enable:
			runningRadioEnable.setSelected();
			break;
		case Disable:
			runningRadioDisable.setSelected();
			break;
		case Bias:
			runningRadioBias.setSelected();
			break;
		}
		
		try {
			// Any imageType other than ATI, compared case-insensitively, shows icon2.png.
			if(props.getProperty("imageType").equalsIgnoreCase("ATI")){
			    logoImage.setImage(ImageIO.read(this.getClass().getResource("/com/ur/urcap/ATI_FT/impl/icon.png")));
			}else{
			    logoImage.setImage(ImageIO.read(this.getClass().getResource("/com/ur/urcap/ATI_FT/impl/icon2.png")));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void closeView() {
	}

	public boolean isDefined() {
		// The installation's isDefined always returns true, so the title always carries the state
		// suffix.
		return getInstallation().isDefined();
	}
	public String getTitle(){
		String title = "FT Sensor";
		if (isDefined()) {
			switch (getRunning()) {
			case Enable:
				title = title+": Enabled";
				break;
				case Disable:
					title = title +": Disabled";
					break;
				case Bias:
					title = title + ": Bias";
					break;
			}
		}
		return title;
	}

	public void generateScript(ScriptWriter writer) {
		// sensor_address is overwritten with the daemon's reply, and an empty reply raises a
		// blocking error popup.
		writer.assign("sensor_address", getInstallation().getXMLRPCVariable()+".set_sensor_address(sensor_address, sensor_baud)");
		writer.appendLine("if (sensor_address == \"\") :");
		writer.appendLine("popup(\"Sensor not reachable. Check tool communication and tool power.\", title = \"Sensor Disconnected\", error = True, blocking = True)");
		writer.appendLine("end");
		
		// Each branch relies on sensorMass, sensorOffset and sensorCOG, which the installation
		// node's generateScript assigns.
		switch (getRunning()) {
		case Enable:
			// Starts streaming only if it is not already running. It then polls every 0.1 s until
			// is_running reports true and waits a further 0.5 s. After that it passes False to
			// override_communication_error_stop and enables the external sensor.
			writer.appendLine("if (not "+getInstallation().getXMLRPCVariable()+".is_running()):");
				writer.appendLine(getInstallation().getXMLRPCVariable()+".start_streaming()");
			writer.appendLine("end");
			writer.appendLine("while (not "+getInstallation().getXMLRPCVariable()+".is_running()):");
				writer.appendLine("sleep(0.1)");
			writer.appendLine("end");
			writer.appendLine("sleep(0.5)");
			writer.appendLine(getInstallation().getXMLRPCVariable()+".override_communication_error_stop(False)");
			writer.appendLine("enable_external_ft_sensor(True, sensor_mass = sensorMass, sensor_measuring_offset = sensorOffset, sensor_cog = sensorCOG)");
			break;
			
		case Disable:
			// Only turns the external sensor off; the daemon's streaming is left as it is.
			writer.appendLine("enable_external_ft_sensor(False, sensor_mass = sensorMass, sensor_measuring_offset = sensorOffset, sensor_cog = sensorCOG)");
			break;
			
		case Bias:
			// Only calls the daemon's bias_sensor; the external sensor setting is unchanged.
			writer.appendLine(getInstallation().getXMLRPCVariable()+".bias_sensor()");
			break;
		}

		
	}

	private MyDaemonInstallationNodeContribution getInstallation() {
		// Fetches the installation node from the API on each call.
		return api.getInstallationNode(MyDaemonInstallationNodeContribution.class);
	}

}
