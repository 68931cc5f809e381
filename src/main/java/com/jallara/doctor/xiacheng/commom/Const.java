/*
 * Request codes that TakeIconPlugin and MobileClinic share to route activity results, plus the
 * image MIME type.
 */
package com.jallara.doctor.xiacheng.commom;

public class Const {
    public static final int PHOTO_ZOOM = 2;
    public static final int PHOTO_RESOULT = 3;
    public static final int NONE = 0;
    public static final int PHOTO_GRAPH = 1;
    public static final String IMAGE_UNSPECIFIED = "image/*";
}
