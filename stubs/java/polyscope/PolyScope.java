/*
 * Stand-in for PolyScope, the host that loads this URCap: it starts the bundle, runs the daemon
 * with python3, creates the installation node and one program node, fills their views with
 * stand-in components and takes typed commands (README.md lists them).
 */
package polyscope;

import com.ur.urcap.ATI_FT.impl.Activator;
import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Img;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.ImgComponent;
import com.ur.urcap.api.ui.component.InputButton;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputEvent.EventType;
import com.ur.urcap.api.ui.component.InputRadioButton;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.osgi.framework.BundleContext;

public class PolyScope implements DaemonContribution, URCapAPI, ScriptWriter {
	private final PrintStream out;
	private final Map<Class<?>, Object> services = new HashMap<>();
	private final Map<String, Component> components = new LinkedHashMap<>();
	private final Map<String, Callable<Object>> handlers = new HashMap<>();
	private File runtime;
	private volatile Process daemon;
	private volatile boolean stopped = true;
	private InstallationNodeContribution installationNode;
	private ProgramNodeContribution programNode;

	public PolyScope(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		PolyScope host = new PolyScope(System.out);
		try {
			host.start(args);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				host.command(line);
			}
			host.close();
		} finally {
			host.stop();
		}
		System.exit(0);
	}

	/** Each KEY=VALUE argument is a String value of the saved installation. */
	public void start(String[] args) throws Exception {
		runtime = Files.createTempDirectory("urcap").toFile();
		// OSGi's registerService returns a ServiceRegistration. This proxy instead keeps only the
		// class and object, ignores the properties, and returns null for that and every other
		// BundleContext method.
		new Activator().start((BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {BundleContext.class}, (proxy, method, arguments) -> {
					if (method.getName().equals("registerService")) {
						services.put((Class<?>) arguments[0], arguments[1]);
					}
					return null;
				}));
		service(DaemonService.class).init(this);
		Model installationModel = new Model();
		for (String arg : args) {
			String[] pair = arg.split("=", 2);
			installationModel.set(pair[0], pair[1]);
		}
		InstallationNodeService installationService = service(InstallationNodeService.class);
		ProgramNodeService programService = service(ProgramNodeService.class);
		installationNode = installationService.createNode(this, installationModel);
		programNode = programService.createNode(this, new Model());
		join(installationNode, installationService.getHTML());
		join(programNode, programService.getHTML());
		open();
	}

	public void command(String line) {
		String[] words = line.trim().split(" ", 2);
		try {
			if (words[0].equals("show")) {
				onUi(() -> {
					out.println("title: " + programNode.getTitle());
					components.values().forEach(out::println);
					return null;
				});
			} else if (words[0].equals("script")) {
				onUi(() -> {
					installationNode.generateScript(this);
					programNode.generateScript(this);
					return null;
				});
			} else if (words[0].equals("reopen")) {
				close();
				open();
			} else if (handlers.containsKey(words[0])) {
				Component component = components.get(words[0]);
				onUi(() -> {
					if (words.length > 1) {
						component.setText(words[1]);
					} else if (component.group != null) {
						component.setSelected();
					}
					return handlers.get(words[0]).call();
				});
			} else {
				out.println("Unknown command: " + line);
			}
		} catch (Exception e) {
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			out.println("Error: " + cause);
		}
	}

	private void open() throws Exception {
		onUi(() -> {
			installationNode.openView();
			programNode.openView();
			return null;
		});
	}

	public void close() throws Exception {
		onUi(() -> {
			installationNode.closeView();
			programNode.closeView();
			return null;
		});
	}

	/** Runs the task on the UI thread, where the views' own timers touch the components too. */
	private void onUi(Callable<Object> task) throws Exception {
		FutureTask<Object> future = new FutureTask<>(task);
		EventQueue.invokeAndWait(future);
		future.get();
	}

	private <T> T service(Class<T> type) {
		return type.cast(services.get(type));
	}

	/** Fills the node's annotated fields with components and keeps its annotated handlers. */
	private void join(Object node, InputStream html) throws Exception {
		String view = new Scanner(html, "UTF-8").useDelimiter("\\A").next();
		html.close();
		List<Component> group = new ArrayList<>();
		for (Field field : node.getClass().getDeclaredFields()) {
			String id = idOf(field, view);
			if (id != null) {
				Component component = new Component(id, field.getType() == InputRadioButton.class ? group : null);
				field.setAccessible(true);
				field.set(node, component);
				components.put(id, component);
			}
		}
		for (Method method : node.getClass().getMethods()) {
			String id = idOf(method, view);
			if (id != null) {
				// Every handler call gets an ON_CHANGE event, even for buttons, where PolyScope
				// sends ON_PRESSED and ON_RELEASED.
				handlers.put(id, () -> method.invoke(node, (InputEvent) () -> EventType.ON_CHANGE));
			}
		}
	}

	private static String idOf(AnnotatedElement element, String view) {
		Input input = element.getAnnotation(Input.class);
		Label label = element.getAnnotation(Label.class);
		Div div = element.getAnnotation(Div.class);
		Img img = element.getAnnotation(Img.class);
		String id = input != null ? input.id() : label != null ? label.id() : div != null ? div.id() : img != null ? img.id() : null;
		if (id != null && !view.contains("id=\"" + id + "\"")) {
			throw new IllegalStateException("The view lacks the id " + id + ": not opened");
		}
		return id;
	}

	@Override
	public <T extends InstallationNodeContribution> T getInstallationNode(Class<T> installationType) {
		return installationType.cast(installationNode);
	}

	@Override
	public void globalVariable(String name, String expression) {
		appendLine("global " + name + " = " + expression);
	}

	@Override
	public void assign(String name, String expression) {
		appendLine(name + " = " + expression);
	}

	@Override
	public void appendLine(String line) {
		out.println(line);
	}

	@Override
	public void installResource(URL url) {
		// start copies the executable out of the class path, so nothing is installed ahead.
	}

	/**
	 * Runs python3 on a fresh copy of the executable from the class path, in a temporary folder
	 * with its output on this console. PolyScope instead runs the files placed by installResource.
	 */
	@Override
	public void start() {
		if (getState() == State.RUNNING) {
			return;
		}
		try {
			String path = service(DaemonService.class).getExecutable().getPath();
			File executable = new File(runtime, new File(path).getName());
			Files.copy(getClass().getClassLoader().getResourceAsStream(path), executable.toPath(), StandardCopyOption.REPLACE_EXISTING);
			daemon = new ProcessBuilder("python3", executable.getName()).directory(runtime).redirectErrorStream(true)
					.redirectOutput(Redirect.INHERIT).start();
			stopped = false;
		} catch (IOException e) {
			out.println("The daemon did not start: " + e);
		}
	}

	@Override
	public void stop() {
		stopped = true;
		if (daemon != null) {
			daemon.destroy();
			try {
				daemon.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public State getState() {
		if (stopped) {
			return State.STOPPED;
		}
		return daemon.isAlive() ? State.RUNNING : daemon.exitValue() == 0 ? State.STOPPED : State.ERROR;
	}

	private static class Model implements DataModel {
		private final Map<String, Object> values = new HashMap<>();

		@Override
		public void set(String key, String value) {
			values.put(key, value);
		}

		@Override
		public void set(String key, boolean value) {
			values.put(key, value);
		}

		@Override
		public void set(String key, double value) {
			values.put(key, value);
		}

		@Override
		public String get(String key, String defaultValue) {
			return get(key, defaultValue, String.class);
		}

		@Override
		public boolean get(String key, boolean defaultValue) {
			return get(key, defaultValue, Boolean.class);
		}

		@Override
		public double get(String key, double defaultValue) {
			return get(key, defaultValue, Double.class);
		}

		private <T> T get(String key, T defaultValue, Class<T> type) {
			Object value = values.get(key);
			return type.isInstance(value) ? type.cast(value) : defaultValue;
		}
	}

	private static class Component implements InputTextField, InputButton, LabelComponent, DivComponent, ImgComponent, InputRadioButton {
		private final String id;
		private final List<Component> group;
		private String text = "";
		private boolean enabled = true;
		private boolean visible = true;
		private boolean selected;
		private BufferedImage image;

		Component(String id, List<Component> group) {
			this.id = id;
			this.group = group;
			if (group != null) {
				group.add(this);
			}
		}

		@Override
		public String getText() {
			return text;
		}

		@Override
		public void setText(String text) {
			this.text = text;
		}

		@Override
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		@Override
		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		@Override
		public void setImage(BufferedImage image) {
			this.image = image;
		}

		@Override
		public boolean isSelected() {
			return selected;
		}

		@Override
		public void setSelected() {
			for (Component other : group) {
				other.selected = false;
			}
			selected = true;
		}

		@Override
		public String toString() {
			return id + ": text=\"" + text + "\" enabled=" + enabled + " visible=" + visible + " selected=" + selected
					+ " image=" + (image != null);
		}
	}
}
