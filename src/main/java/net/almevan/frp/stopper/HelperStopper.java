/*
 * Binds the StopListener to FRPGlobals' helper stop port and overrides runOnSnap so the listener
 * runs even when Platform.isSnap() is true; main sends the stop command.
 */
package net.almevan.frp.stopper;

import net.almevan.frp.engine.FRPGlobals;

public class HelperStopper extends StopListener {

   public HelperStopper() {
      super();
      setName("HelperStopper");
   }

   @Override
   protected int getPort() {
      return FRPGlobals.getInstance().getHelperStopPort();
   }

   public static void main(String[] args) {
      StopListener stopper = new HelperStopper();
      stopper.sendStopSignal();
   }

   @Override
   protected boolean runOnSnap() {
      return true;
   }
}
