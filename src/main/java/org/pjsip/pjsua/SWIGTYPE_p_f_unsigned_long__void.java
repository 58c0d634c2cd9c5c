/*
 * Carries one long value that only its constructors set; getCPtr returns that value, or 0 when the
 * argument is null.
 */
package org.pjsip.pjsua;

@SuppressWarnings("serial")
public class SWIGTYPE_p_f_unsigned_long__void  {
  private long swigCPtr;

  protected SWIGTYPE_p_f_unsigned_long__void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_unsigned_long__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_unsigned_long__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
