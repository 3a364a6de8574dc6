/*
 * Starts packet capture through the JNI wrapper and returns its success flag.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.JniWrapper

fun packetCaptureStart(jni: JniWrapper): Boolean = jni.packetCaptureStart()
