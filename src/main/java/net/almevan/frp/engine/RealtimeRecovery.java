/*
 * Thread wrapper that runs one real-time recovery attempt, printing before and after.
 */
package net.almevan.frp.engine;

class RealtimeRecovery extends Thread {
	
	public RealtimeRecovery() {

	}
	
	public void run() {
		
		System.out.println("RealtimeRecovery thread executing");
	
		FRPRealTimeRuntime.recoverRealtimeRuntimeError();
		
		System.out.println("RealtimeRecovery thread  done");
		
	}
	
}
