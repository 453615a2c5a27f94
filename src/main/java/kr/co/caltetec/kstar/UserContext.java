package kr.co.caltetec.kstar;

import java.util.List;

/**
 * What the logged-in user may do, from the permissions the login reply stored. The server names a
 * permission by its enum name; "admin" grants all of them.
 */
public class UserContext {

	public enum Permission {
		CAN_DELETE_ANY_COMMENTS,
		CAN_DELETE_ANY_POSTING,
		CAN_USE_TRANSLATOR
	}

	public static boolean hasPermission(Permission permission) {
		List<String> permissions = LocalData.getUserPermissions();
		return permissions.contains("admin") || permissions.contains(permission.name());
	}
}
