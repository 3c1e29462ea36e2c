package com.zenrario.videojoiner.utils;

/**
 * Request codes for activities and permissions, and preference keys. The codes differ from each
 * other, from the camera (222) and gallery (333) requests and from UCrop.REQUEST_CROP (69).
 */
public class RequestCodes {

    public static final int APP_SETTINGS_REQUEST = 101;
    public static final int CAMERA_PERMISSION_REQUEST = 102;
    public static final int GALLERY_PERMISSION_REQUEST = 103;
    public static final int STORAGE_PERMISSION_REQUEST = 104;
    public static final int PICK_VIDEO_PERMISSION_REQUEST = 105;
    public static final int PICK_VIDEO_REQUEST = 106;
    public static final int REQUEST_THEME_SELECT = 107;
    public static final int VIDEO_UPLOAD_REQUEST = 108;
    public static final int MANAGER_IMAGE = 109;
    public static final int DOCTOR_DAY_FRAME_REQUEST = 110;
    public static final int SHARE_VIDEO = 111;

    /** Vimeo bearer token sent with the doctor list. */
    public static final String AUTH_TOKEN_KEY = "bearerToken";
    /** Vimeo project that uploaded videos are moved into. */
    public static final String PROJECT_ID_KEY = "projectId";
    /** Push token of this device. */
    public static final String fcmTokenKey = "fcmToken";
}
