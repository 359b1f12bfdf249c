/*
 * Wraps one Apache XML-RPC client aimed at the daemon's /RPC2 endpoint and turns its replies into
 * Java types. isReachable swallows every error, while the other calls pass transport errors on as
 * XmlRpcException and throw UnknownResponseException when the reply is not of the expected type.
 */
package com.ur.urcap.ATI_FT.impl;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * XML-RPC client of the daemon at http://host:port/RPC2.
 */
public class XmlRpcMyDaemonInterface {
	private final XmlRpcClient client = new XmlRpcClient();

	public XmlRpcMyDaemonInterface(String host, int port) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL("http://" + host + ":" + port + "/RPC2"));
		} catch (MalformedURLException e) {
			System.err.println(e.toString());
		}
		client.setConfig(config);
	}

	public boolean isReachable() {
		try {
			// The reply's value is ignored, so even a false answer counts as reachable.
			client.execute("is_running", new Object[0]);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String SetIPAddress(String ip, String baud) throws XmlRpcException, UnknownResponseException {
		Object result = client.execute("set_sensor_address", new Object[] {ip, baud});
		if (result instanceof String) {
			return (String) result;
		}
		throw new UnknownResponseException(result);
	}

	public boolean CopyLogFile() throws XmlRpcException, UnknownResponseException {
		Object result = client.execute("copy_log_file", new Object[0]);
		if (result instanceof Boolean) {
			return (Boolean) result;
		}
		throw new UnknownResponseException(result);
	}
}
