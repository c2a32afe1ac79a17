package com.vellevio.workplace.core.printing.service.prinerrequest;

import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.printing.data.WifiPrinter;

/**
 * One queued print job of PrinterRequestService: the file, the request id to answer, the kind of
 * printer, and the printer and print options. A network job uses printerAddress, a Wi-Fi job uses
 * wifiPrinter.
 */
public class PrintServiceJob {

	public enum PrinterType {
		NETWORK,
		WIFI
	}

	private final int requestId;
	private final FileInfo fileInfo;
	private final PrinterType printerType;
	private WifiPrinter wifiPrinter;
	private String printerAddress;
	private String printerName;
	private int deviceChoice;
	private int option1;
	private int option2;
	private int option3;
	private int option4;
	private int option5;

	public PrintServiceJob(int requestId, FileInfo fileInfo, PrinterType printerType) {
		this.requestId = requestId;
		this.fileInfo = fileInfo;
		this.printerType = printerType;
	}

	public int getRequestId() {
		return requestId;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public PrinterType getPrinterType() {
		return printerType;
	}

	public WifiPrinter getWifiPrinter() {
		return wifiPrinter;
	}

	public void setWifiPrinter(WifiPrinter wifiPrinter) {
		this.wifiPrinter = wifiPrinter;
	}

	public String getPrinterAddress() {
		return printerAddress;
	}

	public void setPrinterAddress(String printerAddress) {
		this.printerAddress = printerAddress;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public int getDeviceChoice() {
		return deviceChoice;
	}

	public void setDeviceChoice(int deviceChoice) {
		this.deviceChoice = deviceChoice;
	}

	public int getOption1() {
		return option1;
	}

	public void setOption1(int option1) {
		this.option1 = option1;
	}

	public int getOption2() {
		return option2;
	}

	public void setOption2(int option2) {
		this.option2 = option2;
	}

	public int getOption3() {
		return option3;
	}

	public void setOption3(int option3) {
		this.option3 = option3;
	}

	public int getOption4() {
		return option4;
	}

	public void setOption4(int option4) {
		this.option4 = option4;
	}

	public int getOption5() {
		return option5;
	}

	public void setOption5(int option5) {
		this.option5 = option5;
	}
}
