/*
 * Declares the remote calls for drawing on a small secondary screen (clearing areas, pictures,
 * rectangles, text, font settings and a flush) and the package-related calls for going back, going
 * home, hiding status, registering for events and checking the screen and permissions. Every call
 * is abstract and can throw RemoteException, so each caller must handle it.
 */
package android.os;

/**
 * The remote sub-LCD service that SublcdManager wraps; each call can fail with RemoteException.
 */
public interface ISublcdManager {

	void clearContentArea(boolean fullClear) throws RemoteException;

	/**
	 * Argument order differs between methods: clearArea and drawPicture take height before width,
	 * while drawRectangle and drawText take width before height.
	 */
	void clearArea(int x, int y, int height, int width, boolean subScreen) throws RemoteException;

	void drawPicture(int x, int y, int height, int width, int[] picture) throws RemoteException;

	void drawRectangle(int x, int y, int width, int height, int color) throws RemoteException;

	void drawText(int x, int y, int width, int height, int align, String text, int colorRBG,
			int size, int color) throws RemoteException;

	void flush() throws RemoteException;

	void setFontSize(int size) throws RemoteException;

	void setFontColor(int color) throws RemoteException;

	void setFont(String font) throws RemoteException;

	String getCurrentPkgName() throws RemoteException;

	void back(String pkgName) throws RemoteException;

	void backHome() throws RemoteException;

	boolean hideStatus(boolean hide) throws RemoteException;

	boolean registerEvent(String packageName) throws RemoteException;

	boolean unregisterEvent(String packageName) throws RemoteException;

	boolean isScreenEnable(String pkgName) throws RemoteException;

	boolean getSystemPermissions(String pkgName) throws RemoteException;
}
