package app.dice.link;

/**
 * Base for threads that call back an AuthTimeoutCallback after a delay of
 * delayMillis milliseconds.
 */
abstract class TimedTask extends Thread {
	/**
	 * The action that fires is callback.cancel().
	 */
	private static String TAG;
	AuthTimeoutCallback callback;
	long delayMillis;

	TimedTask(String name, long delayMillis, AuthTimeoutCallback callback) {
		super(name);
		this.delayMillis = delayMillis;
		this.callback = callback;
	}

	@Override
	public abstract void run();

	@Override
	public void interrupt() {
		super.interrupt();
	}

}
