/*
 * Wraps one long handle and nothing else; the no-argument constructor stores 0, and getCPtr also
 * maps a null wrapper to 0.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_int_double__void  {
  private long swigCPtr;

  protected SWIGTYPE_p_f_int_double__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_int_double__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_int_double__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
