/*
 * Binds the StopListener to FRPGlobals' config stop port; its main sends the stop command to
 * whatever process is listening there.
 */
package net.almevan.frp.stopper;

import net.almevan.frp.engine.FRPGlobals;

public class ConfigStopper extends StopListener {

   public ConfigStopper() {
      super();
      setName("ConfigStopper");
   }

   @Override
   protected int getPort() {
      return FRPGlobals.getInstance().getConfigStopPort();
   }

   public static void main(String[] args) {
      StopListener stopper = new ConfigStopper();
      stopper.sendStopSignal();
   }
}
