/*
 * Captures video frames for sharing, either from the Android camera through a preview callback or
 * from an external share manager whose callbacks feed the same listener. getInstance hands out one
 * shared object. Callers set the listener, an optional encoder, the share manager and the preview
 * mode, then call startCapture or configureAndStartCapture, which both run startCapturer. In
 * camera mode onPreviewFrame throttles frames to frameRate, stamps them with a 90000-per-second
 * clock and passes them to the listener as QueueElement objects. stopCapturer releases the source
 * and clears both the shared instance and the running flag.
 */
package capture;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.view.SurfaceView;

import com.lorletra.propttsdk.api.IVideoShareManager;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.IVideoShareManagerEvent;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.utils.DLog;

import java.util.List;

/**
 * Implements IVideoShareManagerEvent so that setExternalVideoShareManager can register this object
 * as the share manager's event handler.
 */
public class VideoCapturer implements IVideoShareManagerEvent
{
    /** Variables Start **/

    private static VideoCapturer instance;
    /**
     * When non-null, startCapturer, stopCapturer and isRunning drive this external source instead
     * of opening the camera.
     */
    private IVideoShareManager shareManager;
    /**
     * Whenever an encoder is set or capture starts, its video config is given the current
     * previewFormat.
     */
    private CodecEncoder videoEncoder;
    private SurfaceView surfaceView;
    private Context context = null;

    /**
     * Opened by startCapturer in camera mode and null otherwise; setZoom and setFlash do nothing
     * while it is null.
     */
    Camera camera;
    Listener listener;

    /**
     * The defaults are used by startCapture. configureAndStartCapture overwrites them, so a
     * restart from changeCamera reuses the last configured size, orientation and rate.
     */
    int defaultWidth = 160;
    int defaultHeight = 120;
    int defaultOrientation = 90;
    /**
     * Frames per second. It sets both the preview throttle and the wanted camera fps range, which
     * the camera expresses in thousandths, so 5.0 means 5000. At 0 every preview frame is
     * discarded.
     */
    float frameRate = 5.0f;
    /**
     * Counted in clockRate ticks since the first accepted frame after a start.
     */
    long presentationTime = 0;
    long frameCount = 0;
    long startTime = 0;
    /**
     * In camera mode this is the wall-clock time in milliseconds of the last accepted frame, and 0
     * means no frame has been accepted yet. The external callbacks store their own timestamp here.
     */
    long lastFrameTime = 0;
    /**
     * Ticks per second. clockRate / 1000 is the integer 90 ticks per millisecond, which is exact
     * for this value.
     */
    int clockRate = 90000;
    boolean running = false;
    private int cameraId = 0;
    /**
     * Filled in by startCapturer and read by onPreviewFrame to tag frames from a back-facing
     * camera.
     */
    private CameraInfo cameraInfo = new CameraInfo();

    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * In mode 0 a requested size the camera lacks is rejected, and the preview format is matched
     * to the encoder. Any other value accepts the nearest size and leaves the format alone.
     */
    private int previewMode = 1;
    /**
     * Holds an ImageFormat value once adjustPreviewFormat has run; until then it stays 0.
     */
    private int previewFormat = 0;
    private boolean externalStarted = false;	//IVideoShareManager start

    /** Variables End **/

    /** Constructor Start **/

    private VideoCapturer(Context context)
    {
        // The context is read only for package-manager feature checks in startCapturer and
        // setFlash. The constructor is private, so objects are made only through getInstance.
        this.context = context;
    }

    /** Constructor End **/

    /**
     * Override Start
     **/

