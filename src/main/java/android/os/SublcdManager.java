/*
 * Draws on a secondary LCD by passing drawing, clearing and status requests to the remote
 * ISublcdManager service, identifying the caller by its package name. Each public drawing method
 * first asks isScreenEnable for the caller's package and calls the service if it says yes.
 * Otherwise it asks getSystemPermissions and calls the service only if that says yes.
 * Int-returning methods report ERROR_NO_ERROR or ERROR_REMOTE_EXCEPTION, and boolean ones report
 * false on failure. registerEvent, unregisterEvent and the private helpers call the service
 * directly without either check.
 */
package android.os;

import android.content.Context;

public class SublcdManager {

	/**
	 * back键
	 */
	public static final String KEYCODE_BACK_ACTION = "com.android.action.KEYCODE_BACK";

	/**
	 * 确定键
	 */
	public static final String KEYCODE_SURE_ACTION = "com.android.action.KEYCODE_SURE";

	/**
	 * func键
	 */
	public static final String KEYCODE_FUNC_ACTION = "android.intent.action.FUNC.down";

	/**
	 * 左移键
	 */
	public static final String KEYCODE_BACKWARD_ACTION = "com.android.action.KEYCODE_BACKWARD";

	/**
	 * 右移键
	 */
	public static final String KEYCODE_FORWARD_NEW_ACTION = "com.android.action.KEYCODE_FORWARD_NEW";

	/**
	 * 开始输入法
	 */
	public static final String INPUT_METHOD_ACTION = "com.android.action.START_INPUT_METHOD";

	/**
	 * 开始PTT
	 */
	public static final String START_PTT_ACTION = "com.android.action.START_PTT";

	/**
	 * 关闭输入法
	 */
	public static final String INPUT_FINISHED_ACTION = "com.android.action.INPUT_FINISHED";

	/**
	 * 输入法输入的数据
	 */
	public static final String INPUT_NUMBER_EXTRA = "com.android.extra.INPUT_NUMBER";

	/**
	 * 闪光灯开关
	 */
	public static final String FLASHLIGHT_SWITCH_ACTION = "com.android.action.flashlight_switch";

	/**
	 * Remote service behind every operation; any call on it can throw RemoteException, which each
	 * method catches and converts into a return value.
	 */
	private final ISublcdManager mService;
	private final Context mContext;
	/**
	 * Result code for a completed service call; the drawing methods also return it when both
	 * checks fail and the service is never called.
	 */
	private int ERROR_NO_ERROR = 0;

	/**
	 * Result code returned whenever the service call throws RemoteException.
	 */
	private int ERROR_REMOTE_EXCEPTION = 5;

	public SublcdManager(Context context, ISublcdManager service) {
		mContext = context;
		mService = service;
	}

	/**
	 * 全屏清屏或清内容区域
	 */
	public int clearContentArea(Context context, boolean fullClear) {
		// False here also covers a RemoteException inside isScreenEnable, so a binder failure
		// drops through to the permission check below instead of aborting.
		boolean isScreenEnable = isScreenEnable(context);
		if (isScreenEnable) {
			try {
				mService.clearContentArea(fullClear);
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_REMOTE_EXCEPTION;
			}
			return ERROR_NO_ERROR;
		}

		// Second chance for a package whose screen is not enabled: the call still goes through if
		// the service grants it system permissions.
		boolean systemPermissions = getSystemPermissions(context);

		if (systemPermissions) {
			try {
				mService.clearContentArea(fullClear);
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_REMOTE_EXCEPTION;
			}
			return ERROR_NO_ERROR;
		} else {
			// Neither check passed, so nothing is sent to the service, yet zero is still returned;
			// callers cannot tell a skipped clear from a done one by the result.
			return ERROR_NO_ERROR;
		}
	}

	/**
	 * 清除指定区域
	 */
	public int clearArea(Context context, int x, int y, int height, int width, boolean subScreen) {
		boolean isScreenEnable = isScreenEnable(context);
		if (isScreenEnable) {
			try {
				// The area is given as height then width, in that order, which differs from
				// drawRectangle and drawText; the service receives the arguments in exactly this
				// order.
				mService.clearArea(x, y, height, width, subScreen);
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_REMOTE_EXCEPTION;
			}
			return ERROR_NO_ERROR;
		}

		boolean systemPermissions = getSystemPermissions(context);

		if (systemPermissions) {
			try {
				mService.clearArea(x, y, height, width, subScreen);
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_REMOTE_EXCEPTION;
			}
			return ERROR_NO_ERROR;
		} else {
			return ERROR_NO_ERROR;
		}
	}

	/**
	 * 绘制图片(LCD显示)
	 */
	public int drawPicture(Context context, int x, int y, int height, int width, int[] picture) {
		boolean isScreenEnable = isScreenEnable(context);
		if (isScreenEnable) {
			try {
				// The pixel array and its height-then-width size are forwarded unchanged to the
				// service.
				mService.drawPicture(x, y, height, width, picture);
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_REMOTE_EXCEPTION;
			}
			return ERROR_NO_ERROR;
		}

		boolean systemPermissions = getSystemPermissions(context);

		if (systemPermissions) {
			try {
				mService.drawPicture(x, y, height, width, picture);
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_REMOTE_EXCEPTION;
			}
			return ERROR_NO_ERROR;
		} else {
			return ERROR_NO_ERROR;
		}
	}

