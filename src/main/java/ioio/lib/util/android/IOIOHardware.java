/*
 * Bridges an Android component to the IOIO helper and turns each board connection into calls on
 * onSetup and onLoop in a subclass. onCreate creates and then starts the helper, and onDestroy
 * stops and then destroys it, so onCreate must come first. Each connection gets its own looper,
 * but all loopers write the same two volatile fields. As a result, getIOIO and isIOIO reflect
 * whichever connection last set up or disconnected.
 */
package ioio.lib.util.android;

import android.app.Activity;
import android.app.Service;
import android.content.ContextWrapper;

import ioio.lib.api.IOIO;
import ioio.lib.api.exception.ConnectionLostException;
import ioio.lib.util.BaseIOIOLooper;
import ioio.lib.util.IOIOLooper;
import ioio.lib.util.IOIOLooperProvider;

/**
 * Adapts the IOIO helper lifecycle to three abstract callbacks. Each connection gets its own
 * looper, which passes that connection's type to the callbacks.
 */
public abstract class IOIOHardware implements IOIOLooperProvider {

	/**
	 * Guards start and stop so that a repeated call to either one reaches the helper only once.
	 */
	private boolean isStarted = false;
	/**
	 * Volatile, so a thread calling isIOIO or getIOIO sees the latest write made from a looper
	 * callback.
	 */
	private volatile boolean isReady = false;
	private volatile IOIO mIoio = null;
	private final IOIOAndroidApplicationHelper mHelper;

	public IOIOHardware(Activity context) {
		mHelper = new IOIOAndroidApplicationHelper(context, this);
	}

	public IOIOHardware(Service context) {
		mHelper = new IOIOAndroidApplicationHelper(context, this);
	}

	public IOIOHardware(ContextWrapper context) {
		mHelper = new IOIOAndroidApplicationHelper(context, this);
	}
	
	public void onCreate() {
		mHelper.create();
		start();
	}
	
	public void onDestroy() {
		stop();
		mHelper.destroy();
	}
	
	private void start() {
		if (!isStarted) {
			mHelper.start();
			isStarted = true;
		}
	}
	
	private void stop() {
		if (isStarted) {
			mHelper.stop();
			isStarted = false;
		}
	}
	
	public IOIO getIOIO() {
		return mIoio;
	}
	
	public boolean isIOIO() {
		return isReady;
	}
	
	protected abstract void onIncompatible();
	protected abstract void onSetup(String type, IOIO ioio) throws ConnectionLostException, InterruptedException;
	protected abstract void onLoop(String type, IOIO ioio) throws ConnectionLostException, InterruptedException;
	
    private class ConnectionLooper extends BaseIOIOLooper {
        private final String mType;

        ConnectionLooper(String type) {
        	mType = type;
        }

        @Override
        public void incompatible() {
        	onIncompatible();
        }
        
        @Override
        protected void setup() throws ConnectionLostException, InterruptedException {
        	// ioio_ is the board handle the base looper holds for this connection; it is published
        	// before onSetup, so the subclass and getIOIO see the same object.
        	mIoio = ioio_;
        	// isReady turns true once a board has been set up, and false again when it disconnects.
        	if (mIoio != null) {
        		isReady = true;
        	}
        	onSetup(mType, mIoio);
        }

        @Override
        public void loop() throws ConnectionLostException, InterruptedException {
        	onLoop(mType, mIoio);
        }

        @Override
        public void disconnected() {
        	// Clears the shared fields even if another connection's looper is still running, since
        	// every looper writes to the same two fields.
        	isReady = false;
        	mIoio = null;
        }

    }

	@Override
	public IOIOLooper createIOIOLooper(String connectionType, Object extra) {
        // The extra argument is not used; only the connection type reaches the subclass callbacks.
        return new ConnectionLooper(connectionType);
	}

}
