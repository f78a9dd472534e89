package com.welberel.biosol;

/**
 * Multi-capture listener that includes candidates() event (see CaptureListener2
 * for more)
 */
public interface MultiCaptureListener2 extends MultiCaptureListener, CaptureListener2 {

}
