/*
 * Asks the server by POST for a new model.jar, downloads it into lib/model.jar and rebuilds the
 * project classpath. The work runs in a background Job. run captures the selected project's name,
 * path and IProject in static fields before scheduling, because the job reads them later.
 * updateJob and updateJar report their outcome through messageFlag and messageStr. After updateJob
 * returns, a runnable on the UI thread reads the flag, closes the "updating" shell and shows the
 * result. The dialogs use the static shell from setActivePart.
 */
package com.project.actions;

import com.commons.Login;
import com.utils.FileUtil;
import com.utils.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.packageview.PackageFragmentRootContainer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.Workbench;

public class ModelJarUpdateAction implements IObjectActionDelegate {
	private static Shell shell;
	private static int messageFlag = 1;// 1初始值，2成功，3失败
	/**
	 * The failure text shown by the UI runnable. It is set together with messageFlag = 3.
	 */
	private static String messageStr = "";
	// project路径
	private static String projectName;
	/**
	 * The workspace location plus the project's full path. For example, /ws plus /demo gives
	 * /ws/demo.
	 */
	private static String projectPath;
	/**
	 * Held so the background job keeps using the project that was selected when run was called,
	 * even if the selection changes later.
	 */
	private static IProject currentProject;

	public ModelJarUpdateAction() {
		super();
	}

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		shell = targetPart.getSite().getShell();
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		if (!MessageDialog.openConfirm(shell, "Confirm", "更新时间较长，是否继续？")) {
			return;
		}
		// projectName is the workspace-relative full path, such as /demo, so the concatenation on
		// the next line needs no separator.
		projectName = getCurrentProject().getFullPath().toString();
		projectPath = getProjectPath() + projectName;
		currentProject = getCurrentProject();
		messageFlag = 1;// 每次更新重新开始

