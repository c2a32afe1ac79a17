/*
 * Mutable holder for one print job's settings and data: the framework PrintJob, destination,
 * document and printer names, the descriptor the document bytes are read from, its size and
 * integer print options. Each method only gets or sets a field, with no checks or copies.
 */
package com.vellevio.printing.service;

import android.os.ParcelFileDescriptor;
import android.printservice.PrintJob;

public class CustomPrintJob {

    private PrintJob printJob;
    private String destination;
    private String documentName;
    private String printerName;
    /**
     * CustomUpload reads the document bytes from this descriptor.
     */
    private ParcelFileDescriptor fileDescriptor;

    public long getDataSize() {
        return dataSize;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    /**
     * CustomUpload.uploadPdf sends this as the length of the streamed upload.
     */
    private long dataSize;

    /**
     * Kept as raw ints; this class gives them no range or meaning.
     */
    private int colorMode;
    private int orientation;
    private int quality;

    private int copies;
    private int priority;

    /**
     * Page range bounds, stored as given.
     */
    private int firstPage;
    private int lastPage;


    public void setPrintJob(PrintJob printJob) {
        this.printJob = printJob;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public int getLastPage() {
        return lastPage;
    }

    public ParcelFileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    public String getPrinterName() {
        return printerName;
    }

    public String getDocumentName() {
        return documentName;
    }

    public int getQuality() {
        return quality;
    }

    public int getFirstPage() {
        return firstPage;
    }

    public int getOrientation() {
        return orientation;
    }

    public PrintJob getPrintJob() {
        return printJob;
    }

    public String getDestination() {
        return destination;
    }

    public int getColorMode() {
        return colorMode;
    }

    public void setFileDescriptor(ParcelFileDescriptor fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
    }

    public int getCopies() {
        return copies;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setFirstPage(int firstPage) {
        this.firstPage = firstPage;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
