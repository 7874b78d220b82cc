/*
 * Keeps one Bluetooth RFCOMM link and reports on it through a Handler. connect() cancels any old
 * threads and starts a ConnectThread that opens the socket; on success that socket goes to a
 * ConnectedThread, which reads in a loop. The state field and both thread references are shared
 * with those threads and guarded by the instance lock. Each thread passes itself in when it
 * reports, so a thread that has been replaced cannot change the state. Each state change, the
 * connected device's name, each chunk read and each write become handler messages.
 */
package com.braronia.sang.sjh.scar;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The serial link to the OBD-II adapter: an RFCOMM socket opened on a thread, then a thread that
 * reads it. Every state change, the device name, each read and each write go to the service's
 * handler.
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";
	/**
	 * Service record UUID the RFCOMM socket is created for.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Values of mState, also sent as arg1 of each MESSAGE_STATE_CHANGE message.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	private int mState;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public BluetoothService(Context context, Handler handler) {
		mHandler = handler;
		mState = STATE_NONE;
	}

	/**
	 * Stores the state and posts it at once, so the handler sees every change in order.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(BackgroundService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * The old threads are cancelled before the new one is made. A read loop still running then
	 * fails on its closed socket, and its linkDown call is ignored because it is no longer the
	 * current thread.
	 */
	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		setState(STATE_CONNECTING);
		mConnectThread.start();
	}

	/**
	 * Called from the ConnectThread once its socket is open. If connect() or stop() replaced or
	 * cleared that thread in the meantime, the fresh socket is closed and nothing else happens.
	 * Otherwise the device name is sent before STATE_CONNECTED, and the read thread starts last.
	 */
	private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
		if (from != mConnectThread) {
			closeSocket(socket);
			return;
		}
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);

		Message msg = mHandler.obtainMessage(BackgroundService.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(BackgroundService.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
		mConnectedThread.start();
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * The current thread is fetched under the lock but written to outside it, so a slow write does
	 * not hold up state changes; in any state other than connected the bytes are dropped.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * Closes the sockets rather than stopping the threads: a blocked connect or read then throws,
	 * and its thread ends through its catch block. Callers hold the lock.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread = null; }
		if (mConnectedThread != null) { mConnectedThread.cancel(); mConnectedThread = null; }
	}

	/** A failed or lost link goes back to STATE_NONE, so the service's auto-pairing tries again. */
	private synchronized void linkDown(Thread from) {
		// Only the current thread may report; a report from a cancelled or replaced thread is
		// ignored, so it cannot tear down a newer link.
		if (from != mConnectThread && from != mConnectedThread) return;
		mConnectThread = null;
		mConnectedThread = null;
		setState(STATE_NONE);
	}

	private static void closeSocket(BluetoothSocket socket) {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close() of socket failed", e);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		/**
		 * Assigned inside run; a cancel() that comes before that finds null, and closeSocket skips
		 * null.
		 */
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				// The socket is still null if creating it threw; closeSocket handles that.
				closeSocket(mSocket);
				linkDown(this);
				return;
			}
			connected(this, mSocket, mDevice);
		}

		void cancel() {
			closeSocket(mSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private InputStream mIn;
		private OutputStream mOut;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			try {
				mIn = socket.getInputStream();
				mOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "socket streams not available", e);
			}
		}

		@Override
		public void run() {
			while (true) {
				try {
					// A new buffer on every pass, because the array itself goes to the handler and
					// is read later on another thread; a reused buffer would be overwritten by the
					// next read. Only the first bytes entries hold data.
					byte[] buffer = new byte[1024];
					int bytes = mIn.read(buffer);
					// read returns -1 at end of stream; throwing sends that case down the same
					// close-and-report path as a lost link.
					if (bytes < 0) throw new IOException("end of stream");
					mHandler.obtainMessage(BackgroundService.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
				} catch (IOException e) {
					Log.e(TAG, "link lost", e);
					closeSocket(mSocket);
					linkDown(this);
					break;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mOut.write(buffer);
				// The same array is posted only after the write succeeded.
				mHandler.obtainMessage(BackgroundService.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			closeSocket(mSocket);
		}
	}
}
