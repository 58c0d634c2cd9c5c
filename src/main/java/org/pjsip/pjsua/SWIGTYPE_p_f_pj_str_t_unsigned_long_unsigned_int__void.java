/*
 * Wraps one long handle, set once by a constructor and never changed afterward.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_pj_str_t_unsigned_long_unsigned_int__void  {
  private long swigCPtr;

  protected SWIGTYPE_p_f_pj_str_t_unsigned_long_unsigned_int__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_pj_str_t_unsigned_long_unsigned_int__void() {
    swigCPtr = 0;
  }

  /**
   * Maps a null wrapper to 0, the value the no-argument constructor uses.
   */
  protected static long getCPtr(SWIGTYPE_p_f_pj_str_t_unsigned_long_unsigned_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