	/**
	 * 绘制矩形函数
	 */
	public int drawRectangle(Context context, int x, int y, int width, int height, int color) {
		boolean isScreenEnable = isScreenEnable(context);
		if (isScreenEnable) {
			try {
				// Here the size order is width then height, the opposite of clearArea and
				// drawPicture.
				mService.drawRectangle(x, y, width, height, color);
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_REMOTE_EXCEPTION;
			}
			return ERROR_NO_ERROR;
		}

		boolean systemPermissions = getSystemPermissions(context);

		if (systemPermissions) {
			try {
				mService.drawRectangle(x, y, width, height, color);
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_REMOTE_EXCEPTION;
			}
			return ERROR_NO_ERROR;
		} else {
			return ERROR_NO_ERROR;
		}
	}

	/**
	 * 显示文字
	 */
	public int drawText(Context context, int x, int y, int width, int height, int align,
			String text, int colorRBG, int size, int color) {
		boolean isScreenEnable = isScreenEnable(context);
		if (isScreenEnable) {
			try {
				// Both colorRBG and color are forwarded unchanged in their own positions, together
				// with the align and size values.
				mService.drawText(x, y, width, height, align, text, colorRBG, size, color);
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_REMOTE_EXCEPTION;
			}
			return ERROR_NO_ERROR;
		}

		boolean systemPermissions = getSystemPermissions(context);

		if (systemPermissions) {
			try {
				mService.drawText(x, y, width, height, align, text, colorRBG, size, color);
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_REMOTE_EXCEPTION;
			}
			return ERROR_NO_ERROR;
		} else {
			return ERROR_NO_ERROR;
		}
	}

	/**
	 * 刷新屏幕
	 */
	public int flush(Context context) {
		boolean isScreenEnable = isScreenEnable(context);
		if (isScreenEnable) {
			try {
				// Sent under the same two checks as the drawing calls, so a package failing both
				// gets zero back without anything being sent.
				mService.flush();
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_REMOTE_EXCEPTION;
			}
			return ERROR_NO_ERROR;
		}

		boolean systemPermissions = getSystemPermissions(context);

		if (systemPermissions) {
			try {
				mService.flush();
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_REMOTE_EXCEPTION;
			}
			return ERROR_NO_ERROR;
		} else {
			return ERROR_NO_ERROR;
		}
	}

	/**
	 * 设置字号
	 */
	private int setFontSize(int size) {
		try {
			// Font setters are private and send straight to the service with no screen or
			// permission check.
			mService.setFontSize(size);
		} catch (RemoteException e) {
			e.printStackTrace();
			return ERROR_REMOTE_EXCEPTION;
		}
		return ERROR_NO_ERROR;
	}

	/**
	 * 设置字体颜色
	 */
	private int setFontColor(int color) {
		try {
			mService.setFontColor(color);
		} catch (RemoteException e) {
			e.printStackTrace();
			return ERROR_REMOTE_EXCEPTION;
		}
		return ERROR_NO_ERROR;
	}

	/**
	 * 设置字体
	 */
	private int setFont(String font) {
		try {
			mService.setFont(font);
		} catch (RemoteException e) {
			e.printStackTrace();
			return ERROR_REMOTE_EXCEPTION;
		}
		return ERROR_NO_ERROR;
	}

	/**
	 * 获取当前界面包名
	 */
	private String getCurrentPkgName() {
		// Stays null if the service call throws, so null means either no name or a failed call.
		String currentPkgName = null;
		try {
			currentPkgName = mService.getCurrentPkgName();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return currentPkgName;
	}

	/**
	 * back
	 */
	private boolean back(Context context) {
		// A null context sends a null package name; true means only that the call returned without
		// RemoteException.
		String pkgName = null;
		if (context != null) {
			pkgName = context.getPackageName();
		}
		try {
			mService.back(pkgName);
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * backHome
	 */
	private boolean backHome() {
		try {
			// No package name is sent; returns false only when RemoteException is thrown.
			mService.backHome();
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * hideStatus
	 */
	public boolean hideStatus(Context context, boolean hide) {
		// Unlike the drawing methods, the result is the service's own boolean; false comes back on
		// RemoteException or when both checks fail.
		boolean isScreenEnable = isScreenEnable(context);
		if (isScreenEnable) {
			try {
				return mService.hideStatus(hide);
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}

		boolean systemPermissions = getSystemPermissions(context);

		if (systemPermissions) {
			try {
				return mService.hideStatus(hide);
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 是否需要该包名的处理事件
	 */
	public boolean registerEvent(Context context) {
		// Not gated by the screen or permission checks; the service's answer for this package is
		// returned as is, or false on RemoteException.
		String packageName = null;
		if (context != null) {
			packageName = context.getPackageName();
		}
		try {
			boolean registerEvent = mService.registerEvent(packageName);
			return registerEvent;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 是否不需要该包名的处理事件
	 */
	public boolean unregisterEvent(Context context) {
		String packageName = null;
		if (context != null) {
			packageName = context.getPackageName();
		}
		try {
			// Same flow as registerEvent: no checks, service result returned, false on
			// RemoteException.
			return mService.unregisterEvent(packageName);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 屏幕是否可用
	 */
	private boolean isScreenEnable(Context context) {
		// A null context sends a null package name for the service to judge.
		String pkgName = null;
		if (context != null) {
			pkgName = context.getPackageName();
		}
		try {
			return mService.isScreenEnable(pkgName);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 获得权限
	 */
	private boolean getSystemPermissions(Context context) {
		String pkgName = null;
		if (context != null) {
			pkgName = context.getPackageName();
		}
		try {
			// Any failure returns false, which makes the public callers skip the service and
			// return zero or false.
			return mService.getSystemPermissions(pkgName);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}
}
