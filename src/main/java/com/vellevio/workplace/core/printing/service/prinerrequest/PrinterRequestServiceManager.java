/*
 * Binds to PrinterRequestService and forwards print and lookup calls to it under one fixed request
 * id and callback. Binding starts in the constructor. Calls made before onServiceConnected are
 * stored as small request objects and replayed in call order once the binder arrives, and the list
 * is then cleared. After connection, each public method calls the service directly. Results return
 * through the constructor's callback, which the service holds under the same request id.
 */
package com.vellevio.workplace.core.printing.service.prinerrequest;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.printing.data.WifiPrinter;

import java.util.ArrayList;

public class PrinterRequestServiceManager implements ServiceConnection {

	private PrinterRequestService.PrinterRequestServiceCallback callback;
	private Context context;
	private ArrayList<PrinterRequestServiceRequest> pendingRequests;
	/**
	 * Set once the service connects; decides whether calls go to the service or into
	 * pendingRequests.
	 */
	private boolean connected = false;
	private PrinterRequestService service;
	/**
	 * Every call from this manager uses this id, so all of its results reach the one callback.
	 */
	private int requestId;

	/**
	 * Marker type for queued calls; onServiceConnected tells them apart with instanceof.
	 */
	private interface  PrinterRequestServiceRequest {

	}