		// 更新过程中提示
		Display display = Display.getDefault();
		// A bare progress window with a fixed position and size. It is opened on the UI thread
		// before the job starts.
		final Shell updateMessageShell = new Shell();
		updateMessageShell.setText("XSY");
		updateMessageShell.setLocation(742, 528);
		updateMessageShell.setSize(517, 149);
		Label message = new Label(updateMessageShell, SWT.NONE);
		message.setBounds(10, 10, 100, 20);
		message.setText("更新中...");
		updateMessageShell.open();
		// updateJob runs on the job's worker thread. The dialogs must run on the display thread,
		// so they are posted through asyncExec.
		Job job = new Job("更新model.jar") {
			protected IStatus run(IProgressMonitor monitor) {
				updateJob();
				display.asyncExec(new Runnable() {
					public void run() {
						// Every return path of updateJob has already set messageFlag to 2 or 3
						// before this runnable is posted, so the loop exits on its first check.
						while (true) {
							if (2 == messageFlag) {
								updateMessageShell.dispose();
								MessageDialog.openInformation(shell, "info", "更新完成！");
								break;
							} else if (3 == messageFlag) {
								updateMessageShell.dispose();
								MessageDialog.openError(shell, "更新失败", messageStr);
								break;
							}
						}
					}
				});
				// Always OK. The real outcome reaches the user only through the dialogs.
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	// 更新操作
	public static void updateJob() {
		System.out.println("--------+++-------------");
		try {
			String res = updateJar(null, null);
			// Every null return from updateJar has already set messageFlag to 3 and filled
			// messageStr.
			if (res == null) {
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			messageStr = e1.getMessage();
			messageFlag = 3;
			return;
		}
		System.out.println("--------+++-------------");

		try {
			// 重建classpath：去掉旧的model.jar条目，加入lib下的model.jar
			IJavaProject javaProject = JavaCore.create(currentProject);
			IClasspathEntry[] oldClasspathEntries = javaProject.getRawClasspath();// 获取老的classpath

			List<IClasspathEntry> oldList = new ArrayList<IClasspathEntry>();
			oldList.addAll(Arrays.asList(oldClasspathEntries));
			List<IClasspathEntry> newList = new ArrayList<IClasspathEntry>();
			for (IClasspathEntry iClasspathEntry : oldList) {
				IPath path = iClasspathEntry.getPath();
				// The same substring filter as ModelJarDownloadAction: any entry with "model.jar"
				// in its path is removed before lib/model.jar is added.
				if (!(path.toString().contains("model.jar"))) {
					newList.add(iClasspathEntry);
				}
			}
			// lib下的model.jar
			IClasspathEntry libJars = JavaCore.newLibraryEntry(new Path(
				projectPath + "/lib/model.jar"), null, null, false);
			JavaCore.getUserLibraryNames();
			newList.add(libJars);
			javaProject.setRawClasspath(newList.toArray(new IClasspathEntry[newList.size()]), null);
			currentProject.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (Exception e) {
			System.out.println(e);
			messageStr = e.getMessage();
			messageFlag = 3;
			return;
		}
		// Success is reported only after the classpath has been replaced and the project
		// refreshed.
		messageFlag = 2;
	}

	/*
	 * 更新jar
	 */
	public static String updateJar(String from, Map<String, String> param) throws Exception {
		// The token is looked up for the project path captured in run.
		String access_token = Login.autoGetAccessToken(projectPath);

		if (access_token == null || access_token.equals("")) {
			messageStr = "登陆失败！";
			messageFlag = 3;
			return null;
		}

		InputStream inputStream = null;
		InputStream fileStream = null;
		try {
			HttpClient.initHttps();
			Map<String, String> header = new HashMap<String, String>();
			header.put("Authorization", access_token);
			StringBuilder sb = new StringBuilder(Login.getHttpUrlTitle()
				+ "/rest/metadata/v2.0/scripts/packages/moudel/jar");
			System.out.println(sb.toString());
			// POST to .../moudel/jar, without the /url suffix that the download action requests
			// with GET.
			inputStream = HttpClient.httpRequest(sb.toString(), header, "POST");

			if (inputStream == null) {
				messageStr = "请求接口异常，未返回数据！";
				messageFlag = 3;
				return null;
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = inputStream.read(b)) != -1;) {
				out.write(b, 0, n);
			}
			String jsonString = out.toString();
			System.out.println(jsonString + "--------------");
			JSONObject jsonobject = new JSONObject();
			try {
				jsonobject = JSONObject.fromObject(jsonString);
			} catch (Exception e) {
				throw new Exception("接口异常，请重试！(若多次出现此情况，请联系管理员)");
			}

			if ("1020008".equals(jsonobject.getString("code"))) {
				throw new Exception(" please login");
			} else if (jsonobject.getString("code").equals("200")
				&& jsonobject.getJSONObject("data") != null
				&& jsonobject.getJSONObject("data").get("records") != null) {
				// As in the download action, records carries the jar URL.
				Object modelJarUrl = jsonobject.getJSONObject("data").get("records");
				String url = modelJarUrl.toString();
				if (url == null) {
					messageStr = "获取model.jar地址失败!";
					messageFlag = 3;
					return null;
				}
				fileStream = HttpClient.httpRequest(url);
				if (fileStream == null) {
					messageStr = "请求接口异常，未返回数据！";
					messageFlag = 3;
					return null;
				}
				String jarUrl = projectPath + "/lib/model.jar";
				// Overwrites the same lib/model.jar path that the classpath entry refers to.
				FileUtil.copyFile(fileStream, jarUrl);
				return jarUrl;
			} else {
				// Any code other than the login code and 200 gives this fixed message, and the
				// server's msg is not shown.
				messageStr = "请检测您的实体/字段是否使用了系统关键字";
				messageFlag = 3;
				return null;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Close failures are printed only, so an exception from the try block still reaches
			// updateJob.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {}

	public static String getProjectPath() {
		// The on-disk location of the workspace root, which run joins with the project's full
		// path.
		return Platform.getLocation().toString();
	}

	// 获取当前工程
	public static IProject getCurrentProject() {
		// Reads the active window's selection, so it depends on what was selected when the action
		// was invoked.
		ISelectionService selectionService = Workbench.getInstance().getActiveWorkbenchWindow()
			.getSelectionService();
		ISelection selection = selectionService.getSelection();

		IProject project = null;
		// Any selection that is not structured, or a first element of another type, leaves project
		// as null.
		if (selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();

			if (element instanceof IResource) {
				project = ((IResource) element).getProject();
			} else if (element instanceof PackageFragmentRootContainer) {
				IJavaProject jProject = ((PackageFragmentRootContainer) element).getJavaProject();
				project = jProject.getProject();
			} else if (element instanceof IJavaElement) {
				IJavaProject jProject = ((IJavaElement) element).getJavaProject();
				project = jProject.getProject();
			}
		}
		return project;
	}
}
