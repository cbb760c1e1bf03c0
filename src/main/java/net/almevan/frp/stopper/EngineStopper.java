/*
 * Binds the StopListener to FRPGlobals' engine stop port; its main sends the stop command to
 * whatever process is listening there.
 */
package net.almevan.frp.stopper;

import net.almevan.frp.engine.FRPGlobals;

public class EngineStopper extends StopListener {

   public EngineStopper() {
      super();
      setName("EngineStopper");
   }

   @Override
   protected int getPort() {
      return FRPGlobals.getInstance().getEngineStopPort();
   }

   public static void main(String[] args) {
      StopListener stopper = new EngineStopper();
      stopper.sendStopSignal();
   }
}
