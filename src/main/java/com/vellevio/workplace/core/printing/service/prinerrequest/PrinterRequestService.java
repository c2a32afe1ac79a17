/*
 * Bound Android service that runs printing and printer lookups on background threads and reports
 * outcomes to registered callbacks on the main thread. A client registers a callback under a
 * request id through the binder. Each worker thread then posts a Message carrying that id to
 * CustomHandler, which dispatches it to the matching callback. Print jobs pass through a first-in,
 * first-out queue with at most one current job: adding a job calls startNextJob, and finishing a
 * job clears currentJob and starts the next one. While a job runs, the service holds a foreground
 * notification, and success or failure is also shown as a notification.
 */
package com.vellevio.workplace.core.printing.service.prinerrequest;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.android.httplibrary.exception.LogonFailedException;
import com.vellevio.android.httplibrary.exception.NotificationException;
import com.vellevio.android.httplibrary.exception.StatusRequestException;
import com.vellevio.android.httplibrary.exception.XCBStatusException;
import com.vellevio.android.httplibrary.file.FileStatusRequester;
import com.vellevio.android.httplibrary.request.faulttolerant.NetworkUpdateCallback;
import com.vellevio.android.httplibrary.request.faulttolerant.upload.FaultTolerantUploadManager;
import com.vellevio.android.httplibrary.request.printing.GetDriversResponse;
import com.vellevio.android.httplibrary.request.printing.PrintRequester;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;
import com.vellevio.workplace.core.errorhandling.ExceptionManager;
import com.vellevio.workplace.core.printing.data.NetworkPrinter;
import com.vellevio.workplace.core.printing.data.WifiPrinter;
import com.vellevio.workplace.core.printing.service.EvaluatePrinterCallable;
import com.vellevio.workplace.core.printing.service.EvaluatePrinterResponse;
import com.vellevio.workplace.core.printing.service.NetworkPrintResponse;
import com.vellevio.workplace.core.printing.service.PrintingNotification;
import com.vellevio.workplace.core.printing.service.WifiPrintResponse;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class PrinterRequestService extends Service {

	public static final String TAG = GenericUtils.getClassSimpleName(PrinterRequestService.class);
	public static final String ACTION_GET_NETWORK_PRINTERS = TAG + ".getNetworkPrinters";
	/**
	 * Pause at the start of each print thread, before the file is uploaded or sent.
	 */
	private static final long SLEEP_DELAY_MILLIS = 1000;

	private IBinder binder;
	/**
	 * Callbacks keyed by request id; a later register with the same id replaces the earlier
	 * callback, and entries are never removed in this class.
	 */
	private Map<Integer, PrinterRequestServiceCallback> callbacks;
	private Handler handler;
	/**
	 * The job being printed, or null when idle; notifySuccess, notifyError and
	 * showForegroundNotification read it, so they must run before finishCurrentJob clears it.
	 */
	private PrintServiceJob currentJob;
	private ConcurrentLinkedQueue<PrintServiceJob> jobQueue;
	private PrintingNotification notification;
	/**
	 * Job status codes that get a dedicated failure text in notifyError; any other status code
	 * gets the generic failure notification.
	 */
	private final long driverInstallFailedCode = 0x324L;
	private final long printerNotFoundCode = 0x32a;

	public class PrinterDiscoveryServiceBinder extends Binder {

		/**
		 * Stores the callback for requestId and returns the service itself, so the caller can
		 * invoke its methods directly; results for that id reach this callback through
		 * dispatchResult and dispatchError.
		 */
		public PrinterRequestService register(PrinterRequestServiceCallback cb, int requestId) {
			callbacks.put(requestId, cb);
			return PrinterRequestService.this;
		}

	}

	public static interface PrinterRequestServiceCallback {
		public void onResult(Object object);

		public void onError(Exception ex);
	}

	public PrinterRequestService() {
		super();
		binder = new PrinterDiscoveryServiceBinder();
		callbacks = new HashMap<Integer, PrinterRequestService.PrinterRequestServiceCallback>();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here on the main looper, so every callback runs on the main thread; handler and
		// jobQueue exist only after onCreate, so no request method can run before it.
		handler = new CustomHandler(getMainLooper());
		jobQueue = new ConcurrentLinkedQueue<>();
		notification = new PrintingNotification(this);
	}

	/**
	 * Main-thread dispatcher: arg1 always carries the request id, and obj carries the result, the
	 * exception or the status path, depending on what.
	 */
	private final class CustomHandler extends Handler {

		public static final int MSG_RESULT = 1;
		public static final int MSG_ERROR = 2;
		public static final int MSG_CANCEL_NOTIFICATIONS = 3;
		public static final int MSG_CHECK_JOB_STATUS = 4;

		public CustomHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_RESULT:
					dispatchResult(msg.obj, msg.arg1);
					break;
				case MSG_ERROR:
					dispatchError((Exception) msg.obj, msg.arg1);
					break;
				case MSG_CANCEL_NOTIFICATIONS:
					cancelNotifications();
					break;
				case MSG_CHECK_JOB_STATUS:
					// obj holds the request detail of a StatusRequestException; the polling itself
					// runs off the main thread in checkJobStatus.
					checkJobStatus((String) msg.obj, msg.arg1);
					break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Synchronized so two callers cannot both take a job from the queue; it does nothing while a
	 * job is current and otherwise polls the queue, choosing the network path for NETWORK jobs and
	 * the Wi-Fi path for any other type. An empty queue leaves currentJob null.
	 */
	private synchronized void startNextJob() {
		if (currentJob == null) {
			currentJob = jobQueue.poll();
			if (currentJob != null) {
				if (currentJob.getPrinterType() == PrintServiceJob.PrinterType.NETWORK) {
					startNetworkPrint();
				} else {
					startWifiPrint();
				}
			}
		}

	}

	private void cancelNotifications() {
		notification.cancelAll();
	}

	/**
	 * Runs one network job on a new thread and then sends the print request with the job's printer
	 * address, device choice and five options.
	 */
	private void startNetworkPrint() {

		final FileInfo info = currentJob.getFileInfo();
		final int requestId = currentJob.getRequestId();
		Logz.logError(TAG, "Start printing '" + info.getName() + "' on printer '"
				+ currentJob.getPrinterName() + ".");
		// Puts the service in the foreground for the life of the job; finishCurrentJob removes it.
		showForegroundNotification();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String projectGuid = null;
				try {

					// Only project-remote paths carry a project GUID; other paths send null.
					if (info.getPath() instanceof Path.ProjectRemote) {
						projectGuid = ((Path.ProjectRemote) info.getPath()).getProjectGuid();
					}
					Thread.sleep(SLEEP_DELAY_MILLIS);
					int flags = 0;
					String path = null;
					if (info.getPath() instanceof Path.AbstractLocal) {
						// The parent directory is the full path up to the last separator, e.g.
						// /sdcard/docs/a.pdf gives /sdcard/docs; a path without a separator makes
						// substring throw, and the job fails through the generic error branch.
						String parent = ((Path.AbstractLocal) info.getPath()).getFullPath()
								.substring(0, ((Path.AbstractLocal) info.getPath())
										.getFullPath().lastIndexOf(File.separator));

						String fileName = info.getName();
						String projectFolder = ".print";
						// Local files are first uploaded to the server folder and sent with flags
						// 4; remote files keep flags 0 and use their parent path in backslash
						// form. The call blocks until the upload ends and rethrows an upload
						// error, so the print request is then not sent.
						uploadTempFile(parent, fileName, projectFolder);
						// The replacement turns each slash into one backslash; the constant folder
						// name has none, so path stays ".print".
						path = projectFolder.replaceAll("/", "\\\\");
						flags = 4;

					} else {
						path = PathUtils.toBackslashPath(info.getPath().getParentPath());
					}
					PrintRequester p = new PrintRequester(getApplicationContext(),
							CCSAccountManager.getInstance());
					p.sendPrintRequest(path, projectGuid, info.getName(),
							currentJob.getPrinterAddress(), currentJob.getDeviceChoice(), currentJob.getOption1(),
							currentJob.getOption2(), currentJob.getOption3(), currentJob.getOption4(),
							currentJob.getOption5(), flags);

					NetworkPrintResponse resp = new NetworkPrintResponse();
					// The notification comes before finishCurrentJob, because finishing nulls
					// currentJob and may already start the next job.
					notifySuccess();
					finishCurrentJob();
					Message message = handler.obtainMessage(CustomHandler.MSG_RESULT, requestId, 0, resp);
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					// A StatusRequestException hands off to status polling without finishing the
					// job, so the queue stays blocked until checkJobStatus reaches a final status.
					if (e instanceof StatusRequestException) {
						Message message = handler.obtainMessage(CustomHandler.MSG_CHECK_JOB_STATUS, requestId, 0, ((StatusRequestException) e).getRequestDetail());
						handler.sendMessage(message);
					} else if (e instanceof NotificationException ||
							e instanceof LogonFailedException){
						// These go to ExceptionManager and the job is finished, but no message is
						// posted, so the caller's callback gets neither onResult nor onError.
						ExceptionManager.getInstance().handleException(PrinterRequestService.this, e);
						finishCurrentJob();
					} else {
						notifyError(e);
						finishCurrentJob();
						Message message = handler.obtainMessage(CustomHandler.MSG_ERROR, requestId, 0, e);
						handler.sendMessage(message);
					}
				}
			}
		}).

				start();
	}

	private void notifySuccess() {


		notification.showSuccess(currentJob.getFileInfo().getName(), currentJob.getPrinterName());
	}

	/**
	 * Starts Wi-Fi discovery from a new thread; the printers found are posted as the result when
	 * discovery stops, and a reported error is posted as the error.
	 */
	public void getWifiPrinters(final int requestId) {
		Log.d(TAG, "getWifiPrinters");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final WifiPrinterDiscovery discovery = new WifiPrinterDiscovery(getApplicationContext());
				discovery.setCallback(new WifiPrinterDiscovery.WifiDiscoveryCallback() {

					@Override
					public void onDiscoveryStopped() {
						WifiPrinterDiscoveryResponse response = new WifiPrinterDiscoveryResponse(discovery.getPrinters());
						Message message = handler.obtainMessage(CustomHandler.MSG_RESULT, requestId, 0, response);
						handler.sendMessage(message);
					}

					@Override
					public void onDiscoveryError(Throwable e) {
						Message message = handler.obtainMessage(CustomHandler.MSG_ERROR, requestId, 0, e);
						handler.sendMessage(message);
					}
				});
				discovery.start();
			}
		}).start();
	}

	private void showForegroundNotification() {
		startForeground(441812, notification.buildPendingNotification(currentJob.getFileInfo().getName(), currentJob.getPrinterName()));
	}

	/**
	 * Polls the print status of path on a new thread. Status 129 schedules another check after
	 * 1000 ms and keeps the job current. Status 0 completes the job as a success. Any other value
	 * fails the job with an XCBStatusException that carries the status, so notifyError can pick a
	 * dedicated message. A failed fetch also fails the job.
	 */
	private void checkJobStatus(final String path, final int requestId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int status = new FileStatusRequester(getApplicationContext(),
							CCSAccountManager.getInstance()).fetchStatus(path, "print").getJobStatus();

					if (status == 129) {
						Message message = handler.obtainMessage(CustomHandler.MSG_CHECK_JOB_STATUS, requestId, 0, path);
						handler.sendMessageDelayed(message, 1000);
					}

					if (status == 0) {
						NetworkPrintResponse resp = new NetworkPrintResponse();
						notifySuccess();
						finishCurrentJob();
						Message message = handler.obtainMessage(CustomHandler.MSG_RESULT, requestId, 0, resp);
						handler.sendMessage(message);
					}

					if (status != 129 && status != 0) {
						// Passes the status exception, so the dedicated codes get their own
						// failure text.
						XCBStatusException statusException = new XCBStatusException("X-JobStatus network print error code", status);
						notifyError(statusException);
						finishCurrentJob();
						Message message = handler.obtainMessage(CustomHandler.MSG_ERROR, requestId, 0, statusException);
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					notifyError(e);
					finishCurrentJob();
					Message message = handler.obtainMessage(CustomHandler.MSG_ERROR, requestId, 0, e);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * Delivers the error to the callback registered for requestId; the Integer key is unboxed, so
	 * ids compare by value, and with no registered callback the error is dropped.
	 */
	private void dispatchError(Exception ex, int requestId) {
		for (Map.Entry<Integer, PrinterRequestServiceCallback> entry : callbacks.entrySet()) {
			if (entry.getKey() == requestId) {
				PrinterRequestServiceCallback callback = entry.getValue();
				if (callback != null) callback.onError(ex);
			}
		}
	}

	/**
	 * Like the network path, except that the printer is evaluated first and the file is streamed
	 * to the printer's service name and port together with its name and model; there is no
	 * status-polling branch.
	 */
	private void startWifiPrint() {

		final FileInfo info = currentJob.getFileInfo();
		final WifiPrinter printer = currentJob.getWifiPrinter();
		final int requestId = currentJob.getRequestId();
		Log.d(TAG, "print host: " + printer.getServiceName() + " port: " + printer.getPort());
		showForegroundNotification();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String projectGuid = null;
				PrintRequester requester = new PrintRequester(getApplicationContext(),
						CCSAccountManager.getInstance());
				try {

					if (info.getPath().isSharedProject()) {
						projectGuid = ((Path.ProjectRemote) info.getPath()).getProjectGuid();
					}
					// wait for 1 second
					Thread.sleep(SLEEP_DELAY_MILLIS);

					// try to evaluate the printer
					EvaluatePrinterCallable callable = new EvaluatePrinterCallable(printer.getServiceName(), printer.getPort());
					// The evaluation response is discarded; only an exception from it stops the
					// job, before any upload.
					callable.call();

					int flags = 0;
					String path = null;
					if (info.getPath() instanceof Path.AbstractLocal) {
						String parent = ((Path.AbstractLocal) info.getPath()).getFullPath()
								.substring(0, ((Path.AbstractLocal) info.getPath())
										.getFullPath().lastIndexOf(File.separator));

						String fileName = info.getName();
						String projectFolder = ".print";
						uploadTempFile(parent, fileName, projectFolder);
						path = projectFolder.replaceAll("/", "\\\\");
						flags = 4;

					} else {
						path = PathUtils.toBackslashPath(info.getPath().getParentPath());
					}
					requester.streamToSocket(printer.getServiceName(), printer.getPort(), path, info.getName(),
							projectGuid, printer.getName(), printer.getModel(), currentJob.getDeviceChoice(),
							currentJob.getOption1(), currentJob.getOption2(), currentJob.getOption3(),
							currentJob.getOption4(), currentJob.getOption5(), flags);

					WifiPrintResponse resp = new WifiPrintResponse();
					notifySuccess();
					finishCurrentJob();
					Message message = handler.obtainMessage(CustomHandler.MSG_RESULT, requestId, 0, resp);
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof NotificationException ||
							e instanceof LogonFailedException){
						ExceptionManager.getInstance().handleException(PrinterRequestService.this, e);
						finishCurrentJob();
					} else {
						notifyError(e);
						finishCurrentJob();
						Message message = handler.obtainMessage(CustomHandler.MSG_ERROR, requestId, 0, e);
						handler.sendMessage(message);
					}
				}
			}
		}).start();
	}

	private void dispatchResult(Object result, int requestId) {
		for (Map.Entry<Integer, PrinterRequestServiceCallback> entry : callbacks.entrySet()) {
			if (entry.getKey() == requestId) {
				PrinterRequestServiceCallback callback = entry.getValue();
				if (callback != null) callback.onResult(result);
			}
		}
	}

	/**
	 * Forces a configuration refresh, then turns the configured printer map into NetworkPrinter
	 * entries, with key and value as the first two arguments; a null map yields an empty list
	 * rather than an error.
	 */
	public void getNetworkPrinters(final int requestId) {
		Log.d(TAG, "getNetworkPrinters");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//force configuration update
					CCSAccountManager.getInstance().forceConfigurationUpdate(getApplicationContext());
					NetworkPrinterDiscoveryResponse response;
					List<NetworkPrinter> printers = new ArrayList<NetworkPrinter>();
					if (CCSAccountManager.getInstance().getCcsAccount(getApplicationContext()).getConfiguration().getPrinters().getPrinters() == null) {
						response = new NetworkPrinterDiscoveryResponse(printers);
						Message message = handler.obtainMessage(CustomHandler.MSG_RESULT, requestId, 0, response);
						handler.sendMessage(message);
						return;
					}

					for (Map.Entry<String, String> entry : CCSAccountManager.getInstance().getCcsAccount(getApplicationContext()).getConfiguration().getPrinters().getPrinters().entrySet()) {
						printers.add(new NetworkPrinter(entry.getKey(), entry.getValue(), null));
					}

					response = new NetworkPrinterDiscoveryResponse(printers);
					Message message = handler.obtainMessage(CustomHandler.MSG_RESULT, requestId, 0, response);
					handler.sendMessage(message);
				} catch (Exception ex) {
					Message message = handler.obtainMessage(CustomHandler.MSG_ERROR, requestId, 0, ex);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * Looks up drivers for host on a new thread; the GetDriversResponse itself is the result
	 * object.
	 */
	public void getPrinterDrivers(final String host, final int requestId) {
		Log.d(TAG, "getPrinterDrivers");
		new Thread(new Runnable() {
			@Override
			public void run() {
				PrintRequester printRequester = new PrintRequester(getApplicationContext(),
						CCSAccountManager.getInstance());
				try {
					GetDriversResponse response = printRequester.getDrivers(host);
					Message message = handler.obtainMessage(CustomHandler.MSG_RESULT, requestId, 0, response);
					handler.sendMessage(message);
				} catch (Exception ex) {
					ex.printStackTrace();
					Message message = handler.obtainMessage(CustomHandler.MSG_ERROR, requestId, 0, ex);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * Queues a Wi-Fi job and starts it at once if nothing is printing; otherwise it waits behind
	 * earlier jobs of either type.
	 */
	public void addWifiPrintJob(WifiPrinter printer, FileInfo info, String name,
								int deviceChoice, int option1, int option2, int option3,
								int option4, int option5, int requestId) {
		PrintServiceJob job = new PrintServiceJob(requestId, info, PrintServiceJob.PrinterType.WIFI);
		job.setWifiPrinter(printer);
		job.setPrinterName(name);
		job.setDeviceChoice(deviceChoice);
		job.setOption1(option1);
		job.setOption2(option2);
		job.setOption3(option3);
		job.setOption4(option4);
		job.setOption5(option5);
		jobQueue.add(job);
		startNextJob();
	}

	public void addNetworkPrintJob(FileInfo info, String printerAddress, String printerName,
								   int deviceChoice, int option1, int option2, int option3,
								   int option4, int option5, int requestId) {
		PrintServiceJob job = new PrintServiceJob(requestId, info, PrintServiceJob.PrinterType.NETWORK);
		job.setPrinterAddress(printerAddress);
		job.setPrinterName(printerName);
		job.setDeviceChoice(deviceChoice);
		job.setOption1(option1);
		job.setOption2(option2);
		job.setOption3(option3);
		job.setOption4(option4);
		job.setOption5(option5);
		jobQueue.add(job);
		Logz.logError(TAG, "Add '" + info.getName() + "' on printer '"
				+ printerName + "' to printing queue.");
		startNextJob();
	}

	/**
	 * Drops the foreground state with its notification and starts the next queued job; every
	 * terminal path of a job calls this to keep the queue moving.
	 */
	private void finishCurrentJob() {
		stopForeground(true);
		currentJob = null;
		startNextJob();
	}

	/**
	 * For an XCBStatusException, status 0x324 and status 0x32a show their dedicated strings; any
	 * other exception or status shows the generic failure.
	 */
	private void notifyError(Exception ex) {
		if (ex != null && ex instanceof XCBStatusException) {

			long status = ((XCBStatusException) ex).getStatusCode();
			if (status == driverInstallFailedCode) {
				notification.showFailureMessage(currentJob.getFileInfo().getName(), currentJob.getPrinterName(), getString(R.string.prt_error_driver_installation_failed));
			} else if (status == printerNotFoundCode) {
				notification.showFailureMessage(currentJob.getFileInfo().getName(), currentJob.getPrinterName(), getString(R.string.prt_error_printer_not_found));
			} else {
				notification.showFailure(currentJob.getFileInfo().getName(), currentJob.getPrinterName());
			}

		} else {
			notification.showFailure(currentJob.getFileInfo().getName(), currentJob.getPrinterName());
		}
	}

	/**
	 * Turns the asynchronous upload into a blocking call: the first onError or onMessage releases
	 * the latch and progress is ignored. Any error is rethrown after the local file has been
	 * checked for deletion.
	 */
	private void uploadTempFile(final String parent, final String fileName, String projectFolder) throws Exception {
		final Exception[] error = {null};
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		NetworkUpdateCallback callback = new NetworkUpdateCallback() {
			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onError(Exception ex) {
				error[0] = ex;
				countDownLatch.countDown();
			}

			@Override
			public void onMessage(String message) {
				countDownLatch.countDown();
			}
		};
		FaultTolerantUploadManager manager = new FaultTolerantUploadManager(
				getApplicationContext(), callback, CCSAccountManager.getInstance());
		manager.startUploadWithoutProject(parent, fileName, projectFolder, fileName, 1);
		try {
			// Waits with no timeout; an interrupt is recorded as the error, so the caller still
			// fails.
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
			error[0] = e;

		} finally {
			// Runs whether the upload succeeded or not.
			deleteTempFile(parent, fileName);
		}

		if (error[0] != null) {
			throw error[0];
		}
	}


	private void deleteTempFile(String parent, String fileName) {
		Log.d(TAG, "Check, if " + parent + "/" + fileName + " has to be deleted");

		// Only files under a mobileprint/.temp directory are deleted; files elsewhere are left in
		// place.
		if (parent.contains("mobileprint/.temp")) {
			File file = new File(parent, fileName);
			if (file.exists()) {
				boolean deleted = file.delete();
				Logz.logVerbose(TAG, "Temporary file deleted: " + deleted);
			}
		}
	}

	/**
	 * Checks host and port on a new thread and returns the EvaluatePrinterResponse as the result;
	 * an UnknownHostException is reported as the error.
	 */
	public void evaluatePrinter(final String host, final int port, final int requestId) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				EvaluatePrinterCallable callable = new EvaluatePrinterCallable(host, port);
				try {
					EvaluatePrinterResponse response = callable.call();
					Message message = handler.obtainMessage(CustomHandler.MSG_RESULT, requestId, 0, response);
					handler.sendMessage(message);
				} catch (UnknownHostException e) {
					Message message = handler.obtainMessage(CustomHandler.MSG_ERROR, requestId, 0, e);
					handler.sendMessage(message);
				}

			}
		}).start();
	}
}
