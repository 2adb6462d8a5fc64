/*
 * Downloads a script package archive from the server and unpacks it into the current project. run
 * shows a loading job and calls download, which gets an access token, asks the metadata endpoint
 * about the package, and saves the file at the returned uploadFile URL as <package>.zip in the
 * project root. unzip then asks for confirmation before extracting into src/, and the zip is
 * deleted and the workspace refreshed. Every dialog uses the static shell that setActivePart
 * stores, so that call has to come first.
 */
package com.project.actions;

import com.commons.Loading;
import com.commons.Login;
import com.commons.SettingUtils;
import com.utils.FileUtil;
import com.utils.HttpClient;
import com.utils.ZipCompressing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class DownloadPackageAction implements IObjectActionDelegate {
	/**
	 * Static, so it is shared by all instances and by the static helpers. It is null until
	 * setActivePart runs.
	 */
	private static Shell shell;

	public DownloadPackageAction() {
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
		Job job = Loading.showLoading("downLoadXSY");
		try {
			// A null result means nothing was saved, and any message has already been shown.
			// Cancelling the job stops the loading indicator.
			if (download(null, null) == null) {// 没有下载到压缩包
				job.cancel();
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			job.cancel();
			MessageDialog.openInformation(shell, "error", e1.getMessage());
			return;
		}

		// Computed from the src/other layout in the same way download did when it was given no
		// param.
		String packageName = getPackageName();

		unzip(packageName, SettingUtils.getCurrentProjectPath());

		// 删除压缩包
		try {
			// This runs even if the user declined the unzip prompt or extraction failed.
			new File(SettingUtils.getCurrentProjectPath() + "/" + packageName + ".zip").delete();
		} catch (Exception e) {
			System.out.println("删除失败");
		}

		job.cancel();

		try {
			// Without the refresh, Eclipse does not see the extracted files.
			SettingUtils.getCurrentProject().refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {}

	/*
	 * 下载脚本压缩包
	 */
	public static String download(String from, Map<String, String> param) throws Exception {
		String access_token = null;
		if (param != null) {
			// With a param, the token is looked up for <workspace>/<projectName> rather than for
			// the current project.
			String projectPath = SettingUtils.getProjectPath() + "/" + param.get("projectName");
			access_token = Login.autoGetAccessToken(projectPath);
		} else {
			access_token = Login.autoGetAccessToken();
		}
		// An empty or missing token becomes an exception, which run shows as a dialog.
		if (access_token == null || access_token.equals("")) {
			throw new Exception("登陆失败！");
		}
		String packageName = null;
		if (param == null) {
			packageName = getPackageName();
		} else {
			packageName = param.get("packageName");
		}
		// getPackageName returns null when src/other does not hold two nested directories.
		if (packageName == null) {
			throw new Exception(" The package name must starts with 'other'");
		}

		InputStream inputStream = null;
		InputStream fileStream = null;
		try {
			HttpClient.initHttps();
			Map<String, String> header = new HashMap<String, String>();
			header.put("Authorization", access_token);
			StringBuilder sb = new StringBuilder(Login.getHttpUrlTitle()
				+ "/rest/metadata/v2.0/scripts/packages?packageName=");
			// For package other.demo, this gives .../scripts/packages?packageName=other.demo.
			sb.append(packageName);
			inputStream = HttpClient.httpRequest(sb.toString(), header);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = inputStream.read(b)) != -1;) {
				out.write(b, 0, n);
			}
			// The whole body is buffered before parsing. ByteArrayOutputStream.toString decodes it
			// with the platform default charset.
			String jsonString = out.toString();

			JSONObject jsonobject = new JSONObject();
			try {
				jsonobject = JSONObject.fromObject(jsonString);
			} catch (Exception e) {
				throw new Exception("接口异常，请重试！(若多次出现此情况，请联系管理员)");
			}

			if ("1020008".equals(jsonobject.getString("code"))) {
				throw new Exception(" please login");
			} else if ("290021".equals(jsonobject.getString("code"))) {
				throw new Exception("package not found");
			} else if (jsonobject.getString("code").equals("200")
				&& jsonobject.getJSONObject("data") != null
				&& jsonobject.getJSONObject("data").getJSONObject("records") != null) {
				Object uploadFile = jsonobject.getJSONObject("data")
					.getJSONObject("records").get("uploadFile");
				// json-lib represents JSON null as JSONNull, whose toString is "null", so a null
				// field fails this string test as well.
				if ((uploadFile == null) || "null".equals(uploadFile.toString())) {
					// Only from == null gets a dialog. "submit" and any other value return null
					// silently.
					if ("submit".equals(from)) {
						return null;
					} else if (from == null) {
						MessageDialog.openInformation(shell, "error",
							" url is null,please upload file");
					}
					return null;
				}

				String url = uploadFile.toString();
				if ((url == null) || "null".equals(url)) {
					return null;
				}
				fileStream = HttpClient.httpRequest(url);
				if (fileStream == null) {
					return null;
				}
				String zipUrl = SettingUtils.getCurrentProjectPath() + "/" + packageName
					+ ".zip";
				FileUtil.copyFile(fileStream, zipUrl);
				return zipUrl;
			} else {
				// For any other code, the server's msg text is shown.
				MessageDialog.openInformation(shell, "error", jsonobject.getString("msg"));
				return null;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Close failures are printed rather than thrown, so an exception from the try block
			// still reaches the caller.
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

	/*
	 * 解压脚本压缩包
	 */
	public static void unzip(String packageName, String projectPath) {
		// If the user declines, nothing is extracted.
		if (MessageDialog.openConfirm(shell, "download",
			"Are you sure to discard all your local changes and pull this project from server?")) {
			try {
				// The zip is always read from the current project, even though the target folder
				// comes from projectPath.
				ZipCompressing
					.unZipFiles(
						new File(SettingUtils.getCurrentProjectPath() + "/" + packageName
							+ ".zip"), projectPath + "/src/");
			} catch (IOException e) {
				e.printStackTrace();
				MessageDialog.openInformation(shell, "error", e.getMessage());
			}
		}
	}

	// 获取packageName
	private static String getPackageName() {
		String projectPath = SettingUtils.getCurrentProjectPath();
		// Expects the layout src/other/<a>/<b>.
		File file = new File(projectPath + "/src/other");
		File packageFile = null;
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			// Only the first entry of each listing is examined. File.listFiles does not guarantee
			// an order, so if there are several folders the choice is not fixed.
			if (files.length > 0 && files[0].isDirectory()) {
				File[] childFiles = files[0].listFiles();
				if (childFiles.length > 0 && childFiles[0].isDirectory()) {
					packageFile = childFiles[0];
				}
			}
		}
		if (packageFile == null) {
			return null;
		}
		// For src/other/demo/core, stripping the "<project>/src/" prefix leaves other/demo/core.
		String packageName = packageFile.getAbsolutePath().substring(
			(projectPath + "/src/").length());
		// This gives other.demo.core.
		packageName = packageName.replace(File.separator, ".");
		return packageName;
	}
}