    Camera.PreviewCallback previewCallback = new PreviewCallback()
    {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {

            // Wall-clock milliseconds, compared with lastFrameTime for throttling and timestamps.
            long currentTime = System.currentTimeMillis();

            if (frameRate != 0)
            {
                // Drops frames that come sooner than the frame interval minus 10 ms. At 5 fps the
                // limit is 200 - 10 = 190 ms. The first frame after a start passes, because
                // lastFrameTime is 0 and the gap is huge.
                if ((currentTime - lastFrameTime) < (1000f / frameRate) - 10)
                    return;

                frameCount++;

                // The first accepted frame gets time 0. Each later frame adds the elapsed
                // milliseconds times 90, so a gap of 200 ms adds 18000 ticks.
                if (lastFrameTime == 0)
                    presentationTime = 0;
                else
                    presentationTime += ((currentTime - lastFrameTime) * (clockRate / 1000));

                // Uses the preview size that startCapturer picked, which can differ from the size
                // that was requested.
                int[] resolution = new int[]{previewWidth, previewHeight};
                QueueElement element = new QueueElement(data, data.length, 1, presentationTime, resolution, 0);

                // Only back-facing frames set isFront to false. Frames from any other camera keep
                // the value QueueElement gives them.
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK)
                    element.isFront = false;


                if (listener != null)
                {
                    listener.onVideoCapturedData(element);
                }

                // Only accepted frames update this value, so the throttle measures from the last
                // delivered frame rather than the last callback.
                lastFrameTime = currentTime;
            }
        }
    };

    /**
     * Forwards an already encoded frame from the share manager together with its channel index.
     * Casting flags to byte keeps only the low 8 bits.
     */
    @Override
    public int onReadEncodedVSMVideo(IVideoShareManager externalVideoShareManager, int channelIndex, byte[] data, int size, long timeStamp, int flags)
    {
        QueueElement element = new QueueElement(data, size, 1, timeStamp, (byte) flags, 0);


        if (listener != null)
        {
            listener.onVideoEncodedData(channelIndex, element);
        }


        // The share manager's timestamp is stored as given. In external mode no preview callback
        // is registered, so the throttle does not read it.
        lastFrameTime = timeStamp;

        return 0;
    }

    /**
     * Audio from the share manager is accepted and dropped.
     */
    @Override
    public int onReadVSMAudio(IVideoShareManager externalVideoShareManager, byte[] data, int size, long timeStamp)
    {
        return 0;
    }

    /**
     * Raw frames from the share manager are labelled with the width and height that startCapturer
     * stored in external mode.
     */
    @Override
    public int onReadVSMVideo(IVideoShareManager externalVideoShareManager, byte[] data, int size, long timeStamp)
    {
        int[] resolution = new int[]{previewWidth, previewHeight};
        QueueElement element = new QueueElement(data, size, 1, timeStamp, resolution, 0);

        if (listener != null)
        {
            listener.onVideoCapturedData(element);
        }

        lastFrameTime = timeStamp;

        return 0;
    }


    /**
     * Errors from the share manager only return 0; nothing is forwarded to
     * listener.onVideoCapturerError.
     */
    @Override
    public int onVSMError(IVideoShareManager externalVideoShareManager, int errorcode)
    {
        return 0;
    }

    /** Override End **/

    /** Instance Function Start **/

    public static VideoCapturer getInstance(Context context)
    {
        // The context counts only on the first call or after stopCapturer has cleared the
        // instance; otherwise the existing object is returned and the argument is ignored.
        if (instance == null)
            instance = new VideoCapturer(context);
        return instance;
    }

    /**
     * The fps choice and the preview throttle read the frameRate field, which
     * configureAndStartCapture sets before calling here. Returns false only when previewMode 0
     * rejects the size; exceptions from Camera.open or other camera calls reach the caller.
     */
    private boolean startCapturer(int jcameraId, SurfaceView jsurfaceview, int width, int height, int orientation, float framerate)
    {
        DLog.log("VideoCapturer", "startCapturer cameraId : " + jcameraId + " width : " + width + " height : " + height + " externalVideoShareManager : " + shareManager);
        startTime = System.currentTimeMillis();
        frameCount = 0;
        if (shareManager == null)
        {
            this.surfaceView = jsurfaceview;
            try
            {
                // If reading the info for the requested id throws, the code swaps between the
                // facing constants used as ids. A request for 1 on a device with one camera
                // retries with 0. If that read fails too, it is ignored and Camera.open decides.
                Camera.getCameraInfo(jcameraId, cameraInfo);
            } catch (Exception ex)
            {
                jcameraId = jcameraId == CameraInfo.CAMERA_FACING_FRONT ? CameraInfo.CAMERA_FACING_BACK : CameraInfo.CAMERA_FACING_FRONT;
                try
                {
                    Camera.getCameraInfo(jcameraId, cameraInfo);
                } catch (Exception ignore)
                {
                }
            }

            camera = Camera.open(jcameraId);
            Camera.Parameters param = camera.getParameters();

            //FocusModes Setting Start
            List<String> focusModes = param.getSupportedFocusModes();

            // With autofocus present and focus areas supported, passing null to setFocusAreas lets
            // the camera choose its own focus area.
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
            {

                if (param.getMaxNumFocusAreas() > 0)
                {
                    param.setFocusAreas(null);
                }
            }

            //FOCUS MODE Setting Start
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            {
                // Continuous video focus is set only when the camera lists it; otherwise the
                // camera keeps its current focus mode.
                DLog.log("VideoCapturer", "changeCamera FOCUS_MODE_CONTINUOUS_VIDEO");
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // FOCUS MODE Setting End

            //FocusModes Setting End

            //FPS Setting Start
            int[] selectedRange = null;
            // With frameRate 5, the three exact matches looked for are 5000:5000, 10000:10000 and
            // 15000:15000.
            int[] selectedRange10fps = null;
            int[] selectedRange20fps = null;
            int[] nearFPS = null;
            // A large starting gap, so the first range that is not an exact match becomes the
            // nearest.
            int minFPSGap = 1000000;
            for (int[] range : param.getSupportedPreviewFpsRange())
            {
                DLog.log("VideoCapturer", "changeCamera : candidate Fps = " + range[0] + ":" + range[1]);
                // Prefer an exact fixed range at the frame rate, then at 2x and 3x, else the nearest one
                if (range[0] == frameRate * 1000 && range[1] == frameRate * 1000)
                    selectedRange = range;
                else if (range[0] == 2 * (frameRate * 1000) && range[1] == 2 * (frameRate * 1000))
                    selectedRange10fps = range;
                else if (range[0] == 3 * (frameRate * 1000) && range[1] == 3 * (frameRate * 1000))
                {
                    selectedRange20fps = range;
                } else
                {
                    // The gap adds the distances of both ends. For frameRate 5, the range
                    // 7000:30000 gives 2000 + 25000 = 27000. On a tie the earlier range is kept.
                    int fpsGap = Math.abs(((int) (frameRate * 1000) - range[0])) + Math.abs(((int) (frameRate * 1000) - range[1]));
                    if (fpsGap < minFPSGap)
                    {
                        minFPSGap = fpsGap;
                        nearFPS = range;
                    }
                }
            }

            // Fallback order: the exact rate, then double, then triple, then the nearest range
            // that is not an exact match.
            if (selectedRange == null)
            {
                if (selectedRange10fps != null)
                    selectedRange = selectedRange10fps;
                else if (selectedRange20fps != null)
                    selectedRange = selectedRange20fps;
                else
                    selectedRange = nearFPS;
            }

            DLog.log("VideoCapturer", "setPreviewFpsRange minFps : " + selectedRange[0] + " maxFps :" + selectedRange[1]);
            param.setPreviewFpsRange(selectedRange[0], selectedRange[1]);
            //FPS Setting End

            int[] size = new int[2];
            // Preview sizes are matched in width-over-height form. A portrait request of 120x160
            // at orientation 90 is looked up as 160x120.
            if ((orientation == 90 || orientation == 270) && (height > width))
            {
                size[0] = height;
                size[1] = width;
            } else
            {
                size[0] = width;
                size[1] = height;
            }

            List<Size> cameraSize = param.getSupportedPreviewSizes();
            boolean isCameraSupportResolution = false;
            boolean isFindInputSize = false;
            // A large starting width difference, so the first size scanned becomes the first
            // candidate.
            int differentSize = 100000;

            int[] firstIndexResolution = new int[2];
            for (Size s : cameraSize)
            {
                DLog.log("VideoCapturer", s.width + ":" + s.height);
                // This support check compares the request as given, not swapped, and it is the
                // check that previewMode 0 enforces.
                if (s.width == width && s.height == height)
                {
                    //IN CAMERA PREVIEW PRESET RESOLUTION
                    isCameraSupportResolution = true;
                }

                // An exact match of the possibly swapped size ends the scan; the nearest candidate
                // is used only when no such match exists.
                if (s.width == size[0] && s.height == size[1])
                {
                    isFindInputSize = true;
                    break;
                }

                // The nearest size is judged by width alone. Wanting 160 wide, sizes 176x144 and
                // 144x176 are both 16 away, and the earlier one is kept.
                int differentWidth = Math.abs(size[0] - s.width);
                if (differentSize > differentWidth)
                {
                    differentSize = Math.abs(size[0] - s.width);
                    firstIndexResolution[0] = s.width;
                    firstIndexResolution[1] = s.height;
                }
            }

            if (previewMode == 0)
            {
                if (!isCameraSupportResolution)
                {
                    DLog.log("Camera Preview does not support width : " + width + " height : " + height);
                    // In previewMode 0 this calls the listener directly, so a listener must be set
                    // before starting in that mode. The camera opened above is released on this
                    // return.
                    camera.release();
                    camera = null;
                    listener.onVideoCapturerError(20000, "Camera Preview does not support width : " + width + " height : " + height);
                    return false;
                }
            }

            // These are set only after the size check has passed, so a rejected start leaves
            // running false.
            running = true;
            lastFrameTime = 0;
            this.cameraId = jcameraId;

            // If the camera listed no sizes, the fallback here is 0x0.
            if (!isFindInputSize)
            {
                size[0] = firstIndexResolution[0];
                size[1] = firstIndexResolution[1];
            }

            param.setPreviewSize(size[0], size[1]);

            DLog.log("VideoCapturer", "size[0] : " + size[0] + " size[1] : " + size[1]);
            // Every QueueElement built from the camera reports these dimensions.
            previewWidth = size[0];
            previewHeight = size[1];

            // Outside previewMode 0, previewFormat keeps its earlier value, which is 0 before any
            // mode-0 start.
            if (previewMode == 0)
            {
                adjustPreviewFormat(param);
            }

            DLog.log("VideoCapturer", "startCapturer previewFormat : " + previewFormat + " videoEncoder : " + videoEncoder + " previewMode : " + previewMode + " param : " + param);

            // The encoder learns the frame layout before any frame is produced.
            if (videoEncoder != null)
                videoEncoder.getVideoConfig().setPreviewFormat(previewFormat);

            // All parameter changes above are applied in this one call, including a YV12 switch
            // made by adjustPreviewFormat.
            camera.setParameters(param);
            camera.setDisplayOrientation(orientation);

            try
            {
                // If attaching the surface fails, the stack trace is printed and the preview still
                // starts.
                camera.setPreviewDisplay(jsurfaceview.getHolder());

            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // The callback is set before startPreview so that the first frames reach
            // onPreviewFrame.
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();

        } else
        {
            // In external mode the requested size is used as is, with no swap and no support
            // check.
            previewWidth = width;
            previewHeight = height;

            if (videoEncoder != null)
                videoEncoder.getVideoConfig().setPreviewFormat(previewFormat);

            // Set before startVSM is called; isRunning reports this flag while a share manager is
            // set.
            externalStarted = true;
            DLog.log("VideoCapturer", "VideoCapturer startCapturer isExternalVedoShareManagerStarted=" + externalStarted);

            // Reset so that timestamps from the new session are not compared with the previous
            // one.
            lastFrameTime = 0;

            DLog.log("VideoCapturer", "startCapturer  externalVideoShareManager.start()");
            shareManager.startVSM();
        }

        return true;
    }

    /**
     * Called only in previewMode 0, before setParameters. It reads the camera's current format. If
     * the AVC encoder lacks COLOR_FormatYUV420SemiPlanar but offers COLOR_FormatYUV420Planar, and
     * the camera supports YV12, the preview is switched to YV12.
     */
    private void adjustPreviewFormat(Camera.Parameters param)
    {
        previewFormat = param.getPreviewFormat();

        if (shareManager == null)
        {
            // Below API 18 MediaCodec.getCodecInfo is not available, so the code walks
            // MediaCodecList instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                int numCodecs = MediaCodecList.getCodecCount();
                boolean isExistNV21 = true;


                for (int i = 0; i < numCodecs; i++)
                {
                    MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

                    // 1. Check Codec Name
                    if (!codecInfo.isEncoder() || !codecInfo.getName().contains("AVC"))
                    {
                        DLog.log("changePreviewFormatIfCodecColorIsNotSupportNV21 NO AVC #### : " + codecInfo.getName());
                        continue;
                    }

                    // 2. Check Codec SUPPORT NV21(COLOR_FormatYUV420SemiPlanar is NV12)
                    String mime = "video/avc";
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);

                    // The flag ends true when the semi-planar format is found and false otherwise.
                    // For formats [Planar, SemiPlanar] it goes false, then true, and the loop
                    // breaks. With an empty format list it stays true.
                    for (int j = 0; j < capabilities.colorFormats.length; j++)
                    {
                        if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                        {
                            isExistNV21 = true;
                            break;
                        } else
                        {
                            isExistNV21 = false;
                        }
                    }

                    // No semi-planar input: use a YV12 preview if the encoder takes planar input

                    if (!isExistNV21)
                    {
                        // The break exits only the preview-format loop, so a repeated planar entry
                        // sets YV12 again with the same result.
                        for (int j = 0; j < capabilities.colorFormats.length; j++)
                        {
                            if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                            {
                                List<Integer> previewForamts = param.getSupportedPreviewFormats();

                                for (int k = 0; k < previewForamts.size(); k++)
                                {
                                    int format = previewForamts.get(k);

                                    if (format == ImageFormat.YV12)
                                    {
                                        previewFormat = format;
                                        param.setPreviewFormat(format);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Only the first AVC encoder the list returns is examined.
                    break;
                }
            } else //Change Preview Type With Codec
            {
                try
                {
                    // The encoder is created only to read its capabilities and is released at
                    // once. If creation fails, previewFormat stays the camera's format.
                    MediaCodec encoder = MediaCodec.createEncoderByType("video/avc");
                    MediaCodecInfo codecInfo = encoder.getCodecInfo();
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");
                    encoder.release();

                    boolean isExistNV21 = true;

                    for (int j = 0; j < capabilities.colorFormats.length; j++)
                    {
                        if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                        {
                            isExistNV21 = true;
                            break;
                        } else
                        {
                            isExistNV21 = false;
                        }
                    }

                    // No semi-planar input: use a YV12 preview if the encoder takes planar input

                    if (!isExistNV21)
                    {
                        for (int j = 0; j < capabilities.colorFormats.length; j++)
                        {
                            if (capabilities.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                            {
                                List<Integer> previewForamts = param.getSupportedPreviewFormats();

                                for (int k = 0; k < previewForamts.size(); k++)
                                {
                                    int format = previewForamts.get(k);

                                    DLog.log("VideoCapturer", "previewForamts : " + format);

                                    if (format == ImageFormat.YV12)
                                    {
                                        previewFormat = format;
                                        param.setPreviewFormat(format);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        DLog.log("changePreviewFormatIfCodecColorIsNotSupportNV21 result previewFormat : " + previewFormat);
    }

    /**
     * onVideoCapturedData receives raw frames from the camera or the share manager.
     * onVideoEncodedData receives encoded frames from the share manager. onVideoCapturerError is
     * raised when previewMode 0 rejects a size.
     */
    public interface Listener
    {
        public void onVideoEncodedData(int mCameraId, QueueElement element);

        public void onVideoCapturedData(QueueElement element);

        public void onVideoCapturerError(int reason, String message);
    }

    /**
     * Negative levels are ignored. A level above getMaxZoom still calls setParameters, with the
     * zoom unchanged. The method always returns 0.
     */
    public int setZoom(int index)
    {
        DLog.log("VideoCapturer", "setCameraZoom level : " + index);
        if (camera != null)
        {
            if (index >= 0)
            {
                Camera.Parameters param = camera.getParameters();
                int maxZoom = param.getMaxZoom();
                if (index <= maxZoom)
                    param.setZoom(index);
                camera.setParameters(param);
            }
        }

        return 0;
    }

    /**
     * Acts only while running, and matches the type against the strings that getCameraList
     * produces. Returns 0 when nothing was switched or the first start succeeded, and -1 when it
     * failed.
     */
    public int changeCamera(String type)
    {
        DLog.log("VideoCapturer", "changeCamera cameraName : " + type);
        boolean isChange = true;
        if (running)
        {
            int cameraNum = Camera.getNumberOfCameras();
            int frontIndex = 0;
            int backIndex = 0;
            for (int i = 0; i < cameraNum; i++)
            {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);

                // The indices are set to the facing constants rather than the loop index, so
                // frontIndex becomes 1 when any front camera exists, and backIndex is 0.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    frontIndex = Camera.CameraInfo.CAMERA_FACING_FRONT;
                } else
                {
                    backIndex = Camera.CameraInfo.CAMERA_FACING_BACK;
                }
            }

            if (type.equals("CAMERA_FACING_FRONT"))
            {
                if (cameraId != frontIndex)
                {
                    // stopCapturer also clears the static instance, so this object restarts
                    // capture while a later getInstance call would build a new one.
                    stopCapturer(false);
                    isChange = startCapture(frontIndex, surfaceView);
                    // The retry with the other camera runs only after a previewMode 0 rejection.
                    // Its result is not kept, so the method still returns -1 even if the retry
                    // started.
                    if (isChange == false)
                        startCapture(backIndex, surfaceView);
                }
            } else if ((type.equals("CAMERA_FACING_BACK")))
            {
                if (cameraId != backIndex)
                {
                    stopCapturer(false);
                    isChange = startCapture(backIndex, surfaceView);
                    if (!isChange)
                    {
                        startCapture(frontIndex, surfaceView);
                    }
                }
            }
        }

        return isChange ? 0 : -1;
    }

    public int setFlash(boolean isOn)
    {
        DLog.log("VideoCapturer", "setCameraFlash isOn : " + isOn);

        // Sets torch or off only when the device has a flash, a camera is open and the mode is
        // listed. setParameters runs either way and returns 0.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
            if (camera != null)
            {
                Camera.Parameters param;
                List<String> modes;
                if (isOn)
                {
                    param = camera.getParameters();
                    modes = param.getSupportedFlashModes();

                    if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                    {
                        param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                } else
                {
                    param = camera.getParameters();
                    modes = param.getSupportedFlashModes();

                    if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_OFF))
                    {
                        param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }

                camera.setParameters(param);
            }
        }

        return 0;
    }

    public String getCameraList()
    {
        StringBuffer cameraList = new StringBuffer();
        int cameraNum = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraNum; i++)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            // Any facing other than front is reported as CAMERA_FACING_BACK.
            String cameraType = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? "CAMERA_FACING_FRONT" : "CAMERA_FACING_BACK";
            cameraList.append(cameraType + ",");
        }
        // Strips the trailing comma: "CAMERA_FACING_BACK,CAMERA_FACING_FRONT,". With no cameras
        // the list stays empty.
        String cameraListString = cameraList.substring(0, Math.max(0, cameraList.toString().length() - 1));

        DLog.log("VideoCapturer", "getCameraList cameraList=[" + cameraListString + "]<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        return cameraListString;
    }

    public void setExternalVideoShareManager(IVideoShareManager externalVideoShareManager)
    {
        // Passing null returns later starts and stops to camera mode.
        this.shareManager = externalVideoShareManager;
        if (externalVideoShareManager != null)
            this.shareManager.setVSMEventHandler(this);
    }

    public void setVideoEncoder(CodecEncoder videoEncoder)
    {

        // Pushes the current previewFormat at once, so an encoder set after a start still gets the
        // format in use.
        this.videoEncoder = videoEncoder;
        if (videoEncoder != null)
            this.videoEncoder.getVideoConfig().setPreviewFormat(previewFormat);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public boolean startCapture(int cameraId, SurfaceView surfaceView)
    {
        // Uses the stored defaults: 160x120, orientation 90 and 5 fps until
        // configureAndStartCapture changes them.
        return startCapturer(cameraId, surfaceView, defaultWidth, defaultHeight, defaultOrientation, frameRate);
    }

    public boolean configureAndStartCapture(int cameraId, SurfaceView surfaceView, int width, int height, int orientation, float framerate)
    {
        // Stored so that startCapture calls made by changeCamera restart with the same settings.
        defaultWidth = width;
        defaultHeight = height;
        defaultOrientation = orientation;
        frameRate = framerate;

        return startCapturer(cameraId, surfaceView, width, height, orientation, framerate);
    }

    public int getPreviewFormat()
    {
        return previewFormat;
    }

    public void setPreviewMode(int mode)
    {
        // Read by startCapturer, so a change takes effect only on the next start.
        this.previewMode = mode;
    }

    /**
     * Stops the share manager when one is set, otherwise stops and releases the camera. If any
     * camera step throws, the reference is dropped anyway.
     */
    public synchronized void stopCapturer(boolean isClose)
    {
        //VIDEO CAPTURER STOP - CAMERA OR EXTERNAL
        if (shareManager != null)
        {
            //EXTERNAL
            shareManager.stopVSM();
            externalStarted = false;

        } else
        {
            //CAMERA
            if (camera != null)
            {
                try
                {
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                } catch (Exception e)
                {
                    e.printStackTrace();
                    camera = null;
                }
            }
        }


        // The singleton is cleared on every stop, including the stop that changeCamera makes.
        instance = null;
        running = false;
    }

    public int getPreviewMode()
    {
        return previewMode;
    }

    public CodecEncoder getVideoEncoder()
    {
        return videoEncoder;
    }

    public IVideoShareManager getShareManager()
    {
        return shareManager;
    }

    public boolean isRunning()
    {

        // Reports the external flag while a share manager is set, otherwise the camera running
        // flag.
        if (shareManager != null)
            return externalStarted;
        else
            return running;
    }
}