	public PrinterRequestServiceManager(Context context, int requestId, PrinterRequestService.PrinterRequestServiceCallback callback){
		this.pendingRequests = new ArrayList<>();
		this.context = context;
		this.requestId = requestId;
		this.callback = callback;
		Intent intent = new Intent(this.context.getApplicationContext(), PrinterRequestService.class);
		// Binding uses the application context; BIND_AUTO_CREATE creates the service if it is not
		// running, and onServiceConnected follows later on the main thread.
		this.context.getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		connected = true;
		// Registration comes before the replay, so the callback is in place before any queued
		// request can produce a result.
		this.service = ((PrinterRequestService.PrinterDiscoveryServiceBinder)binder).register(callback, requestId);
		if (pendingRequests.size() > 0){
			for (PrinterRequestServiceRequest request : pendingRequests){
				if (request instanceof GetNetworkPrintersRequest) service.getNetworkPrinters(requestId);
				if (request instanceof GetWifiPrintersRequest) service.getWifiPrinters(requestId);
				if (request instanceof GetPrinterDriversRequest) service.getPrinterDrivers((
						(GetPrinterDriversRequest) request).getHost(), requestId);
				// Reading option1 to option6 in order restores deviceChoice followed by option1 to
				// option5, matching the shift made by the request constructors.
				if (request instanceof WifiPrintRequest)
					service.addWifiPrintJob(
							((WifiPrintRequest)request).getPrinter(),
							((WifiPrintRequest)request).getInfo(),
							((WifiPrintRequest)request).name,
							((WifiPrintRequest)request).option1,
							((WifiPrintRequest)request).getOption2(),
							((WifiPrintRequest)request).getOption3(),
							((WifiPrintRequest)request).getOption4(),
							((WifiPrintRequest)request).getOption5(),
							((WifiPrintRequest)request).getOption6(),
							requestId);

				if (request instanceof EvaluatePrinterRequest)
					service.evaluatePrinter(
							((EvaluatePrinterRequest) request).host,
							((EvaluatePrinterRequest) request).port,
							requestId);

				if (request instanceof NetworkPrintRequest)
					service.addNetworkPrintJob(
							((NetworkPrintRequest)request).info,
							((NetworkPrintRequest)request).printerAddress,
							((NetworkPrintRequest)request).printerName,
							((NetworkPrintRequest)request).option1,
							((NetworkPrintRequest)request).option2,
							((NetworkPrintRequest)request).option3,
							((NetworkPrintRequest)request).option4,
							((NetworkPrintRequest)request).option5,
							((NetworkPrintRequest)request).option6,
							requestId);
			}
			// Cleared after the replay so each queued request reaches the service only once.
			pendingRequests.clear();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

	}

	/**
	 * Like each public call below, this either goes straight to the service or, before connection,
	 * is queued for replay.
	 */
	public void getNetworkPrinters() {
		if (connected) {
			service.getNetworkPrinters(requestId);
		} else {
			pendingRequests.add(new GetNetworkPrintersRequest());
		}
	}

	public void getWifiPrinters() {
		if (connected) {
			service.getWifiPrinters(requestId);
		} else {
			pendingRequests.add(new GetWifiPrintersRequest());
		}
	}

	private class GetNetworkPrintersRequest implements PrinterRequestServiceRequest {
	}

	private class GetWifiPrintersRequest implements PrinterRequestServiceRequest {

	}

	public void getPrinterDrivers(String host) {
		if (connected) {
			service.getPrinterDrivers(host, requestId);
		} else {
			pendingRequests.add(new GetPrinterDriversRequest(host));
		}
	}

	public void printWifi(
			final WifiPrinter printer,
			FileInfo info,
			String name,
			int deviceChoice,
			int option1,
			int option2,
			int option3,
			int option4,
			int option5){

		if(connected){
			service.addWifiPrintJob(printer, info, name,
					deviceChoice, option1, option2, option3, option4, option5, requestId);
		} else {
			pendingRequests.add(new WifiPrintRequest(
					printer, info, name, deviceChoice, option1, option2, option3,
					option4, option5));
		}
	}

	public void printNetwork(
			FileInfo info,
			String printerAddress,
			String printerName,
			int deviceChoice,
			int option1,
			int option2,
			int option3,
			int option4,
			int option5){
		if(connected){
			service.addNetworkPrintJob(info, printerAddress, printerName,
					deviceChoice, option1, option2, option3, option4, option5, requestId);
		} else {
			pendingRequests.add(new NetworkPrintRequest(
					info, printerAddress, printerName, deviceChoice, option1, option2, option3,
					option4, option5));
		}
	}

	public void evaluatePrinter(String host, int port){
		if (connected) {
			service.evaluatePrinter(host, port, requestId);
		} else {
			pendingRequests.add(new EvaluatePrinterRequest(host, port));
		}
	}

	private class GetPrinterDriversRequest implements PrinterRequestServiceRequest {
		String host;
		public GetPrinterDriversRequest(String host) {
			this.host = host;
		}

		public String getHost() {
			return host;
		}
	}

	private class WifiPrintRequest implements PrinterRequestServiceRequest {

		WifiPrinter printer;
		FileInfo info;
		String name;
		int option1;
		int option2;
		int option3;
		int option4;
		int option5;
		int option6;

		/**
		 * The caller's deviceChoice arrives here as option1, and the caller's option1 to option5
		 * arrive as option2 to option6.
		 */
		public WifiPrintRequest(WifiPrinter printer, FileInfo info, String name, int option1,
		                        int option2, int option3, int option4, int option5, int option6) {
			this.printer = printer;
			this.info = info;
			this.name = name;
			this.option1 = option1;
			this.option2 = option2;
			this.option3 = option3;
			this.option4 = option4;
			this.option5 = option5;
			this.option6 = option6;
		}

		public int getOption2() {
			return option2;
		}

		public int getOption1() {
			return option1;
		}

		public int getOption5() {
			return option5;
		}

		public FileInfo getInfo() {
			return info;
		}

		public int getOption3() {
			return option3;
		}

		public int getOption4() {
			return option4;
		}

		public int getOption6() {
			return option6;
		}

		public WifiPrinter getPrinter(){
			return printer;
		}
	}

	private class NetworkPrintRequest implements PrinterRequestServiceRequest{
		FileInfo info;
		String printerAddress;
		String printerName;
		int option1;
		int option2;
		int option3;
		int option4;
		int option5;
		int option6;

		/**
		 * Uses the same one-place shift as WifiPrintRequest: deviceChoice is stored in option1.
		 */
		public NetworkPrintRequest(FileInfo info, String printerAddress, String printerName,
		                           int option1, int option2, int option3, int option4, int option5, int option6) {
			this.info = info;
			this.printerAddress = printerAddress;
			this.printerName = printerName;
			this.option1 = option1;
			this.option2 = option2;
			this.option3 = option3;
			this.option4 = option4;
			this.option5 = option5;
			this.option6 = option6;
		}
	}

	/**
	 * Holds host and port until connection, when the request is replayed as
	 * service.evaluatePrinter.
	 */
	private class EvaluatePrinterRequest implements PrinterRequestServiceRequest {

		String host;
		int port;

		public EvaluatePrinterRequest(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}

}
