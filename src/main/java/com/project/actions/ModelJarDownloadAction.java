/*
 * Fetches the download URL of model.jar from the server and saves the jar into the project's lib
 * folder. It then rebuilds the raw classpath: it drops every entry whose path contains "model.jar"
 * and appends one library entry for lib/model.jar. run drives this behind a loading job and
 * cancels that job on each exit path. downloadJar reports most failures itself through dialogs on
 * the static shell that setActivePart sets.
 */
package com.project.actions;

import com.commons.Loading;
import com.commons.Login;
import com.commons.SettingUtils;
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

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class ModelJarDownloadAction implements IObjectActionDelegate {
	/**
	 * Shared by the static downloadJar. It is null until setActivePart is called.
	 */
	private static Shell shell;

	public ModelJarDownloadAction() {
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
		// 下载过程中提示
		Job job = Loading.showLoading("downloadModel");
		try {
			String res = downloadJar(null, null);
			// Null means the failure has already been shown or there was nothing to download, so
			// the classpath is left untouched.
			if (res == null) {
				job.cancel();
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			job.cancel();
			MessageDialog.openInformation(shell, "error", e1.getMessage());
			return;
		}

		try {
			// 重建classpath：去掉旧的model.jar条目，加入lib下的model.jar
			IJavaProject javaProject = JavaCore.create(SettingUtils.getCurrentProject());
			IClasspathEntry[] oldClasspathEntries = javaProject.getRawClasspath();// 获取老的classpath

			List<IClasspathEntry> oldList = new ArrayList<IClasspathEntry>();
			oldList.addAll(Arrays.asList(oldClasspathEntries));
			List<IClasspathEntry> newList = new ArrayList<IClasspathEntry>();
			for (IClasspathEntry iClasspathEntry : oldList) {
				IPath path = iClasspathEntry.getPath();
				// This is a substring test. For example, both /p/lib/model.jar and /x/submodel.jar
				// are dropped, so no more than one model.jar entry survives, namely the one added
				// below.
				if (!(path.toString().contains("model.jar"))) {
					newList.add(iClasspathEntry);
				}
			}
			// lib下的model.jar
			IClasspathEntry libJars = JavaCore.newLibraryEntry(new Path(
				SettingUtils.getCurrentProjectPath() + "/lib/model.jar"), null, null, false);
			JavaCore.getUserLibraryNames();
			newList.add(libJars);
			// This replaces the whole raw classpath at once, with no progress monitor.
			javaProject.setRawClasspath(newList.toArray(new IClasspathEntry[newList.size()]), null);
			SettingUtils.getCurrentProject().refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (Exception e) {
			System.out.println(e);
			job.cancel();
			MessageDialog.openInformation(shell, "error", e.getMessage());
			return;
		}
		MessageDialog.openInformation(shell, "info", "下载完成！");
		job.cancel();

	}

	/*
	 * 下载jar
	 */
	public static String downloadJar(String from, Map<String, String> param) throws Exception {
		String access_token = Login.autoGetAccessToken();

		// Unlike DownloadPackageAction, a missing token is reported here in a dialog and the
		// method returns null, instead of throwing.
		if (access_token == null || access_token.equals("")) {
			MessageDialog.openInformation(shell, "error", "登陆失败！");
			return null;
		}

		InputStream inputStream = null;
		InputStream fileStream = null;
		try {
			HttpClient.initHttps();
			Map<String, String> header = new HashMap<String, String>();
			header.put("Authorization", access_token);
			StringBuilder sb = new StringBuilder(Login.getHttpUrlTitle()
				+ "/rest/metadata/v2.0/scripts/packages/moudel/jar/url");
			// An explicit GET to the .../jar/url endpoint.
			inputStream = HttpClient.httpRequest(sb.toString(), header, "GET");

			if (inputStream == null) {
				MessageDialog.openInformation(shell, "error", "请求接口异常，未返回数据！");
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
				// A blank records value, such as an empty string or only spaces, gets its own
				// message and a null return.
				if (jsonobject.getString("code").equals("200")
					&& StringUtils.isBlank(jsonobject.getJSONObject("data").getString("records"))) {
					MessageDialog.openInformation(shell, "error", "获取model.jar地址失败!");
					return null;
				}
				Object modelJarUrl = jsonobject.getJSONObject("data").get("records");

				String url = modelJarUrl.toString();
				if (url == null) {
					return null;
				}
				fileStream = HttpClient.httpRequest(url);
				if (fileStream == null) {
					return null;
				}
				// This is the path that the classpath entry in run points to.
				String jarUrl = SettingUtils.getCurrentProjectPath() + "/lib/model.jar";
				FileUtil.downloadFile(fileStream, jarUrl);
				return jarUrl;
			} else {
				// For any other code, the server's msg text is shown.
				MessageDialog.openInformation(shell, "error", jsonobject.getString("msg"));
				return null;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closing errors are only printed, so they never hide an exception from the try block.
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
}
