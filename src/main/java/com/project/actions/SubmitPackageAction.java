/*
 * Uploads the local package under src/other to the server from an Eclipse object action, after
 * checking login, checking that the server package exists (offering to create it if not) and
 * listing conflicts against the server copy. run drives the whole flow. It calls getPackageName,
 * getPackage, savePackage and zipCompare before the upload, then uninstallPackage, the multipart
 * upload and installPackage around it. The shell field, set by setActivePart, is the parent of
 * every dialog. An uninstalled package is tracked in run so the finally block can install it
 * again.
 */
package com.project.actions;

import com.commons.Loading;
import com.commons.Login;
import com.commons.SettingUtils;
import com.utils.HttpClient;
import com.utils.HttpFileUtil;
import com.utils.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import net.sf.json.JSONObject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.ui.packageview.PackageFragmentRootContainer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class SubmitPackageAction implements IObjectActionDelegate {
	/**
	 * Parent for every MessageDialog in this class; it stays null until setActivePart has been
	 * called.
	 */
	private Shell shell;

	/**
	 * 访问权限为公开的，可以读取到窗口上下文
	 */
	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// Taken from the part the action was invoked on, so dialogs open over that part's window.
		shell = targetPart.getSite().getShell();
	}

	@Override
	public void run(IAction action) {
		// The loading job is cancelled in the finally block, so it ends on every exit path,
		// including the early returns.
		Job job = Loading.showLoading("submitXSY");
		// Non-null only between a successful call to uninstallPackage and a confirmed upload; the
		// finally block uses it to install the package again.
		String uninstalled = null;// 已卸载、还没有重新安装的包
		try {
			String currentProjectPath = SettingUtils.getCurrentProjectPath();
			String access_token=Login.autoGetAccessToken(currentProjectPath);
			
			// An empty token stops here, before any server call, so nothing has been uninstalled
			// yet.
			if (access_token == null || access_token.equals("")) {
				MessageDialog.openInformation(shell, "error", "登陆失败！");
				return;
			}

			String packageName = getPackageName();
			// getPackageName returns null whenever src/other lacks at least two levels of
			// directories, not only for a badly named package.
			if (packageName == null) {
				MessageDialog.openInformation(shell, "error", " The package name must starts with 'other'");
				return;
			}

			// false不存在此包
			if (!getPackage(packageName)) {
				if (!MessageDialog.openConfirm(shell, "project doesn't exist on sever","This project doesn't exist on sever, would you like create a new project?"))
					return;
				// The name sent is the project's workspace path without its leading slash, e.g.
				// "/myproj" becomes "myproj"; a failure throws and ends run in the generic catch.
				savePackage(packageName, getCurrentProject().getFullPath().toString().substring(1));
			}

			String filetables=null;
			String zipUrl = DownloadPackageAction.download("submit", null);

			// A null zipUrl skips the conflict check entirely. An empty result from zipCompare means
			// no difference; a read error (null) still needs confirming.
			if (zipUrl!= null) {
				filetables=zipCompare(zipUrl);
				if (filetables == null) {
					filetables = "Can't read the package from sever";
				}
				try {
					// Removes the zip kept at <project>/<packageName>.zip once the comparison is
					// done, whatever the comparison returned.
					new File(SettingUtils.getCurrentProjectPath() + "/" + packageName + ".zip"	).delete();
				} catch (Exception e) {
					System.out.println("删除失败");
				}
				// An empty string means no added, deleted or updated files, so the upload goes
				// ahead without asking.
				if (filetables != null && !filetables.equals("")) {
					if (!MessageDialog.openConfirm(shell, "Confirm", "Found conflicts below from sever, are you sure to replace all local changes to server?\n" + filetables)) {
						return;
					}
				}
			}
			
			// The package is uninstalled before the upload and installed again after it. If the
			// upload fails, the finally block installs the old package again.
			uninstallPackage(packageName);
			// Set only after uninstallPackage returns, so a failed uninstall is not followed by a
			// reinstall in the finally block.
			uninstalled = packageName;

			String codePath = currentProjectPath + "/src/other";
			// There is no separator before the timestamp, so "/ws/proj" gives "/ws/proj123.zip", a
			// sibling of the project folder rather than a file inside it.
			String uploadZipUrl = currentProjectPath + System.currentTimeMillis() + ".zip";
			// The archive holds the src/other tree plus the two XML files from src.
			ZipUtil.createZip(uploadZipUrl, codePath, currentProjectPath + "/src/apiUrl.xml",currentProjectPath + "/src/scriptTrigger.xml");
			
			String url = Login.getHttpUrlTitle() + "/rest/metadata/v2.0/scripts/packages/files?packageName=" + packageName;

			HttpFileUtil u = new HttpFileUtil(url);
			u.addFileParameter("file", new File(uploadZipUrl));
			// This upload sends the token with a Bearer prefix, whereas the other requests in this
			// class send it raw.
			u.addHeaderParameter("Authorization", "Bearer " + access_token);
			byte[] b = u.send();
			// The temporary zip is deleted only when send returns; if send throws, the file stays
			// on disk.
			new File(uploadZipUrl).delete();// 删除上传的临时压缩包
			String result = new String(b);
			
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = JSONObject.fromObject(result);
			} catch (Exception e) {
				throw new Exception("接口异常，请重试！(若多次出现此情况，请联系管理员)");
			}
			System.out.println(jsonObject + "-------------------");
			String status = jsonObject.getString("code");
			if ("200".equals(status)) {
				// Success is judged by the text "success" anywhere in the serialized records
				// object, not by a specific field.
				if (jsonObject.getJSONObject("data").getJSONObject("records").toString().contains("success"))
				{
					MessageDialog.openInformation(shell, "success", "Your project has been uploaded to server successfully.");
					// Cleared before installPackage, so if that call throws, the outer catch shows
					// the error and the finally block does not try again.
					uninstalled = null;
					installPackage(packageName);
				}else {
					// uninstalled is still set on this branch and every branch below it, so the
					// finally block installs the old package again.
					MessageDialog.openInformation(shell, "error", "uploaded to server error");
				}
			} else if ("1020008".equals(status)) {
				MessageDialog.openInformation(shell, "error", "please login"); /* 未登录，请登陆！ */
			} else if ("290021".equals(status)) {
				MessageDialog.openInformation(shell, "error", "package not found");
			} else {
				MessageDialog.openInformation(shell, "error", jsonObject.getString("msg"));
			}
		} catch (SocketTimeoutException e) {// 连接超时
			e.printStackTrace();
			MessageDialog.openInformation(shell, "error", "连接超时");
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openInformation(shell, "error", e.getMessage());
		}finally{
			job.cancel();
			if (uninstalled != null) {
				try {
					// A failed reinstall is only printed; the user sees the error from the try
					// block, if there was one.
					installPackage(uninstalled);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 获取包名
	private String getPackageName() {
		// Expects src/other/<dir>/<dir>; only the first entry that listFiles returns is looked at
		// on each level.
		File file = new File(SettingUtils.getCurrentProjectPath() + "/src/other");
		File packageFile = null;
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			if (files.length > 0 && files[0].isDirectory()) {
				File[] childFiles = files[0].listFiles();
				if (childFiles.length > 0 && childFiles[0].isDirectory()) {
					packageFile = childFiles[0];
				}
			}
		}

		if (packageFile == null)
			return null;

		// Cuts the project's src prefix off the absolute path and turns separators into dots, e.g.
		// <project>/src/other/acme/tools becomes "other.acme.tools"; this relies on the absolute
		// path starting with that exact prefix.
		String packageName = packageFile.getAbsolutePath().substring((SettingUtils.getCurrentProjectPath() + "/src/").length());
		packageName = packageName.replace(File.separator, ".");
		return packageName;
	}

	/**
	 * No selection is tracked here; getCurrentProject reads the workbench selection when it is
	 * needed.
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

	/**
	 * The monitor dialog reports all 100 units at once and closes; the caller's thread then sleeps
	 * for one second.
	 */
	private void showLoading() {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask("Start Task", 100);
				monitor.worked(100);
				monitor.done();
			}
		};
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell());
		dialog.setCancelable(false);// 不允许取消
		try {
			dialog.run(true, true, runnable);

		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
 
	// 返回与本地不同的文件列表，无改变时返回空串，出错时返回null
	private String zipCompare(String fileUrl) {
		File f = new File(fileUrl);
		FileInputStream in = null;
		String projectPath = SettingUtils.getCurrentProjectPath();
		// Maps a local path to its state, one of "update", "no have update", "delete" or "add";
		// the key format must match the paths that getallfile produces so that the "add" pass
		// below sees zip files as already known.
		Map<String, String> compareMap = new HashMap<>();
		try {
			in = new FileInputStream(f);
			ZipInputStream zin = new ZipInputStream(in);
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				if (ze.isDirectory()) {
				} else {
					String fileName = ze.getName();
					// A zip entry name is taken relative to src, so "other/a/X.js" is compared
					// with <project>/src/other/a/X.js.
					String fUrl = projectPath + "/src/" + fileName;
					File file = new File(fUrl);
					if (file.exists()) {
						FileInputStream srcCodeInputStream = new FileInputStream(file);
						// Reads the current entry to its end byte by byte; the ZipInputStream
						// stops at the entry boundary, so this yields exactly that file's content.
						int current = zin.read();
						List<Byte> byteList = new ArrayList<>();
						while (current != -1) {
							byteList.add((byte) current);
							current = zin.read();
						}
						byte[] b1 = new byte[byteList.size()];
						for (int i = 0; i < byteList.size(); i++) {
							b1[i] = byteList.get(i);
						}
						// The local file is sized with available() and read in one call, then both
						// sides are decoded with the default charset and compared as strings.
						byte[] b2 = new byte[srcCodeInputStream.available()];
						srcCodeInputStream.read(b2);
						String a1 = new String(b1);
						String a2 = new String(b2);
						if (!a1.equals(a2)) {
							compareMap.put(file.getPath(), "update");
						} else {
							compareMap.put(file.getPath(), "no have update");
						}
						srcCodeInputStream.close();
					} else {
						// Marked "delete" when the server zip holds a file that has no local copy.
						compareMap.put(file.getPath(), "delete");
					}
				}
			}

			// Local files under src/other whose paths were not seen in the zip are marked "add";
			// only that folder is uploaded.
			List<File> allfilelist = getallfile(projectPath + "/src/other");
			for (File ff : allfilelist) {
				String path = ff.getPath();
				if (!compareMap.containsKey(path)) {
					compareMap.put(path, "add");
				}
			}
			zin.close();

			StringBuilder updateSB = new StringBuilder();
			updateSB.append("Updated files: \n");
			StringBuilder deleteSB = new StringBuilder();
			deleteSB.append("Deleted files: \n");
			StringBuilder addSB = new StringBuilder();
			addSB.append("New files: \n");

			int initUpdateSBlength = updateSB.length();
			int initDeleteSBlength = deleteSB.length();
			int initAddSBlength = addSB.length();

			Iterator<Map.Entry<String, String>> iterator = compareMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				if ("no have update".equals(entry.getValue())) {
				} else if ("update".equals(entry.getValue())) {
					String filePaths = entry.getKey();
					// Normalizes separators and strips the project path, e.g.
					// "/ws/p/src/other/x.js" is listed as "/src/other/x.js".
					filePaths = filePaths.replace("\\", "/");
					filePaths = filePaths.replace(projectPath, "");
					updateSB.append(filePaths).append(" \n");
				} else if ("delete".equals(entry.getValue())) {
					String filePaths = entry.getKey();
					filePaths = filePaths.replace("\\", "/");
					filePaths = filePaths.replace(projectPath, "");
					deleteSB.append(filePaths).append(" \n");
				} else if ("add".equals(entry.getValue())) {
					String filePaths = entry.getKey();
					filePaths = filePaths.replace("\\", "/");
					filePaths = filePaths.replace(projectPath, "");
					addSB.append(filePaths).append(" \n");
				}
			}
			// 判断是否修改过
			StringBuilder resultSB = new StringBuilder();
			// A section is included only when something was appended after its header, and the
			// order is new, deleted, updated.
			if (addSB.length() != initAddSBlength) {
				resultSB.append(addSB);
			}
			if (deleteSB.length() != initDeleteSBlength) {
				resultSB.append(deleteSB);
			}
			if (updateSB.length() != initUpdateSBlength) {
				resultSB.append(updateSB);
			}

			return resultSB.toString();
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after a ZipException or IOException. The caller then still asks for a
		// confirm.
		return null;
	}

	private boolean getPackage(String packageName) throws Exception {
		String access_token = Login.autoGetAccessToken();
		InputStream inputStream = null;
		try {
			HttpClient.initHttps();
			Map<String, String> header = new HashMap<>();
			// The token is sent without a Bearer prefix here.
			header.put("Authorization", access_token);
			StringBuilder sb = new StringBuilder();
			sb.append(Login.getHttpUrlTitle() + "/rest/metadata/v2.0/scripts/packages?packageName=");
			sb.append(packageName);
			inputStream = HttpClient.httpRequest(sb.toString(), header);

			if (inputStream == null)
				throw new Exception(" no have result");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = inputStream.read(b)) != -1;) {
				out.write(b, 0, n);
			}
			String jsonString = out.toString();
			JSONObject jsonobject = new JSONObject();
			try {
				jsonobject = JSONObject.fromObject(jsonString);
			} catch (Exception e) {
				throw new Exception("接口异常，请重试！(若多次出现此情况，请联系管理员)");
			}
			// Code 290021 means the package is absent, which leads run to offer creating it.
			if ("290021".equals(jsonobject.getString("code"))) {
				System.out.println("package don't exist!");
				return false;
			} else if ("1020008".equals(jsonobject.getString("code"))) {
				throw new Exception(" please login");
			} else if (jsonobject.getString("code").equals("200")
					&& jsonobject.getJSONObject("data") != null
					&& jsonobject.getJSONObject("data").getJSONObject("records") != null) {
				// A 200 response whose records carry no id still counts as "not found".
				Object id = jsonobject.getJSONObject("data").getJSONObject("records").get("id");
				if (id != null)
					return true;
				return false;
			}else {
				// Any other code shows the raw JSON and returns false, so run also offers to
				// create the package in that case.
				MessageDialog.openInformation(shell, "error", jsonString);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after printing, so run's catch shows the message and stops before anything
			// is uninstalled.
			throw e;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Creates the package on the server, using the same value for name and content. A failure
	 * throws, and run shows it and stops.
	 */
	private void savePackage(String packageName, String name) throws Exception {
		String access_token = Login.autoGetAccessToken();
		InputStream inputStream = null;
		try {
			HttpClient.initHttps();
			Map<String, String> header = new HashMap<>();
			header.put("Authorization", access_token);
			StringBuilder sb = new StringBuilder();
			sb.append(Login.getHttpUrlTitle() + "/rest/metadata/v2.0/scripts/packages");
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("packageName", packageName);
			jsonParam.put("name", name);
			// The same value is sent for both name and content.
			jsonParam.put("content", name);
			inputStream = HttpClient.httpRequestJson(sb.toString(), header, jsonParam);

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
			// Returns only for code 200 with both data and records present; anything else throws
			// with the raw response text.
			if (jsonobject.getString("code").equals("200")) {
				if (jsonobject.getJSONObject("data") != null) {
					if (jsonobject.getJSONObject("data").getJSONObject("records") != null) {
						return;
					}
				}
			}
			throw new Exception(jsonString);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 递归获得某个文件夹下所有的文件
	 */
	public static List<File> getallfile(String path) {
		// An empty list is returned when the path does not exist.
		List<File> allfilelist = new ArrayList<File>();
		return getallfile(new File(path), allfilelist);
	}

	/**
	 * Walks depth-first and collects only regular files, appending to the list it was given and
	 * returning that same list.
	 */
	public static List<File> getallfile(File file, List<File> allfilelist) {
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] f1 = file.listFiles();
				for (File file2 : f1) {
					getallfile(file2, allfilelist);
				}
			} else {
				allfilelist.add(file);
			}
		}
		return allfilelist;
	}

	public void installPackage(String packageName) throws Exception {
		String access_token = Login.autoGetAccessToken();
		// An empty token shows a dialog and returns without throwing, so callers cannot tell this
		// from a successful install.
		if (access_token == null || access_token.equals("")) {
			MessageDialog.openInformation(shell, "error", "登陆失败！");
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(Login.getHttpUrlTitle() + "/rest/metadata/v2.0/scripts/packages/installations");
		HttpClient.initHttps();
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", access_token);
		JSONObject jsonParam = new JSONObject();
		jsonParam.put("packageName", packageName);
		InputStream inputStream = HttpClient.httpRequestJson(sb.toString(), header, jsonParam);
		if (inputStream == null) {
			// A null stream is also reported only by a dialog, with no exception.
			MessageDialog.openInformation(shell, "error", "请求接口异常，未返回数据！");
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = inputStream.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		inputStream.close();
		String jsonString = out.toString();
		System.out.println(jsonString + "--------------");
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject = JSONObject.fromObject(jsonString);
		} catch (Exception e) {
			throw new Exception("接口异常，请重试！(若多次出现此情况，请联系管理员)");
		}
		// Only code 200 counts as installed; any other code throws with the server's msg.
		if (!jsonobject.getString("code").equals("200"))
			throw new Exception(jsonobject.getString("msg"));
	}

	public void uninstallPackage(String packageName) throws Exception {
		String access_token = Login.autoGetAccessToken();

		// As in installPackage, an empty token returns without throwing, so run goes on to upload
		// and later reinstall.
		if (access_token == null || access_token.equals("")) {
			MessageDialog.openInformation(shell, "error", "登陆失败！");
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(Login.getHttpUrlTitle() + "/rest/metadata/v2.0/scripts/packages/installations/" + packageName);
		HttpClient.initHttps();
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", access_token);

		// Sends the request as an HTTP DELETE to the installation URL for this package.
		InputStream inputStream = HttpClient.httpRequest(sb.toString(), header, "DELETE");
		if (inputStream == null)
			throw new Exception("uninstall package request unknown exception");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = inputStream.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		inputStream.close();
		String jsonString = out.toString();
		System.out.println(jsonString + "--------------");
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject = JSONObject.fromObject(jsonString);
		} catch (Exception e) {
			throw new Exception("接口异常，请重试！(若多次出现此情况，请联系管理员)");
		}
		// Code 200 with data.records present, or code "000000", counts as uninstalled; every other
		// response throws with the server's msg and stops run before the upload.
		if (jsonobject.getString("code").equals("200")) {
			if (jsonobject.getJSONObject("data") != null) {
				if (jsonobject.getJSONObject("data").getJSONObject("records") != null) {
					return;
				}
			}
		} else if (jsonobject.getString("code").equals("000000")) {
			return;
		}
		throw new Exception(jsonobject.getString("msg"));
	}

	public static void main(String[] args) throws IOException {
		BASE64Encoder base64Encoder = new BASE64Encoder();
		String encode = base64Encoder.encode("wtx".getBytes());

		System.out.println(encode);

		BASE64Decoder base64Decoder = new BASE64Decoder();
		byte[] bytes = base64Decoder.decodeBuffer(encode);
		System.out.println(new String(bytes));
	}
	
	public static IProject getCurrentProject(){
		ISelectionService selectionService =  Workbench.getInstance().getActiveWorkbenchWindow().getSelectionService();
		ISelection selection = selectionService.getSelection();  
		IProject project = null;
		// Maps the first selected element to its project: resources directly, and JDT elements
		// through their Java project; any other selection gives null.
		if(selection instanceof IStructuredSelection) {  
		    Object element = ((IStructuredSelection)selection).getFirstElement();  
		    if (element instanceof IResource) {  
		        project= ((IResource)element).getProject();  
		    }else  if(element instanceof   PackageFragmentRootContainer)  {  
		        IJavaProject jProject =  ((PackageFragmentRootContainer)element).getJavaProject();  
		        project= jProject.getProject();  
		    } else if (element instanceof IJavaElement) {  
		        IJavaProject jProject= ((IJavaElement)element).getJavaProject();  
		        project= jProject.getProject();  
		    } 
		}
		return project;
	}
}
