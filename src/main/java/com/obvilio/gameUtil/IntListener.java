/*
 * Single-method callback that receives one int each time onStep is invoked.
 */
package com.obvilio.gameUtil;

public interface IntListener {
   void onStep(int value);
}
