/*
 * Stores the long handle passed to its constructor, or 0 from the no-argument constructor.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_p_pj_str_t_unsigned_int__void  {
  private long swigCPtr;

  protected SWIGTYPE_p_f_p_pj_str_t_unsigned_int__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_pj_str_t_unsigned_int__void() {
    swigCPtr = 0;
  }

  /**
   * Null-safe read of the handle, giving 0 for null.
   */
  protected static long getCPtr(SWIGTYPE_p_f_p_pj_str_t_unsigned_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
