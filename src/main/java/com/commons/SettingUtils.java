/*
 * Passes the workspace path and the selected project through from ModelJarUpdateAction.
 * getCurrentProjectPath calls a method on the project, so it needs a current project.
 */
package com.commons;

import com.project.actions.ModelJarUpdateAction;

import org.eclipse.core.resources.IProject;

public class SettingUtils {
	// 工作空间路径
	public static String getProjectPath() {
		return ModelJarUpdateAction.getProjectPath();
	}

	// 获取当前工程
	public static IProject getCurrentProject() {
		return ModelJarUpdateAction.getCurrentProject();
	}

	// 当前工程路径：工作空间路径 + 工程路径
	public static String getCurrentProjectPath() {
		return getProjectPath() + getCurrentProject().getFullPath().toString();
	}
}
