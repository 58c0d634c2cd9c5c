/*
 * Holds a single opaque long handle with no behavior; getCPtr reads it back and returns 0 for a
 * null wrapper.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f___void  {
  private long swigCPtr;

  protected SWIGTYPE_p_f___void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f___void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f___void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
