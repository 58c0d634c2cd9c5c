/*
 * Holds one long handle with no methods beyond reading it.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_pj_str_t_unsigned_int__void  {
  private long swigCPtr;

  protected SWIGTYPE_p_f_pj_str_t_unsigned_int__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_pj_str_t_unsigned_int__void() {
    swigCPtr = 0;
  }

  /**
   * Returns 0 when obj is null instead of throwing.
   */
  protected static long getCPtr(SWIGTYPE_p_f_pj_str_t_unsigned_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
