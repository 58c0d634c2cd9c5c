package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding (see pjsua.java): an opaque native handle.
 */
public class pjsip_event {
}
