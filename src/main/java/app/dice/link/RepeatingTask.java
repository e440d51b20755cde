/*
 * Waits delayMillis, then calls callback.cancel() every periodMillis until the thread is
 * interrupted. A null callback makes it return right after the delay.
 */
package app.dice.link;

public class RepeatingTask extends TimedTask {
	private static String TAG = RepeatingTask.class.getSimpleName();
	private long periodMillis;

	public RepeatingTask(
			long delayMillis,
			AuthTimeoutCallback callback,
			long pollIntervalMillis) {
		super(TAG, delayMillis, callback);
		this.periodMillis = pollIntervalMillis;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			// Interrupted during the initial delay
			return;
		}
		
		try{
			// The loop ends only through an interrupt. An interrupt during cancel() takes effect
			// at the next sleep.
			while(callback!=null){
				callback.cancel();
				Thread.sleep(periodMillis);
			}
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();
	}
}
