package app.dice.link;

/**
 * Thread to hold time out of certain action and cancel this action if it does
 * not finish in delayMillis milliseconds
 */
public class TimeoutTask extends TimedTask {
	private static String TAG = TimeoutTask.class.getSimpleName();

	public TimeoutTask(long delayMillis, AuthTimeoutCallback callback) {
		super(TAG, delayMillis, callback);
	}

	@Override
	public void run() {
		try {
			// An interrupt during the sleep skips the callback; this is how a finished send
			// disarms its timeout.
			Thread.sleep(delayMillis);
			if(callback!=null){
				callback.cancel();
			}
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();
	}

}
