/*
 * Holds a long handle from its constructor, 0 by default; getCPtr reads it and returns 0 when
 * passed null.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_unsigned_int__void  {
  private long swigCPtr;

  protected SWIGTYPE_p_f_unsigned_int__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_unsigned_int__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_unsigned_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
