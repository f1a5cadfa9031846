/*
 * Keeps one shared controller that connects a USB video camera, shows its preview on a SurfaceView
 * and sends raw frames to a VideoChannelController for sharing. Callers create the monitor with
 * initUsbMonitor and then call startPreview, which picks a device, registers the monitor and posts
 * a permission request. The monitor's connect callback then opens the camera on a worker thread,
 * chooses the size, frame format and encoder settings, and starts the preview with frameCallback
 * attached. Each frame is copied out and appended to the encoder's share recorder. The camera and
 * preview surface are swapped and released under cameraLock, and a detach closes the camera, may
 * re-share through the activity and posts an unshare while recording.
 */
package app.model;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.Toast;

import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.VideoShareActivity;
import com.lorletra.propttsdk.utils.DLog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import permissions.SharedStateHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class UvcCameraController
{
    public final String tag = getClass().getSimpleName();

    /**
     * Single shared instance, created on the first getInstance call.
     */
    protected static UvcCameraController instance;
    protected Context context;
    protected Surface previewSurface;
    protected SurfaceView surfaceView;
    protected UVCCamera camera;
    public USBMonitor usbMonitor;
    /**
     * Set by startPreview or setEncoder; read by onConnect to apply settings, by frameCallback for
     * frames, and by the detach and unshare handlers.
     */
    protected VideoChannelController encoder;
    private PttPreferences preferences;
    private PTTRepository2 appSettings;
    /**
     * Chosen in startPreview or setDevice; permissionHandler requests USB access for this device.
     */
    private UsbDevice device = null;
    private SharedStateHolder sharedState;

    /**
     * Guards the camera assignment in onConnect, the teardown in releaseCamera and the setup in
     * startPreview.
     */
    protected final Object cameraLock = new Object();
    protected boolean ready = false;

    /**
     * Protected, so code outside the package and subclasses obtains the controller through
     * getInstance; it sets up the repository with initInstance, which onConnect later reads back
     * through getInstance.
     */
    protected UvcCameraController(Context context)
    {
        preferences = PttPreferences.getInstance(context);
        appSettings = PTTRepository2.initInstance(context);
        this.context = context;
        sharedState = new SharedStateHolder();
    }

    /**
     * Only the context from the first call is kept; later calls return the same instance and
     * ignore their argument, so setContext is the way to replace it.
     */
    public static UvcCameraController getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new UvcCameraController(context);
        }

        return instance;
    }

    /**
     * Releases only the camera and surface; the USB monitor stays registered until
     * unregisterMonitor.
     */
    public void release()
    {
        releaseCamera();
    }

    public List getDeviceList()
    {
        // Device filters come from an XML resource, so only devices matching them are returned.
        List<DeviceFilter> deviceFilters = DeviceFilter.getDeviceFilters(context, R.xml.device_filter);
        List list = new ArrayList();
        // Before initUsbMonitor has run, an empty list is returned instead of querying.
        if(usbMonitor != null)
        {
            list = usbMonitor.getDeviceList(deviceFilters);
        }

        return list;
    }

    /**
     * Requires an open camera, which onConnect assigns before calling this. It returns the first
     * supported size whose width or height matches. For example, a request for 1280x720 against
     * the list [640x480, 1280x960] returns 1280x960 because the width matches.
     */
    public Size findPreviewSize(int width, int height)
    {
        List<Size> list = camera.getSupportedSizeList();
        for(int index = 0; index < list.size(); index++ )
        {
            Size tempSize = list.get(index);
            log("getSupportedResolutionSize width : " +tempSize.width + ", height : " + tempSize.height);

            if (tempSize.width == width || tempSize.height == height)
            {
                return tempSize;
            }
        }

        // When no supported size matches on either dimension, a 640 by 480 default is returned.
        return new Size(0, 0, 0, 640, 480);
    }

    public UVCCamera getCamera()
    {
        return camera;
    }
    public UsbDevice getDevice()
    {
        return device;
    }

    public USBMonitor getUsbMonitor()
    {
        return usbMonitor;
    }

    /**
     * Looked up from the current context on each call.
     */
    public UsbManager getUsbManager()
    {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Closes and then destroys the camera, then releases the surface, and nulls both so a repeated
     * call does nothing. If close throws, the remaining steps are skipped by the catch.
     */
    public void releaseCamera()
    {
        log("releaseCamera");
        synchronized (cameraLock)
        {
            try
            {
                if (camera != null)
                {
                    camera.close();
                    camera.destroy();
                    camera = null;
                }

                if (previewSurface != null)
                {
                    previewSurface.release();
                    previewSurface = null;
                }
            }
            catch (Exception e)
            {
                e.getStackTrace();
                log("releaseCamera Exception : " + e.getMessage());
            }
        }
    }

    public void registerMonitor()
    {
        // initUsbMonitor must have run first, since usbMonitor is only created there.
        usbMonitor.register();
        log("resister");
    }

    public void setContext(Context context)
    {
        // The detach handler's activity checks and toast use this context, so replacing it changes
        // where re-share and toast go.
        this.context = context;
    }

    public void startFrameCallback()
    {
        // Uses the same callback and format code as onConnect; the camera must already be open.
        camera.setFrameCallback(frameCallback, 4);
    }


    public void setDevice(UsbDevice device)
    {
        this.device = device;
    }

    public void setEncoder(VideoChannelController encoder)
    {
        this.encoder = encoder;
    }

    public void initUsbMonitor(Context context)
    {
        // Passes deviceConnectListener, so attach, connect and detach events from this monitor
        // arrive in the handlers below.
        usbMonitor = new USBMonitor(context, deviceConnectListener);
    }


    public final USBMonitor.OnDeviceConnectListener deviceConnectListener = new USBMonitor.OnDeviceConnectListener()
    {

        @Override
        public void onAttach(UsbDevice device)
        {
            log("onAttach");
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock usbControlBlock, final boolean b)
        {
            // Drops any previous camera on the callback thread before the new one is opened, so
            // the controller holds at most one camera.
            releaseCamera();

            // Opening and configuring the camera run on a separate thread; each connect starts a
            // new one.
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        log("onConnect DeviceName:" + device.getDeviceName()  + " VendorId:" + device.getVendorId()  + " ProductId:" + device.getProductId());

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            log("onConnect ProductName:" + device.getProductName());
                        }
                        final UVCCamera uvcCamera = new UVCCamera();

                        try
                        {
                            // A failed open is caught and setup continues with the unopened
                            // camera.
                            uvcCamera.open(usbControlBlock);
                            log("camera.open");
                        }
                        catch (Exception e)
                        {
                            log("onConnect:" + e.getMessage());
                            e.printStackTrace();
                        }

                        // Releases the previous surface before a fresh one is taken from
                        // surfaceView further down.
                        if (previewSurface != null)
                        {
                            previewSurface.release();
                            previewSurface = null;
                        }

                        PTTRepository2 PTTRepository = PTTRepository2.getInstance();

                        int width = 1280;
                        int height = 720;
                        int bitRate = 2048;
                        int frameRate = 17;
                        int iFrameInterval;

                        // Encoder settings for the selected video quality
                        int resolution = PTTRepository.getPendingCount();
                        // Presets: 0 keeps the 1280x720, 2048, 17 fps defaults with key-frame
                        // interval 1; 1, 2 and 3 keep 1280x720 and step down to 1024/15/2,
                        // 512/10/3 and 256/7/5; 4 takes every value from the repository's custom
                        // settings; 5 uses 1920x1080 at 2048/17/1; any other value gives 640x480
                        // at 1024/10/3.
                        switch (resolution)
                        {
                            case 0:
                                iFrameInterval = 1;
                                break;

                            case 1:
                                frameRate = 15;
                                bitRate = 1024;
                                iFrameInterval = 2;
                                break;

                            case 2:
                                frameRate = 10;
                                bitRate = 512;
                                iFrameInterval = 3;
                                break;

                            case 3:
                                bitRate = 256;
                                frameRate = 7;
                                iFrameInterval = 5;
                                break;

                            case 4:
                                width = PTTRepository.getCustomWidth();
                                height = PTTRepository.getCustomHeight();
                                bitRate = PTTRepository.getCustomBitRate();
                                frameRate = PTTRepository.getCustomFrameRate();
                                iFrameInterval = PTTRepository.getCustomKeyFrameRate();
                                break;

                            case 5:
                                width = 1920;
                                height = 1080;
                                iFrameInterval = 1;
                                break;

                            default:
                                width = 640;
                                height = 480;
                                bitRate = 1024;
                                frameRate = 10;
                                iFrameInterval = 3;
                                break;
                        }

                        // The camera is published under the lock so that releaseCamera on another
                        // thread either sees it whole or not at all.
                        synchronized (cameraLock)
                        {
                            camera = uvcCamera;
                        }

                        log("camera.setPreviewSize width=" + width + ",height=" + height);
                        // The preset size is only a request; the size returned is one the camera
                        // reports, or the 640 by 480 default.
                        Size previewSize = findPreviewSize(width, height);
                        log("camera.setPreviewSize size.width=" + previewSize.width + ",size.height=" + previewSize.height);

                        // A manual size overrides it only when the product of the two values is
                        // positive; for example, width 0 with height 720 gives 0, so the found
                        // size is kept.
                        if(preferences.getUvcResolution() == PttPreferences.UvcResolution.MANUAL)
                        {
                            int previewWidth =  preferences.getUvcWidth();
                            int previewHeight =  preferences.getUvcHeight();

                            if(previewWidth*previewHeight > 0)
                            {
                                previewSize.width = previewWidth;
                                previewSize.height = previewHeight;
                                log("camera.setPreviewSize preferences.getUVCImageResolution() == PTTPreferences.UVCCameraImageResolution.MANUAL size.width=" + previewSize.width + ",size.height=" + previewSize.height);
                            }
                        }
                        else if(device.getVendorId() == 2507  && device.getProductId() == 16391)
                        {
                            // Outside manual mode, the device with vendor id 2507 and product id
                            // 16391 is forced to 640x512. Here device is the callback's parameter,
                            // not the field.
                            previewSize.width = 640;
                            previewSize.height = 512;
                            log("camera.setPreviewSize device.getProductId()==16391 size.width=" + previewSize.width + ",size.height=" + previewSize.height);
                        }

                        log("camera.setPreviewSize size.width=" + previewSize.width + ",size.height=" + previewSize.height);

                        try
                        {
                            // That same device always uses YUYV; otherwise the stored format
                            // preference picks YUYV or MJPEG, and any other value falls back to
                            // YUYV.
                            if(device.getVendorId() == 2507  && device.getProductId() == 16391)
                            {
                                uvcCamera.setPreviewSize(previewSize.width, previewSize.height, com.serenegiant.usb.UVCCamera.FRAME_FORMAT_YUYV);
                                log("camera.setPreviewSize com.serenegiant.usb.UVCCamera.FRAME_FORMAT_YUYV");
                            }
                            else if(preferences.getUvcImageFormat() == PttPreferences.UvcImageFormat.YUYV)
                            {
                                uvcCamera.setPreviewSize(previewSize.width, previewSize.height, com.serenegiant.usb.UVCCamera.FRAME_FORMAT_YUYV);
                                log("camera.setPreviewSize com.serenegiant.usb.UVCCamera.FRAME_FORMAT_YUYV");
                            }
                            else if(preferences.getUvcImageFormat() == PttPreferences.UvcImageFormat.MJPEG)
                            {
                                uvcCamera.setPreviewSize(previewSize.width, previewSize.height, com.serenegiant.usb.UVCCamera.FRAME_FORMAT_MJPEG);
                                log("camera.setPreviewSize com.serenegiant.usb.UVCCamera.FRAME_FORMAT_MJPEG");
                            }
                            else
                            {
                                uvcCamera.setPreviewSize(previewSize.width, previewSize.height, com.serenegiant.usb.UVCCamera.FRAME_FORMAT_YUYV);
                                log("camera.setPreviewSize com.serenegiant.usb.UVCCamera.FRAME_FORMAT_YUYV");
                            }
                        }
                        catch (IllegalArgumentException e)
                        {
                            // A rejected size or format is retried first as YUYV and then as MJPEG
                            // at the same size. If all attempts fail, the camera is destroyed and
                            // the thread returns without a preview or encoder settings.
                            log("camera.setPreviewSize e=" + e.getMessage());
                            try
                            {
                                uvcCamera.setPreviewSize(previewSize.width, previewSize.height, com.serenegiant.usb.UVCCamera.FRAME_FORMAT_YUYV);
                            }
                            catch(IllegalArgumentException e1)
                            {
                                log("camera.setPreviewSize e1=" + e1.getMessage());
                                try
                                {
                                    uvcCamera.setPreviewSize(previewSize.width, previewSize.height, com.serenegiant.usb.UVCCamera.FRAME_FORMAT_MJPEG);
                                }
                                catch (IllegalArgumentException e2)
                                {
                                    log("IllegalArgumentException e2=" + e2.getMessage());
                                    uvcCamera.destroy();
                                    return;
                                }
                            }
                        }

                        // The surface comes from the view given to startPreview, so startPreview
                        // must have run before the connection arrives.
                        previewSurface = surfaceView.getHolder().getSurface();

                        if (previewSurface != null)
                        {
                            uvcCamera.setPreviewDisplay(previewSurface);
                            // The frame callback is attached before the preview starts, so the
                            // first frames already reach the encoder.
                            uvcCamera.setFrameCallback(frameCallback, 4);
                            log("startPreview start");
                            uvcCamera.startPreview();
                            log("startPreview end");
                        }

                        DLog.log(tag, "width : " + previewSize.width + ", height : " + previewSize.height + ", bitRate : " + bitRate + ", frameRate : " + frameRate + ", keyFrameRate : " + iFrameInterval);

                        // The encoder receives the final preview size, which may differ from the
                        // preset size, together with the preset bitrate, frame rate and key-frame
                        // interval.
                        encoder.setCustomVideoQualityFull(previewSize.width, previewSize.height, bitRate, frameRate, iFrameInterval, 1);
                    }
                    catch (Exception e)
                    {
                        e.getStackTrace();
                        log("onConnect e=" + e.getMessage());
                    }
                }
            }).start();
        }

        @Override
        public void onDisconnect(UsbDevice device, final USBMonitor.UsbControlBlock usbControlBlock)
        {
            log("onDisconnect");
        }

        @Override
        public void onDettach(UsbDevice device)
        {
            log("onDettach");
            try
            {
                // The monitor is unregistered first, so it sends no further callbacks until
                // registerMonitor runs again.
                unregisterMonitor();

                // Re-sharing happens only when the repository enables it and the current context
                // is the share activity.
                if(appSettings.isVideoReshareEnabled())
                {
                    if(context instanceof VideoShareActivity)
                    {
                        VideoShareActivity videoShareActivity = (VideoShareActivity) context;
                        videoShareActivity.reShareVideo();
                    }
                }

                // Cleanup runs only when a camera is held and the context is the share activity;
                // otherwise the camera stays open after detach.
                if (camera != null && context instanceof VideoShareActivity)
                {
                    log("mUVCCamera != null");
                    if(encoder.isRecording())
                    {
                        // The unshare is posted to unsharedHandler instead of being called here.
                        unsharedHandler.sendEmptyMessage(0);
                    }

                    releaseCamera();
                    Toast.makeText(context, R.string.DisconnectedUSBCamera, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                log("onDettach Exception " + e.getMessage());
            }
        }

        @Override
        public void onCancel(UsbDevice device)
        {
            log("onCancel");
        }
    };

    public void stopPreview()
    {
        // Requires an open camera.
        camera.stopPreview();
    }

    /**
     * Asks the monitor for access to the device field; startPreview posts this message, so it runs
     * on the handler's thread after startPreview has returned.
     */
    private Handler permissionHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            usbMonitor.requestPermission(device);

            super.handleMessage(msg);
        }
    };

    protected final IFrameCallback frameCallback = new IFrameCallback()
    {

        @Override
        public void onFrame(ByteBuffer frame)
        {
            try
            {
                if(encoder != null)
                {
                    VideoChannelController.VideoShareRecorder streamWriter = encoder.getShareRecorder();

                    try
                    {
                        byte[] imageBytes = new byte[frame.remaining()];
                        frame.get(imageBytes);

                        streamWriter.appendData(imageBytes);
                    }
                    catch (Exception e)
                    {
                        log("appendData Exception=" + e.getMessage());
                        DLog.log(tag, "UVCCamera IFrameCallback onFrame Exception="+e.getMessage());
                    }
                }
            }
            catch (Exception e2)
            {
                log("onFrame Exception2=" + e2.getMessage());
            }
        }
    };


    public void unregisterMonitor()
    {
        usbMonitor.unregister();
        log("unresister");
    }

    /**
     * Holds cameraLock while it picks a device, registers the monitor, stores the encoder and
     * view, and posts the permission request, which ends in onConnect opening the camera.
     */
    public void startPreview(SurfaceView surfaceView, VideoChannelController encoder)
    {
        synchronized (cameraLock)
        {
            try
            {
                if(device == null)
                {
                    // If no device matches the filters, device stays null.
                    if(getDeviceList().size() > 0)
                        device = (UsbDevice) getDeviceList().get(0);
                }

                registerMonitor();
                this.encoder = encoder;
                this.surfaceView = surfaceView;
                permissionHandler.sendEmptyMessage(0);
            }
            catch (Exception e)
            {

                e.getStackTrace();
            }
        }
    }

    /**
     * Leaves the camera and preview running; release or releaseCamera must be called separately.
     */
    public void onSurfaceDestroyed()
    {
        log("surfaceDestroyed");
    }

    public void log(String message)
    {
    }


    /**
     * Unshares the encoder's channel on the repository's foreground channel, and swallows any
     * failure, such as a missing channel or encoder.
     */
    protected Handler unsharedHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                appSettings.getForegroundChannel().unshareVideo(encoder.getChannelId());
            }
            catch (Exception e)
            {
                e.getMessage();
                log("unsharedHandler Exception : " + e.getMessage());
            }
            super.handleMessage(msg);
        }
    };
}
