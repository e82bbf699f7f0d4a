package com.valrezo.tools;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A worker thread that allows safe operations outside of the user interface thread.
 */
public abstract class BackgroundWorker {
	/**
	 * Messages posted through handler run on the worker thread, one at a time, in the order they
	 * were sent.
	 */
	private Handler handler;
	private LooperThread worker;
	private MessageCallback listener;

	/**
	 * Starts a new background worker thread with the specified name.
	 *
	 * @param workerName The name for the worker thread.
	 */
	public BackgroundWorker(String workerName, MessageCallback listener) {
		worker = new LooperThread(this, workerName);	
		// The LooperThread constructor blocks until the thread has prepared its looper, so
		// getLooper() is never null here.
		handler = new MessageHandler(worker.getLooper(), this);
		this.listener = listener;
	}
	
	public Message obtainMessage(int what, Object payload) {
		return handler.obtainMessage(what, payload);
	}

	/**
	 * Sends an empty message to the handler for the specified message.
	 *
	 * @param what The message code.
	 */
	public void sendEmptyMessage(int what) {
		handler.obtainMessage(what).sendToTarget();
	}

	/**
	 * Stops the background worker thread loop and all processing.
	 */
	public void stopWorker()
	{
		worker.quitLooper();
	}


	/**
	 * Callback to handle a message received by the worker thread.
	 * This callback is executed in the context of the worker thread.
	 *
	 * @param msg The received message.
	 */
	public abstract void processMessage(Message msg);

	/**
	 * Thread implementation that will create a looper and execute a private
	 * Runnable delegate to handle the processing of messages in a loop.
	 */
	private static class LooperThread implements Runnable {
		private Looper looper;
		private final Object lock = new Object();
		private WeakReference<BackgroundWorker> owner;

		/**
		 * Initializes a new thread to serve as the Looper for the
		 * Message Handler object to receive messages asynchronously.
		 *
		 * @param name The name for the LooperThread.
		 */
		LooperThread(BackgroundWorker owner, String name) {
			this.owner = new WeakReference<BackgroundWorker>(owner);
			
			// The thread starts before the wait below. The wait loop on lock then guards against
			// notify arriving early or the thread waking spuriously.
			new Thread(null, this, name).start();
			synchronized (lock) {
				while (looper == null) {
					try {
						// An interrupt is ignored and the wait goes on, because the Handler cannot
						// be built without the looper.
						lock.wait();
					} catch (InterruptedException ex) {
					}
				}
			}
		}

		/**
		 * Gets the Looper used by the Message Handler to send Messages to the thread.
		 */
		public Looper getLooper() {
			return looper;
		}

		/**
		 * LooperThread entry point.
		 */
		@Override
		public void run() {
			// Priority 10 is the Android background thread priority, so the worker yields to UI
			// work.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			synchronized (lock) {
				Looper.prepare();
				looper = Looper.myLooper();
				lock.notifyAll();
			}
			try {
				// The failures caught here end the loop, so the worker stops handling messages
				// after reporting the error. These paths do not check listener for null.
				Looper.loop();
			} catch (IllegalStateException e) {
				if (owner.get() != null)
					owner.get().listener.onError(e);
			} catch (NullPointerException e) {
				if (owner.get() != null)
					owner.get().listener.onError(e);
			} catch (OutOfMemoryError e) {
				if (owner.get() != null)
					owner.get().listener.onError(e);
			}
		}

		/**
		 * Stops the LooperThread message queue Looper.
		 */
		public void quitLooper() {
			// After quit, messages still in the queue are dropped and later sends are not
			// delivered.
			looper.quit();
		}
	}

	/**
	 * Handler implementation that forwards all messages it receives to the
	 * message processing callback of the owning background worker instance.
	 */
	private static class MessageHandler extends Handler {

		/**
		 * The background worker that owns this handler.
		 */
		WeakReference<BackgroundWorker> owner;

		/**
		 * Initializes a new instance to associate with the specified looper
		 * and to forward messages received to the specified background worker.
		 *
		 * @param looper The Looper to associate this Handler with
		 * @param owner  The BackgroundWorker that will process messages received.
		 */
		MessageHandler(Looper looper, BackgroundWorker owner) {
			super(looper);
			this.owner = new WeakReference<BackgroundWorker>(owner);
		}

		/**
		 * Handle a message received to this BackgroundWorker.
		 */
		@Override
		public void handleMessage(Message msg) {
			BackgroundWorker worker = owner.get();
			if (worker != null) {
				try {
					worker.processMessage(msg);
				} catch (Exception e) {
					if (worker.listener != null)
						worker.listener.onError(e);
				}
			}
		}
	}
}
