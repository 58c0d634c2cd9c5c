/*
 * Stores one long handle, 0 when built with no arguments.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_unsigned_long_unsigned_int__void  {
  private long swigCPtr;

  protected SWIGTYPE_p_f_unsigned_long_unsigned_int__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_unsigned_long_unsigned_int__void() {
    swigCPtr = 0;
  }

  /**
   * Null-safe read that returns 0 for null, matching the default handle.
   */
  protected static long getCPtr(SWIGTYPE_p_f_unsigned_long_unsigned_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
