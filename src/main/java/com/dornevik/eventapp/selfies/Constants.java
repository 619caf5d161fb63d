/*
 * Shared string keys and size limits for the selfie screens. The EXTRA_ keys name the argument
 * Bundle entries that the share fragment's factory writes and its onCreateView reads back, so
 * changing a key here changes both sides together.
 */
package com.dornevik.eventapp.selfies;

/**
 * Selfie module constants
 *
 */
public class Constants {

    // File/camera constants

    public static final String CAMERA_ID_KEY = "camera_id";
    public static final String CAMERA_FLASH_KEY = "flash_mode";
    public static final String IMAGE_INFO = "image_info";

    // Selfie picture size is set to this maximum

    public static final int PICTURE_SIZE_MAX_WIDTH = 1280;
    public static final int PREVIEW_SIZE_MAX_WIDTH = 640;

    // Bundles/intent formatting constants.

    public static final String EXTRA_VIEW_TYPE      = "type";
    /**
     * Stored with putSerializable as a File, so it has to be read back with getSerializable and
     * cast to File.
     */
    public static final String EXTRA_PICTURE        = "picture";
    public static final String EXTRA_BITMAP         = "bit";
    public static final String EXTRA_INDEX          = "index";
    public static final String EXTRA_OVERLAY        = "overlay";
    public static final String EXTRA_OVERLAY_INDEX  = "overlayIndex";
    public static final String EXTRA_CAMERA         = "cameraId";
    public static final String EXTRA_IMAGE_PARAMS   = "imgParams";
    public static final String EXTRA_TIME           = "time";
}
