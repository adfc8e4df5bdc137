/*
 * Counts down a fixed duration on a java.util.Timer that can be paused and resumed, notifying a
 * weakly held listener once when time runs out. start schedules a task for the remaining time,
 * pause cancels it and subtracts the elapsed time, and onTimerCompleted latches timerCompleted,
 * after which start and pause do nothing.
 */
package com.dorvivik.common.util;

import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class PausingTimer{
	private TimerTask task;
	private Timer timer;
	private int durationMillis;
	private long startTime;
	private WeakReference<TimerListener> listenerRef;
	private boolean timerCompleted;
	
	public PausingTimer(int durationMillis,TimerListener listener)
	{
		this(durationMillis,listener,new Timer());
	}
	
	public PausingTimer(int durationMillis,TimerListener listener,Timer timer)
	{
		if(durationMillis <= 0 || listener == null)
		{
			throw new IllegalArgumentException();
		}
		
		this.durationMillis = durationMillis;
		listenerRef = new WeakReference<TimerListener>(listener);
		this.timer = timer;
	}
	
	public synchronized void start(){
		if(!timerCompleted && task == null) {
			startTime = SystemClock.elapsedRealtime();
			task = new TimerTask(){
				@Override
				public void run(){
					// Sleeping in 50 ms steps waits out any early firing until the full remaining
					// time has passed since startTime.
					while(SystemClock.elapsedRealtime()-startTime < durationMillis){
						try{
							Thread.sleep(50);
						}
						catch(InterruptedException e){
							//Do nothing
						}
					}
					onTimerCompleted();
				}
			};
			timer.schedule(task, durationMillis);
		}
	}
	
	public synchronized void pause(){
		if(!timerCompleted) {
			if(task != null && task.cancel()){
				// cancel() returns true only if the task had not yet run; e.g. 10000 ms paused
				// after 4000 leaves 6000 for the next start.
				durationMillis -= SystemClock.elapsedRealtime() - startTime;
				task = null;
				if(durationMillis <= 0){
					onTimerCompleted();
				}
			}
		}
	}
	
	private synchronized void onTimerCompleted(){
		if(!timerCompleted) {
			if(listenerRef != null){
				TimerListener listener = listenerRef.get();
				if(listener != null){
					// Called with this object's lock held, on the timer thread or the thread
					// calling pause.
					listener.OnTimerCompleted(this);
				}
				else{
					listenerRef = null;
				}
			}
			task = null;
			timerCompleted = true;
		}
	}
	
	public synchronized boolean isCompleted(){
		return timerCompleted;
	}
	
	public synchronized void setCompleted(){
		timerCompleted = true;
	}
	
	public interface TimerListener{
		public void OnTimerCompleted(PausingTimer timer);
	}
}
