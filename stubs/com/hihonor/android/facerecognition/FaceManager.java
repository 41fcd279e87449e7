/*
 * Stand-in for the Honor face recognition framework's FaceManager, a part of the device that can't
 * be had here. The two vendors' frameworks offer the same calls, so it is the Huawei stand-in under
 * Honor's name: its capability, crypto, callback and result types and the face state that whoever
 * runs the device sets.
 */
package com.hihonor.android.facerecognition;

public class FaceManager extends com.huawei.facerecognition.FaceManager {
}
