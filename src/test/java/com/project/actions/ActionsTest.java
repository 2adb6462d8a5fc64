/*
 * End-to-end checks of the plug-in's package and model.jar actions inside a live workbench.
 * earlyStartup runs the class with JUnit, prints each failure and a count, and exits with 0 only
 * when every test passed. Each test creates a Java project with project and selects it in the
 * Package Explorer, then starts an action with run. It then plays the user with answer, which
 * waits for a dialog by title and presses a button, and finally calls await to check that the
 * action returned. Results are checked against the server through the plug-in's own HttpClient and
 * Login.
 */
package com.project.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.commons.Login;
import com.utils.HttpClient;
import com.utils.HttpFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sf.json.JSONObject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runners.MethodSorters;

/**
 * Runs the four actions inside the workbench, as its context menu does, against the server
 * stand-in at -Dstub.url. modelJarAbsent... must run before any model.jar is built: name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionsTest implements IStartup {
	private static final String URL = System.getProperty("stub.url");
	private static final String API = URL + "/rest/metadata/v2.0/scripts/packages";
	/**
	 * Shared by all tests: set once in showPackageExplorer, then used by ui, run and project.
	 */
	private static Display display;
	private static IWorkbenchPage page;
	private static IViewPart view;

	// 工作台启动后运行全部测试，打印结果并退出
	@Override
	public void earlyStartup() {
		// Called off the UI thread at workbench startup, which is why all widget work in the tests
		// goes through ui or display.asyncExec.
		Result result = new JUnitCore().run(ActionsTest.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTestHeader() + ": " + failure.getTrace());
		}
		System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed");
		// System.exit also closes the workbench, so the exit code is the only result the launcher
		// sees.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@BeforeClass
	public static void showPackageExplorer() throws Exception {
		display = PlatformUI.getWorkbench().getDisplay();
		// The active window exists only once startup has finished, so this polls every 100 ms.
		// getActiveWorkbenchWindow gives null off the UI thread, which is why the check runs
		// inside ui.
		while (ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()) == null) {
			Thread.sleep(100);
		}
		page = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
		view = ui(() -> page.showView("org.eclipse.jdt.ui.PackageExplorer"));
	}

	@Test
	public void cancelledConfirmsChangeNothing() throws Exception {
		// Submitting first leaves a zip on the server. Its bytes are kept to prove that cancelling
		// leaves it untouched.
		IProject project = submitted("cancelled", "other/ca/cb");
		String zipUrl = server(project, "other.ca.cb").getJSONObject("data").getJSONObject("records").getString("uploadFile");
		byte[] before = HttpClient.httpRequest(zipUrl).readAllBytes();
		// Changing a local file gives the submit's Confirm dialog an updated file to list, as the
		// assertion below checks.
		Path script = write(project, "src/other/ca/cb/script.js", "changed");

		CountDownLatch done = run(new SubmitPackageAction());
		// Pressing Cancel here must end the submit without uploading. The dialog text is returned
		// for the check that follows.
		String conflicts = answer("Confirm", "Cancel");
		await(done);
		assertTrue(conflicts, conflicts.contains("Updated files: \n/src/other/ca/cb/script.js \n"));
		assertArrayEquals(before, HttpClient.httpRequest(zipUrl).readAllBytes());

		// Cancelling the download's confirmation must leave the local change in place.
		done = run(new DownloadPackageAction());
		answer("download", "Cancel");
		await(done);
		assertEquals("changed", Files.readString(script));
	}

	@Test
	public void downloadPackage() throws Exception {
		IProject project = submitted("download", "other/da/db");
		Path script = write(project, "src/other/da/db/script.js", "changed");

		CountDownLatch done = run(new DownloadPackageAction());
		// Confirming must bring back the submitted content over the local change and must not
		// leave the downloaded zip in the project folder.
		answer("download", "OK");
		await(done);
		assertEquals("var a = 1;", Files.readString(script));
		assertFalse(Files.exists(location(project).resolve("other.da.db.zip")));

		// 包还没有上传文件：只提示，不再询问是否覆盖本地
		project = project("downloadEmpty", "other/de/db", "secret");
		// Creating the package with only a packageName leaves it without an uploaded file. The
		// response stream is closed at once, because only the side effect matters.
		HttpClient.httpRequestJson(API, login(project), JSONObject.fromObject("{\"packageName\":\"other.de.db\"}")).close();
		done = run(new DownloadPackageAction());
		answer("error", "OK");
		await(done);
	}

	@Test
	public void mainPrintsBase64() throws Exception {
		// System.out is swapped for a buffer and restored in finally, so a failing main cannot
		// leave later tests printing into it.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SubmitPackageAction.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("d3R4\nwtx\n", printed.toString());
	}

	@Test
	public void modelJarAbsentShowsError() throws Exception {
		// Relies on NAME_ASCENDING order: modelJarDownload, which sorts right after this test, is
		// where a jar first gets built.
		project("modelAbsent", "other/ma/mb", "secret");
		CountDownLatch done = run(new ModelJarDownloadAction());
		assertEquals("获取model.jar地址失败!", answer("error", "OK"));
		await(done);
	}

	@Test
	public void modelJarDownload() throws Exception {
		IProject project = project("modelDownload", "other/md/mb", "secret");
		IJavaProject javaProject = JavaCore.create(project);
		// First adds a library entry for a model.jar at another path. The final check then proves
		// the action replaces it rather than adding a second entry.
		List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>(List.of(javaProject.getRawClasspath()));
		entries.add(JavaCore.newLibraryEntry(new org.eclipse.core.runtime.Path("/opt/old/model.jar"), null, null));
		javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), null);
		// Asks the server to build a jar directly, so the action has an address to fetch. The
		// bytes at that address are compared with the downloaded file below.
		JSONObject built = json(HttpClient.httpRequest(API + "/moudel/jar", login(project), "POST"));

		CountDownLatch done = run(new ModelJarDownloadAction());
		assertEquals("下载完成！", answer("info", "OK"));
		await(done);
		Path jar = location(project).resolve("lib/model.jar");
		assertArrayEquals(HttpClient.httpRequest(built.getJSONObject("data").getString("records")).readAllBytes(),
			Files.readAllBytes(jar));
		assertEquals(List.of(jar.toString()), modelJars(project));
	}

	@Test
	public void modelJarUpdate() throws Exception {
		IProject project = project("modelUpdate", "other/mu/mb", "secret");
		CountDownLatch done = run(new ModelJarUpdateAction());
		// The update asks for confirmation, then reports completion. Both dialogs are answered in
		// that order, since answer waits until each one appears.
		answer("Confirm", "OK");
		assertEquals("更新完成！", answer("info", "OK"));
		await(done);
		Path jar = location(project).resolve("lib/model.jar");
		assertTrue(Files.exists(jar));
		assertEquals(List.of(jar.toString()), modelJars(project));

		// 不是Java工程，classpath设置失败：提示更新失败
		IProject plain = project("modelPlain", "other/mp/mb", "secret");
		IProjectDescription description = plain.getDescription();
		description.setNatureIds(new String[0]);
		plain.setDescription(description, null);
		// project selected the Java element. The project is selected again as a plain IProject now
		// that it has no Java nature.
		ui(() -> {
			((ISetSelectionTarget) view).selectReveal(new StructuredSelection(plain));
			return null;
		});
		done = run(new ModelJarUpdateAction());
		answer("Confirm", "OK");
		answer("更新失败", "OK");
		await(done);
	}

	@Test
	public void submitKeepsServerPackage() throws Exception {
		// 卸载后、上传前失败（缺少scriptTrigger.xml）：包重新安装
		IProject project = submitted("keep", "other/ka/kb");
		Files.delete(location(project).resolve("src/scriptTrigger.xml"));
		CountDownLatch done = run(new SubmitPackageAction());
		answer("Confirm", "OK");
		answer("error", "OK");
		await(done);
		JSONObject records = server(project, "other.ka.kb").getJSONObject("data").getJSONObject("records");
		assertEquals(Boolean.TRUE, records.get("installed"));

		// 服务器上的压缩包读不了：仍先询问，取消后不上传
		byte[] broken = Arrays.copyOf(HttpClient.httpRequest(records.getString("uploadFile")).readAllBytes(), 40);
		HttpFileUtil upload = new HttpFileUtil(API + "/files?packageName=other.ka.kb");
		upload.addFileParameter("file", Files.write(location(project).resolve("broken.zip"), broken).toFile());
		upload.addHeaderParameter("Authorization", login(project).get("Authorization"));
		upload.send();
		done = run(new SubmitPackageAction());
		answer("Confirm", "Cancel");
		await(done);
		// The server still holds exactly the truncated bytes, so the cancelled submit uploaded
		// nothing.
		assertArrayEquals(broken, HttpClient.httpRequest(records.getString("uploadFile")).readAllBytes());
	}

	@Test
	public void submitNewPackage() throws Exception {
		IProject project = submitted("submit", "other/sa/sb");
		JSONObject records = server(project, "other.sa.sb").getJSONObject("data").getJSONObject("records");
		assertEquals(Boolean.TRUE, records.get("installed"));
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		try (ZipInputStream zip = new ZipInputStream(HttpClient.httpRequest(records.getString("uploadFile")))) {
			// On a ZipInputStream, readAllBytes reads only the current entry, so each name gets
			// just its own bytes.
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.put(entry.getName(), zip.readAllBytes());
			}
		}
		// The zip must hold exactly the script and the two xml files, each matching its copy under
		// src. Names are sorted so entry order does not matter.
		assertEquals(List.of("apiUrl.xml", "other/sa/sb/script.js", "scriptTrigger.xml"),
			entries.keySet().stream().sorted().toList());
		for (String name : entries.keySet()) {
			assertArrayEquals(name, Files.readAllBytes(location(project).resolve("src/" + name)), entries.get(name));
		}
	}

	@Test
	public void submitStopsOnLoginOrPackageName() throws Exception {
		// A wrong password in login.properties makes the token request fail, so the action stops
		// at its login error.
		project("wrongPassword", "other/wa/wb", "wrong");
		CountDownLatch done = run(new SubmitPackageAction());
		assertEquals("登陆失败！", answer("error", "OK"));
		await(done);

		// With no script folder under src there is no package path, and the action must reject the
		// project by its package name.
		IProject project = project("noPackage", null, "secret");
		done = run(new SubmitPackageAction());
		assertEquals("The package name must starts with 'other'", answer("error", "OK").trim());
		await(done);
		// Queried with the noPackage project's login, which has the accepted password, because the
		// wrongPassword project cannot get a token.
		assertEquals("290021", server(project, "other.wa.wb").getString("code"));
	}

	// 新建选中的Java工程：src/<packagePath>/script.js、apiUrl.xml、scriptTrigger.xml、login.properties
	private static IProject project(String name, String packagePath, String password) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// create throws if a project with that name already exists, so every test uses names of
		// its own.
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// The Java nature must be set before JavaCore.create writes the classpath: a src source
		// folder and the JRE container, with output in bin.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IJavaProject javaProject = JavaCore.create(project);
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")),
			JavaCore.newContainerEntry(new org.eclipse.core.runtime.Path("org.eclipse.jdt.launching.JRE_CONTAINER")) },
			project.getFullPath().append("bin"), null);
		if (packagePath != null) {
			write(project, "src/" + packagePath + "/script.js", "var a = 1;");
		}
		write(project, "src/apiUrl.xml", "<apis/>");
		write(project, "src/scriptTrigger.xml", "<triggers/>");
		// Points the plug-in's login at the test server. Only the password varies, which lets
		// tests force a failed login.
		write(project, "login.properties", "url=" + URL + "\nusername=tester\npassword=" + password + "\n");
		// The files were written with java.nio, outside the workspace API, so a refresh is needed
		// before the workspace sees them.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		// Selects the new project in the Package Explorer, as a user would before opening its
		// context menu.
		ui(() -> {
			page.activate(view);
			((ISetSelectionTarget) view).selectReveal(new StructuredSelection(javaProject));
			return null;
		});
		return project;
	}

	// 新建工程并提交为服务器上的新包
	private static IProject submitted(String name, String packagePath) throws Exception {
		IProject project = project(name, packagePath, "secret");
		CountDownLatch done = run(new SubmitPackageAction());
		// A fresh project has no package on the server, so the submit first reports that and then
		// succeeds. Both dialogs must be answered in this order.
		answer("project doesn't exist on sever", "OK");
		assertEquals("Your project has been uploaded to server successfully.", answer("success", "OK"));
		await(done);
		return project;
	}

	// 像右键菜单一样运行action：先setActivePart，再在UI线程run
	private static CountDownLatch run(IObjectActionDelegate action) {
		CountDownLatch done = new CountDownLatch(1);
		// setActivePart runs synchronously, so the view is in place before run starts. run goes
		// through asyncExec so this thread stays free to press the dialogs it opens.
		ui(() -> {
			action.setActivePart(null, view);
			return null;
		});
		display.asyncExec(() -> {
			try {
				action.run(null);
			} finally {
				done.countDown();
			}
		});
		return done;
	}

	// 等待标题为title的对话框，按下button，返回对话框的消息
	private static String answer(String title, String button) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 s, then fails, naming the missing title.
		for (int i = 0; i < 300; i++) {
			String message = ui(() -> {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						List<Control> controls = new ArrayList<Control>();
						collect(shell, controls);
						String text = null;
						// The message is the first non-empty Label in the depth-first order that
						// collect builds.
						for (Control control : controls) {
							if (text == null && control instanceof Label && !((Label) control).getText().isEmpty())
								text = ((Label) control).getText();
						}
						for (Control control : controls) {
							if (control instanceof Button && button.equals(((Button) control).getText())) {
								// Firing Selection on the button runs its listeners as a click
								// would.
								control.notifyListeners(SWT.Selection, new Event());
								return text;
							}
						}
					}
				}
				return null;
			});
			if (message != null)
				return message;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog '" + title + "'");
	}

	/**
	 * Depth-first, with each parent before its children.
	 */
	private static void collect(Control control, List<Control> controls) {
		controls.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren())
				collect(child, controls);
		}
	}

	private static void await(CountDownLatch done) throws InterruptedException {
		// A false result from await means run did not finish within 60 s.
		assertTrue("action did not return", done.await(60, TimeUnit.SECONDS));
	}

	private static Path location(IProject project) {
		return project.getLocation().toFile().toPath();
	}

	private static Path write(IProject project, String name, String text) throws Exception {
		Path file = location(project).resolve(name);
		// Creates missing folders, so callers can pass nested paths such as
		// src/other/ca/cb/script.js.
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	// 用工程自己的登录向服务器查询包
	private static JSONObject server(IProject project, String packageName) throws Exception {
		// packageName is appended without URL encoding. The names used here, like other.ka.kb,
		// need none.
		return json(HttpClient.httpRequest(API + "?packageName=" + packageName, login(project)));
	}

	// 以工程的login.properties登录，得到请求头
	private static Map<String, String> login(IProject project) {
		Map<String, String> header = new HashMap<String, String>();
		// The raw token becomes the Authorization value with no Bearer prefix. When the login
		// fails, the value is null.
		header.put("Authorization", Login.autoGetAccessToken(location(project).toString()));
		return header;
	}

	private static JSONObject json(InputStream in) throws Exception {
		return JSONObject.fromObject(new String(in.readAllBytes(), "UTF-8"));
	}

	private static List<String> modelJars(IProject project) throws Exception {
		List<String> paths = new ArrayList<String>();
		for (IClasspathEntry entry : JavaCore.create(project).getRawClasspath()) {
			IPath path = entry.getPath();
			// Counts every classpath entry whose path contains model.jar, so a leftover old entry
			// would show up next to a new one.
			if (path.toString().contains("model.jar"))
				paths.add(path.toString());
		}
		return paths;
	}

	@SuppressWarnings("unchecked")
	private static <T> T ui(Callable<T> callable) {
		Object[] result = new Object[1];
		display.syncExec(() -> {
			try {
				result[0] = callable.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return (T) result[0];
	}
}
